/*
 * Calls BookReader and ReaderCanvas methods directly on the fixture's running reader to check
 * search, buffered reading, bookmark ordering and storage, and line layout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the jobs rest on: search, the book's buffer window, bookmark order and line layout.
 */
public class RulesTest extends ReaderFixture {

    @Test
    public void searchMatchesCaseAndSpaceRuns() throws Exception {
        String text = book();
        assertEquals(text.indexOf("GULL ROCK"), reader.search(0, "gull Rock"));
        int para = text.indexOf("\n   The rock was");
        int found = reader.search(0, "\n the rock was");
        assertTrue(found >= para && found <= para + 2);
        assertEquals(-1, reader.search(text.indexOf("THE END") + 1, "the end"));
    }

    @Test
    public void getCharReadsAcrossTheWindow() throws Exception {
        String text = book();
        assertTrue(text.length() > BookReader.BUF_SIZE);
        for (int i = 0; i < text.length(); i++) {
            assertEquals(text.charAt(i), reader.getChar(i));
        }
        assertEquals(0, reader.getChar(text.length()));
        assertEquals(text.charAt(100), reader.getChar(100));
        assertEquals(text.charAt(10000), reader.getChar(10000));
        assertEquals(text.charAt(9000), reader.getChar(9000));
        assertEquals(text.charAt(5), reader.getChar(5));
    }

    @Test
    public void bookmarksStaySortedAndStored() throws Exception {
        int[] positions = {9000, 100, 2971, 5000, 0};
        for (int i = 0; i < positions.length; i++) {
            reader.addBookmark(new Bookmark(positions[i], "b" + i));
        }
        assertEquals("b4", ((Bookmark) reader.bookmarks.elementAt(0)).name);
        assertEquals("b2", ((Bookmark) reader.bookmarks.elementAt(4)).name);
        // After a removal, the stored list must match the one in memory, entry by entry, and must
        // be ordered by position.
        reader.removeBookmark(2);
        java.util.Vector again = new BookReader().bookmarks;
        assertEquals(reader.bookmarks.size(), again.size());
        for (int i = 0; i < again.size(); i++) {
            Bookmark a = (Bookmark) reader.bookmarks.elementAt(i), b = (Bookmark) again.elementAt(i);
            assertEquals(a.name, b.name);
            assertEquals(a.pos, b.pos);
            assertTrue(i == 0 || ((Bookmark) again.elementAt(i - 1)).pos <= b.pos);
        }
    }

    @Test
    public void insertSpacesJustifies() {
        StringBuffer buf = new StringBuffer("ab cd ef");
        ReaderCanvas.insertSpaces(buf, 5);
        assertEquals("ab   cd    ef", buf.toString());
        buf = new StringBuffer("   ab cd");
        ReaderCanvas.insertSpaces(buf, 2);
        assertEquals("   ab   cd", buf.toString());
        buf = new StringBuffer("abcdef");
        ReaderCanvas.insertSpaces(buf, 3);
        assertEquals("abcdef", buf.toString());
    }

    static int width(ReaderCanvas canvas, String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += canvas.font.charWidth(s.charAt(i));
        }
        return w;
    }

    @Test
    public void splitWordBreaksOverflow() {
        StringBuffer buf = new StringBuffer("ab cd x");
        assertEquals(1, canvas.splitWord(buf, 7, width(canvas, "ab cd x")));
        String line = buf.toString();
        assertTrue(line, line.startsWith("ab ") && line.endsWith(" cd"));
        assertTrue(width(canvas, line) <= canvas.screenWidth);
        assertTrue(width(canvas, line + " ") > canvas.screenWidth);
        buf = new StringBuffer("ab cdefg");
        assertEquals(3, canvas.splitWord(buf, 6, width(canvas, "ab cdef")));
        assertEquals("ab", buf.toString());
        buf = new StringBuffer("abcdefgh");
        assertEquals(2, canvas.splitWord(buf, 6, width(canvas, "abcdef")));
        assertEquals("abcd-", buf.toString());
        buf = new StringBuffer("ab,cdefg");
        assertEquals(3, canvas.splitWord(buf, 6, width(canvas, "ab,cdef")));
        assertEquals("ab,", buf.toString());
    }
}
