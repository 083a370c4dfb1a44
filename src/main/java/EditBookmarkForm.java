/*
 * Renames the bookmark at a list index. The form is prefilled with the current name. Rename with a
 * non-blank name changes the Bookmark object shared with the reader's vector, rewrites its record
 * and updates the list row. Any other command returns to the list unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class EditBookmarkForm extends Form implements CommandListener
{
	ReaderCanvas canvas;
	BookmarkList list;
	int          index;
	TextField    name;
	Bookmark     bm;
	
	EditBookmarkForm(ReaderCanvas canvas, BookmarkList list, int index)	{
		super(Locale.EDIT_BOOKMARK);
		this.canvas = canvas;
		this.list = list;
		this.index = index;
		addCommand(BookReader.RENAME_CMD);
		addCommand(BookReader.BACK_CMD);
		// The form holds the vector's own object, so the rename edits the stored entry directly.
		bm = (Bookmark)canvas.reader.bookmarks.elementAt(index);
		name = new TextField(Locale.NAME, bm.name, ReaderCanvas.MAX_BOOKMARK_LENGTH, TextField.ANY);
		append(name);
		setCommandListener(this);
		Display.getDisplay(canvas.reader).setCurrent(this);	
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == BookReader.RENAME_CMD) {
			String newName = name.getString().trim();
			// A blank name shows an error alert and keeps this form open.
			if (newName.length() == 0) {
				canvas.reader.error(Locale.EMPTY_NAME, this);
				return;
			}
			bm.name = newName;
			canvas.reader.updateBookmark(bm);
			list.set(index, newName, null);
		}
		Display.getDisplay(canvas.reader).setCurrent(list);
	}
}
