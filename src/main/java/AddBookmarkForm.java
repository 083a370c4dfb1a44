/*
 * Lets the user name a new bookmark for the page now on screen. The form opens prefilled with the
 * canvas's default name and handles its own commands. Add stores the bookmark through BookReader
 * and inserts the name into the BookmarkList; any other command returns to that list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AddBookmarkForm extends Form implements CommandListener
{
	ReaderCanvas canvas;
	BookmarkList list;
	TextField    name;
		
	AddBookmarkForm(ReaderCanvas canvas, BookmarkList list) {
		super(Locale.NEW_BOOKMARK);
		this.canvas = canvas;
		this.list = list;
		addCommand(BookReader.ADD_CMD);
		addCommand(BookReader.BACK_CMD);
		name = new TextField(Locale.NAME, canvas.defaultBookmark, ReaderCanvas.MAX_BOOKMARK_LENGTH, TextField.ANY);
		append(name);
		setCommandListener(this);
		Display.getDisplay(canvas.reader).setCurrent(this);			
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == BookReader.ADD_CMD) {
			String newName = name.getString().trim();
			// A blank or all-space name shows an error alert that returns to this form, so the
			// user can retype it.
			if (newName.length() == 0) { 
				canvas.reader.error(Locale.EMPTY_NAME, this);
				return;
			}
			// addBookmark returns the bookmark's index in the sorted vector, so inserting the row
			// at that index keeps list rows and vector entries aligned for later rename and remove
			// by index.
			int index = canvas.reader.addBookmark(new Bookmark(canvas.reader.currPagePos, newName)); 
			list.insert(index, newName, null);
		}
		Display.getDisplay(canvas.reader).setCurrent(list);
	}
}
