import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * One test for each job in JOBS.md, driven the way a user drives the running MIDlet.
 */
public class JobsTest extends ReaderFixture {

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void readShowsFirstPage() throws Exception {
        Image img = paint();
        assertEquals(canvas.screenLines, canvas.nLines);
        assertEquals(book().indexOf("   A short"), canvas.linePos[1]);
        for (int i = 1; i <= canvas.nLines; i++) {
            assertTrue(canvas.linePos[i] > canvas.linePos[i - 1]);
        }
        assertEquals("THE LAMP ON GULL", canvas.defaultBookmark);
        boolean clock = false;
        for (int x = canvas.screenWidth - 40; x < canvas.screenWidth; x++) {
            for (int y = 0; y < 12; y++) {
                clock |= pixel(img, x, y) == ReaderCanvas.CLOCK_COLOR;
            }
        }
        assertTrue("clock drawn", clock);
        assertEquals(ReaderCanvas.SLIDER_COLOR, pixel(img, canvas.screenWidth - 1, canvas.screenHeight));
    }

    @Test
    public void customImageFont() throws Exception {
        menu(2);
        SettingsForm form = (SettingsForm) waitFor(SettingsForm.class);
        form.font.setSelectedIndex(3, true);
        form.commandAction(BookReader.SAVE_CMD, form);
        Image img = paint();
        assertTrue(canvas.font instanceof ImageFont);
        assertEquals(14 - reader.overlap, canvas.fontHeight);
        assertEquals(canvas.screenLines, canvas.nLines);
        assertEquals(book().indexOf("   A short"), canvas.linePos[1]);
        int ink = 0;
        for (int x = 0; x < canvas.screenWidth; x++) {
            ink += pixel(img, x, canvas.fontHeight * 5 + 6) == ReaderCanvas.WHITE ? 0 : 1;
        }
        assertTrue("glyphs drawn", ink > 10);
        int next = canvas.linePos[canvas.screenLines];
        gameKey(Canvas.DOWN);
        assertEquals(next, reader.currPagePos);
    }
}
