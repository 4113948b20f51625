import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The texts' escapes, drawn and measured by the font as the screens draw their texts: a backslash
 * and a digit switch to that palette's colour (the troop detail's "\\2" titles), '^' and two digits
 * draw an icon with the number after it ("Speed up ^026": the gem icon and 6). Neither is printed.
 */
public class TextEscapeTest {
    /**
     * A black 120 × 20 image, so only the text's pixels differ from the background.
     */
    static Image draw(Sprite p_Font, String p_Text) {
        Image image = Image.createImage(120, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 20);
        p_Font.drawText(g, p_Text, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    static boolean has(Image p_Image, int p_Color) {
        int[] pixels = new int[120 * 20];
        p_Image.getRGB(pixels, 0, 120, 0, 0, 120, 20);
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xFFFFFF) == p_Color) return true;
        return false;
    }

    static int width(Sprite p_Font, String p_Text) {
        p_Font.measureText(p_Text);
        // measureText leaves its result for getTextWidth, so the two calls must stay together.
        return Sprite.getTextWidth();
    }

    @Test
    public void escapesColourTheTextAndDrawIconsWithoutPrintingThem() throws Exception {
        GameHarness.startInTown(GameHarness.skipTutorialJad());
        Sprite font = MainGameCanvas.fonts[0];

        Image title = draw(font, "\\2Name:");
        assertTrue("in palette 2's colour", has(title, font.textColor(2)));
        assertFalse("not in the text's own", has(title, font.textColor(0)));
        // The escape adds no width: "\\2Name:" measures the same as "Name:".
        assertEquals(width(font, "Name:"), width(font, "\\2Name:"));

        Image price = draw(font, "^026");
        assertTrue("the gem icon", has(price, MainGameCanvas.sprites[5].colorOf(25)));
        assertTrue("its number", has(price, font.textColor(0)));
        // '^' and its two digits take no width of their own: the total is the icon's width plus
        // the one trailing "6".
        assertEquals(font.iconWidth(25) + width(font, "6"), width(font, "^026"));
        // With '^' printed as a digit the text would be four digits wide, so the widths must
        // differ.
        assertFalse("not printed", width(font, "^026") == width(font, "^026".replace('^', '6')));
    }
}
