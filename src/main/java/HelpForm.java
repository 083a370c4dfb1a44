/*
 * Shows the static key help text in a form. Any command, Back being the only one added, returns to
 * the screen that opened it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener
{
	ReaderCanvas canvas;
	Displayable  parent;
	
	HelpForm(ReaderCanvas canvas, Displayable parent) { 
		super(Locale.HELP);
		this.canvas = canvas;
		this.parent = parent; 
		addCommand(BookReader.BACK_CMD);
		append(Locale.HELP_TEXT);
		setCommandListener(this);
		Display.getDisplay(canvas.reader).setCurrent(this);	
	}

	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(canvas.reader).setCurrent(parent);
	}
}
