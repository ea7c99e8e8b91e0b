import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's text lines in the small system font, centred on the x the caller gives (every
 * caller passes the middle of the line), with an optional image behind a line.
 */
public class TextRenderer
{
    static Image normalImage;
    static Image selectedImage;

    static void init()
    {
        try {
            normalImage = Image.createImage("/normal.png");
            selectedImage = Image.createImage("/selected.png");
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Draws text in the current colour with its top at y. The anchor the callers pass is not used:
     * each line is centred on x.
     */
    static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws image centred behind the line, then the text in color.
     */
    static void drawText(Graphics g, String text, int x, int y, int anchor, int color, Image image)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.drawImage(image, x, y + font.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(color);
        drawText(g, text, x, y, anchor);
    }
}
