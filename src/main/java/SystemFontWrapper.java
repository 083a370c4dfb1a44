/*
 * Forwards IFont's height, width and drawing calls to one lcdui Font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lets ReaderCanvas use a system font through IFont.
 */
public class SystemFontWrapper implements IFont
{
    Font font;

    SystemFontWrapper(Font font) {
        this.font = font;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public void drawString(Graphics g, int x, int y, String str) {
        // Graphics keeps its font as state, so each draw sets it first.
        g.setFont(font);
        g.drawString(str, x, y, Graphics.TOP|Graphics.LEFT);
    }
}
