/*
 * Shows the bookmarks as an implicit list whose rows are filled in the order of the reader's
 * sorted bookmark vector, so a row index is also a vector index. Add and Rename open forms that
 * update rows in place. Remove deletes both the record and the row. Go to, or choosing a row,
 * moves the canvas to that bookmark's position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BookmarkList extends List implements CommandListener
{
	ReaderCanvas canvas;
	Displayable parent;
	
	BookmarkList(ReaderCanvas canvas, Displayable parent) {
		super(Locale.BOOKMARKS, List.IMPLICIT);
		this.canvas = canvas;
		this.parent = parent;
		addCommand(BookReader.ADD_CMD);
		addCommand(BookReader.RENAME_CMD);
		addCommand(BookReader.REMOVE_CMD);
		addCommand(BookReader.GOTO_CMD);
		addCommand(BookReader.BACK_CMD);
		Vector bookmarks = canvas.reader.bookmarks;
		int i, n = bookmarks.size();
		for (i = 0; i < n; i++) {
			Bookmark bm = (Bookmark)bookmarks.elementAt(i);
			append(bm.name, null);
		}
		setCommandListener(this);
		Display.getDisplay(canvas.reader).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		// getSelectedIndex returns -1 when the list is empty; the guard below catches that before
		// any index is used.
		int i = getSelectedIndex();
		if (c == BookReader.BACK_CMD) {
			Display.getDisplay(canvas.reader).setCurrent(parent);
		} else if (c == BookReader.ADD_CMD) {	
			new AddBookmarkForm(canvas, this);
		} else if (i < 0) {
			// Nothing to rename, remove or go to in an empty list.
		} else if (c == BookReader.RENAME_CMD) {
			new EditBookmarkForm(canvas, this, i);
		} else if (c == BookReader.REMOVE_CMD) {
			canvas.reader.removeBookmark(i);
			delete(i);
		} else {
			// Reached both by Go to and by the select command that an implicit list sends when a
			// row is chosen.
			canvas.setPosition(((Bookmark)canvas.reader.bookmarks.elementAt(i)).pos);
			Display.getDisplay(canvas.reader).setCurrent(canvas);
		}
	}
}
