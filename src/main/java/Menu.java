/*
 * Main menu list opened from the reader canvas. Back returns to the canvas. Choosing a row opens
 * the matching screen, which makes itself current, shows the time in an alert, or quits.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Menu extends List implements CommandListener
{
	ReaderCanvas canvas;

	/**
	 * The row order must match the cases in commandAction, which dispatches on the selected index,
	 * so reordering items means renumbering the cases.
	 */
	static String[] items = { 
		Locale.BOOKMARKS, //0
		Locale.SEARCH, //1
        Locale.SETTINGS, //2
		Locale.HELP, //3
		Locale.CLOCK, //4
		Locale.QUIT //5
	};
	
	Menu(ReaderCanvas canvas) {
		super(Locale.MENU, List.IMPLICIT, items, null);
		this.canvas = canvas;
		addCommand(BookReader.BACK_CMD);
		setCommandListener(this);
		Display.getDisplay(canvas.reader).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == BookReader.BACK_CMD) {
			Display.getDisplay(canvas.reader).setCurrent(canvas);
		} else { 
			switch (getSelectedIndex()) {
			case 0:
				new BookmarkList(canvas, this);
				break;
			case 1:
				new SearchForm(canvas, this);
				break;
			case 2:
				new SettingsForm(canvas, this);
				break;
			case 3:
				new HelpForm(canvas, this);
				break;
			case 4:
				// The alert uses the default timeout and then returns to the canvas rather than to
				// the menu.
				Alert alert = new Alert(Locale.CLOCK, canvas.reader.getTime(), null, AlertType.INFO);
				Display.getDisplay(canvas.reader).setCurrent(alert, canvas);
				break;
			case 5:
				canvas.reader.quit();
				break;
			}
		}
	}
}
