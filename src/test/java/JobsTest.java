/*
 * Each test starts from the fresh reader that ReaderFixture launches, then acts as a user would.
 * It presses keys with key or gameKey, opens menu rows, and calls commandAction on the screen that
 * waitFor returns. It checks the reader and canvas fields, pixels of a page painted into an
 * offscreen image, and the alerts shown. For persistence, a test constructs a second BookReader
 * and expects it to carry the saved position, settings and bookmarks.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job in JOBS.md, driven the way a user drives the running MIDlet.
 */
public class JobsTest extends ReaderFixture {

    /**
     * getRGB fills a one-element array, and the mask drops the alpha byte so results compare with
     * 0xRRGGBB colour constants.
     */
    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Menu > Settings. */
    SettingsForm settings() throws InterruptedException {
        // waitFor polls up to 400 times at 25 ms, about 10 seconds, and throws AssertionError if
        // the settings form never appears.
        menu(2);
        return (SettingsForm) waitFor(SettingsForm.class);
    }

    /** '0', then a command on the bookmark in the given row. */
    BookmarkList bookmark(int row, Command command) throws InterruptedException {
        // The command goes straight to the list's commandAction on the test thread, after the row
        // is selected so the command acts on that bookmark.
        key(Canvas.KEY_NUM0);
        BookmarkList list = (BookmarkList) waitFor(BookmarkList.class);
        list.setSelectedIndex(row, true);
        list.commandAction(command, list);
        return list;
    }

    @Test
    public void readShowsFirstPage() throws Exception {
        // linePos[0] is the first line's start. The second line must begin at the indented
        // paragraph, and every later entry must be strictly greater than the one before, so no
        // line is empty or repeated.
        Image img = paint();
        assertEquals(canvas.screenLines, canvas.nLines);
        assertEquals(book().indexOf("   A short"), canvas.linePos[1]);
        for (int i = 1; i <= canvas.nLines; i++) {
            assertTrue(canvas.linePos[i] > canvas.linePos[i - 1]);
        }
        assertEquals("THE LAMP ON GULL", canvas.defaultBookmark);
        boolean clock = false;
        // The clock is found by scanning a 40 by 12 pixel strip at the top right for CLOCK_COLOR.
        for (int x = canvas.screenWidth - 40; x < canvas.screenWidth; x++) {
            for (int y = 0; y < 12; y++) {
                clock |= pixel(img, x, y) == ReaderCanvas.CLOCK_COLOR;
            }
        }
        assertTrue("clock drawn", clock);
        assertEquals(ReaderCanvas.SLIDER_COLOR, pixel(img, canvas.screenWidth - 1, canvas.screenHeight));
    }

    @Test
    public void keysMoveThroughText() throws Exception {
        // key and gameKey repaint after each press, which rewrites canvas.linePos, so the first
        // page's layout is copied before moving.
        int[] lines = (int[]) canvas.linePos.clone();
        gameKey(Canvas.DOWN);
        // DOWN starts the next page at the line just past the full screen. UP returns to 0 and
        // stays there at the top, and two LEFTs after one RIGHT also clamp at 0.
        assertEquals(lines[canvas.screenLines], reader.currPagePos);
        gameKey(Canvas.UP);
        assertEquals(0, reader.currPagePos);
        gameKey(Canvas.UP);
        assertEquals(0, reader.currPagePos);
        gameKey(Canvas.RIGHT);
        assertEquals(lines[1], reader.currPagePos);
        gameKey(Canvas.LEFT);
        gameKey(Canvas.LEFT);
        assertEquals(0, reader.currPagePos);
        key(Canvas.KEY_NUM3);
        assertEquals(lines[3], reader.currPagePos);
        // Integer.MAX_VALUE asks for the end; the paint settles currPagePos on the last page, and
        // neither DOWN nor '9' may move past it.
        canvas.setPosition(Integer.MAX_VALUE);
        paint();
        int end = reader.currPagePos;
        gameKey(Canvas.DOWN);
        key(Canvas.KEY_NUM9);
        assertEquals(end, reader.currPagePos);
        key(Canvas.KEY_POUND);
        Menu menu = (Menu) waitFor(Menu.class);
        menu.commandAction(BookReader.BACK_CMD, menu);
        waitFor(ReaderCanvas.class);
        // Nothing more is sent after the press. The list must still be current after 600 ms, so
        // nothing the held key started switches the screen back.
        canvas.keyPressed(Canvas.KEY_NUM0); // held past the repeat delay, released on the list
        waitFor(BookmarkList.class);
        Thread.sleep(300);
        Displayable list = Display.getDisplay(reader).getCurrent();
        Thread.sleep(300);
        assertSame(list, Display.getDisplay(reader).getCurrent());
    }

    @Test
    public void resumesWhereItLeft() throws Exception {
        // Medium font and overlap 3 are saved here. The final asserts then expect a new BookReader
        // to restore them along with the flags and the page.
        SettingsForm form = settings();
        form.font.setSelectedIndex(SettingsForm.MEDIUM_FONT, true);
        form.overlap.setValue(3);
        form.commandAction(BookReader.SAVE_CMD, form);
        Menu menu = (Menu) waitFor(Menu.class);
        menu.commandAction(BookReader.BACK_CMD, menu);
        waitFor(ReaderCanvas.class);
        paint();
        gameKey(Canvas.DOWN);
        key(Canvas.KEY_NUM2);
        BookReader again = new BookReader();
        assertTrue(again.currPagePos > 0);
        assertEquals(reader.currPagePos, again.currPagePos);
        assertEquals(SettingsForm.MEDIUM_FONT, again.font);
        assertEquals(3, again.overlap);
        assertEquals(reader.flags, again.flags);
        // pauseApp alone must store the position, since no save command is issued before the fresh
        // reader reads 4000.
        canvas.setPosition(4000);
        reader.pauseApp();
        assertEquals(4000, new BookReader().currPagePos);
    }

    @Test
    public void bookmarksListAndGoTo() throws Exception {
        // GOTO on row 3 lands one past the newline, on the first character of the Chapter 3 line.
        // The list object still holds all five rows afterwards.
        BookmarkList list = bookmark(3, BookReader.GOTO_CMD);
        waitFor(ReaderCanvas.class);
        assertEquals(book().indexOf("\n   Chapter 3") + 1, reader.currPagePos);
        String[] rows = {"Begin", "The New Keeper", "The Log Book", "The Fog Bell", "End"};
        assertEquals(rows.length, list.size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], list.getString(i));
        }
        bookmark(4, List.SELECT_COMMAND);
        waitFor(ReaderCanvas.class);
        paint();
        // At the end, the last line ends at fileLength + 1. The final page fills about half the
        // screen: with 20 screen lines, nLines must be 9, 10 or 11.
        assertEquals(reader.fileLength + 1, canvas.linePos[canvas.nLines]);
        assertTrue(Math.abs(canvas.nLines - canvas.screenLines / 2) <= 1);
        bookmark(0, BookReader.BACK_CMD);
        waitFor(ReaderCanvas.class);
    }

    @Test
    public void addsBookmarkAtPage() throws Exception {
        // pos is the first character of the Chapter 2 line. The form's suggested name is the start
        // of that page's text.
        int pos = book().indexOf("\n   Chapter 2") + 1;
        canvas.setPosition(pos);
        paint();
        BookmarkList list = bookmark(0, BookReader.ADD_CMD);
        AddBookmarkForm form = (AddBookmarkForm) waitFor(AddBookmarkForm.class);
        assertEquals("Chapter 2. The", form.name.getString());
        // A name of only a space counts as empty. It raises an ERROR alert, and the bookmark count
        // stays at the five a fresh reader lists.
        form.name.setString(" ");
        form.commandAction(BookReader.ADD_CMD, form);
        Alert alert = (Alert) waitFor(Alert.class);
        assertEquals(Locale.EMPTY_NAME, alert.getString());
        assertEquals(AlertType.ERROR, alert.getType());
        dismiss(alert);
        waitFor(AddBookmarkForm.class);
        assertEquals(5, reader.bookmarks.size());
        form.name.setString("Log");
        form.commandAction(BookReader.ADD_CMD, form);
        waitFor(BookmarkList.class);
        // The new bookmark is expected at row 2, ahead of "The Log Book", which shifts to row 3.
        assertEquals("Log", list.getString(2));
        assertEquals("The Log Book", list.getString(3));
        // A reader built afresh must find the new bookmark with both its name and its exact
        // position.
        Bookmark bm = (Bookmark) new BookReader().bookmarks.elementAt(2);
        assertEquals("Log", bm.name);
        assertEquals(pos, bm.pos);
    }

    @Test
    public void renamesBookmark() throws Exception {
        BookmarkList list = bookmark(1, BookReader.RENAME_CMD);
        EditBookmarkForm form = (EditBookmarkForm) waitFor(EditBookmarkForm.class);
        form.name.setString("");
        form.commandAction(BookReader.RENAME_CMD, form);
        Alert alert = (Alert) waitFor(Alert.class);
        assertEquals(Locale.EMPTY_NAME, alert.getString());
        dismiss(alert);
        waitFor(EditBookmarkForm.class);
        // A name with a non-ASCII letter has to survive the store, where Bookmark packs names as
        // UTF-8.
        form.name.setString("Ein Schlüssel");
        form.commandAction(BookReader.RENAME_CMD, form);
        waitFor(BookmarkList.class);
        assertEquals("Ein Schlüssel", list.getString(1));
        assertEquals("Ein Schlüssel", ((Bookmark) new BookReader().bookmarks.elementAt(1)).name);
    }

    @Test
    public void deletesBookmark() throws Exception {
        // REMOVE acts at once with no confirmation screen, and the rows after it move up by one.
        BookmarkList list = bookmark(2, BookReader.REMOVE_CMD);
        assertEquals(4, list.size());
        assertEquals("The Fog Bell", list.getString(2));
        BookReader again = new BookReader();
        assertEquals(4, again.bookmarks.size());
        assertEquals("The Fog Bell", ((Bookmark) again.bookmarks.elementAt(2)).name);
        // After the list is emptied, REMOVE, RENAME and SELECT on an empty list must not throw,
        // and the store must end with no bookmarks.
        while (list.size() > 0) {
            list.commandAction(BookReader.REMOVE_CMD, list);
        }
        list.commandAction(BookReader.REMOVE_CMD, list);
        list.commandAction(BookReader.RENAME_CMD, list);
        list.commandAction(List.SELECT_COMMAND, list);
        assertEquals(0, new BookReader().bookmarks.size());
    }

    @Test
    public void searchesText() throws Exception {
        // Lowercase text gives the expected offsets, because the search ignores case, as the
        // mixed-case "Gull ROCK" shows.
        String text = book().toLowerCase();
        key(Canvas.KEY_STAR);
        Menu menu = (Menu) waitFor(Menu.class);
        select(menu, 1);
        SearchForm form = (SearchForm) waitFor(SearchForm.class);
        // A pattern of only spaces runs no search and leaves the same form on screen.
        form.pattern.setString("   ");
        form.commandAction(BookReader.SEARCH_CMD, form);
        assertSame(form, waitFor(SearchForm.class));
        form.pattern.setString("xyzzy");
        form.commandAction(BookReader.SEARCH_CMD, form);
        assertEquals(Locale.NOT_FOUND, ((Alert) waitFor(Alert.class)).getString());
        form.pattern.setString("Gull ROCK");
        form.commandAction(BookReader.SEARCH_CMD, form);
        waitFor(ReaderCanvas.class);
        int first = text.indexOf("gull rock");
        assertEquals(first, reader.currPagePos);
        paint();
        // Once a search has matched, '*' on the reading screen jumps to the next match instead of
        // opening the menu.
        key(Canvas.KEY_STAR);
        assertEquals(text.indexOf("gull rock", first + 1), reader.currPagePos);
    }

    @Test
    public void settingsSaveAndBack() throws Exception {
        // Slider flags {false, true}, no info and background row 1 must combine into
        // SLIDER_VERTICAL | INVERSE.
        SettingsForm form = settings();
        form.font.setSelectedIndex(SettingsForm.LARGE_FONT, true);
        form.overlap.setValue(0);
        form.slider.setSelectedFlags(new boolean[] {false, true});
        form.info.setSelectedFlags(new boolean[] {false});
        form.background.setSelectedIndex(1, true);
        form.commandAction(BookReader.SAVE_CMD, form);
        waitFor(Menu.class);
        assertEquals(SettingsForm.LARGE_FONT, reader.font);
        assertEquals(SettingsForm.SLIDER_VERTICAL | SettingsForm.INVERSE, reader.flags);
        Image img = paint();
        // fontHeight is the font's height minus overlap. With overlap 0 it equals the large system
        // font's own height.
        assertEquals(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight(),
                     canvas.fontHeight);
        // With the inverse background, the bottom-middle pixel is BLACK.
        assertEquals(ReaderCanvas.BLACK, pixel(img, canvas.getWidth() / 2, canvas.getHeight() - 1));
        form = settings();
        form.font.setSelectedIndex(3, true);
        form.commandAction(BookReader.SAVE_CMD, form);
        assertEquals(SettingsForm.SLIDER_VERTICAL, reader.flags);
        form.font.setSelectedIndex(SettingsForm.SMALL_FONT, true);
        form.overlap.setValue(4);
        // BACK discards the form's edits, so font 3 and overlap 0 from the earlier saves remain.
        form.commandAction(BookReader.BACK_CMD, form);
        assertEquals(3, reader.font);
        assertEquals(0, reader.overlap);
    }

    @Test
    public void customImageFont() throws Exception {
        SettingsForm form = settings();
        form.font.setSelectedIndex(3, true);
        form.commandAction(BookReader.SAVE_CMD, form);
        Image img = paint();
        assertTrue(canvas.font instanceof ImageFont);
        assertEquals(14 - reader.overlap, canvas.fontHeight);
        assertEquals(canvas.screenLines, canvas.nLines);
        assertEquals(book().indexOf("   A short"), canvas.linePos[1]);
        int ink = 0;
        for (int x = 0; x < canvas.screenWidth; x++) {
            // A pixel row inside the sixth text line must have more than 10 non-white pixels,
            // which shows glyphs were drawn.
            ink += pixel(img, x, canvas.fontHeight * 5 + 6) == ReaderCanvas.WHITE ? 0 : 1;
        }
        assertTrue("glyphs drawn", ink > 10);
        int next = canvas.linePos[canvas.screenLines];
        gameKey(Canvas.DOWN);
        assertEquals(next, reader.currPagePos);
        ((ImageFont) canvas.font).loadFont();
        assertEquals(14, canvas.font.getHeight());
        assertEquals(canvas.spaceWidth, canvas.font.charWidth(' '));
    }

    @Test
    public void helpReturnsToMenu() throws Exception {
        // Help's BACK returns to the menu, not to the reading screen.
        menu(3);
        HelpForm help = (HelpForm) waitFor(HelpForm.class);
        assertEquals(Locale.HELP_TEXT, ((StringItem) help.get(0)).getText());
        help.commandAction(BookReader.BACK_CMD, help);
        waitFor(Menu.class);
    }

    @Test
    public void showsTime() throws Exception {
        // The hour is read before the alert opens and may roll over meanwhile, so hour + 1 is also
        // accepted: 23 allows 0.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        menu(4);
        Alert alert = (Alert) waitFor(Alert.class);
        String time = alert.getString();
        assertTrue(time, time.matches("\\d\\d:\\d\\d"));
        int shown = Integer.parseInt(time.substring(0, 2));
        assertTrue(time, shown == hour || shown == (hour + 1) % 24);
        dismiss(alert);
        waitFor(ReaderCanvas.class);
    }

    @Test
    public void quitSavesAndEnds() throws Exception {
        canvas.setPosition(5000);
        menu(5);
        assertNull(reader.store);
        assertNotSame(reader, MIDletBridge.getCurrentMIDlet());
        assertEquals(5000, new BookReader().currPagePos);
    }
}
