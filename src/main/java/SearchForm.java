/*
 * Asks for a search string, starting from the previous one, and on Search looks it up from the
 * start of the text. A match moves the canvas there and keeps its offset in canvas.searchPos,
 * which '*' on the canvas uses to find the next match. Back returns to the parent screen
 * unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SearchForm extends Form implements CommandListener { 
    ReaderCanvas canvas;
    Displayable  parent;
    TextField    pattern;

    static final int MAX_SEARCH_PATTERN_LENGTH = 64;

    SearchForm(ReaderCanvas canvas, Displayable parent) { 
        super("Search");
        this.canvas = canvas;
        this.parent = parent;
        addCommand(BookReader.SEARCH_CMD);
        addCommand(BookReader.BACK_CMD);
        pattern = new TextField("Search", canvas.searchPattern, 
                                MAX_SEARCH_PATTERN_LENGTH, TextField.ANY);
        append(pattern);        
        setCommandListener(this);
        Display.getDisplay(canvas.reader).setCurrent(this);
    }

    /**
     * An empty pattern leaves the form open with searchPos untouched. A miss shows an error over
     * this form and leaves searchPos negative.
     */
    public void commandAction(Command command, Displayable d) { 
        if (command == BookReader.SEARCH_CMD) { 
            canvas.searchPattern = pattern.getString().trim();
            if (canvas.searchPattern.length() == 0) { 
                return;
            }
            canvas.searchPos = canvas.reader.search(0, canvas.searchPattern);
            if (canvas.searchPos < 0) { 
                canvas.reader.error("String not found", this);
                return;
            }
            canvas.setPosition(canvas.searchPos);
            Display.getDisplay(canvas.reader).setCurrent(canvas);
        } else { 
            Display.getDisplay(canvas.reader).setCurrent(parent);
        }
    }
}
