import javax.microedition.lcdui.Graphics;

/**
 * A font that ReaderCanvas measures and draws the page with: a system font or an image font.
 */
public interface IFont
{
    int getHeight();

    int charWidth(char ch);

    void drawString(Graphics g, int x, int y, String str);
}
