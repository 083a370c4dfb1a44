import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BookReader in a fresh headless emulator (in-memory store) before each test.
 */
public abstract class ReaderFixture {
    BookReader reader;
    ReaderCanvas canvas;

    @Before
    public void start() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BookReader"});
        for (int i = 0; i < 200 && (old == MIDletBridge.getCurrentMIDlet()
                || !(MIDletBridge.getCurrentMIDlet() instanceof BookReader)); i++) {
            Thread.sleep(25);
        }
        reader = (BookReader) MIDletBridge.getCurrentMIDlet();
        canvas = (ReaderCanvas) waitFor(ReaderCanvas.class);
        paint();
    }

    /** Waits for the emulator to show a screen of the given class. */
    Displayable waitFor(Class type) throws InterruptedException {
        Display display = Display.getDisplay(reader);
        for (int i = 0; i < 400 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(25);
        }
        if (!type.isInstance(display.getCurrent())) {
            throw new AssertionError("shown: " + display.getCurrent() + ", wanted " + type.getName());
        }
        return display.getCurrent();
    }

    Image paint() {
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(img.getGraphics());
        return img;
    }

    /** A key as the user presses it on the reading screen, then the page as it is drawn next. */
    void key(int keyCode) {
        canvas.keyReleased(keyCode);
        paint();
    }

    void gameKey(int action) {
        key(canvas.getKeyCode(action));
    }

    /** Opens the main menu with '#' and selects a row. */
    void menu(int row) throws InterruptedException {
        key(Canvas.KEY_POUND);
        select((List) waitFor(Menu.class), row);
    }

    /** The user's OK on an alert, delivered as the emulator delivers commands. */
    void dismiss(Alert alert) {
        MIDletBridge.getMIDletAccess(reader).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    static void select(List list, int row) {
        list.setSelectedIndex(row, true);
        ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
    }

    static String book() throws Exception {
        InputStream in = ReaderFixture.class.getResourceAsStream("/book.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toString("ISO-8859-1");
    }
}
