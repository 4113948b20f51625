import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The art and font class. The game ships no art, so a sprite is a placeholder: every animation,
 * frame, module and palette index answers the sprite's one frame size (from its pack entry; a
 * frame with a line of its own there, that line's), and
 * a frame draws as one flat rectangle of the entry's colour (none when the colour is -1), where
 * the entry places it (a building's on its footprint). As a
 * font it draws and measures with the phone's own javax.microedition.lcdui.Font, in the colour of
 * its palette (the entry's line of that index, as a frame's), and honours the texts' escapes.
 */
class Sprite {
    /** The size of every frame, module and tile. */
    int frameWidth = 16;
    int frameHeight = 16;
    /** The RGB colour frames (and, for a font, its text) are drawn in; -1 draws no frames. */
    int color = -1;
    /**
     * Where the frames lie from the point they are drawn at, when the entry gives it (a building:
     * its footprint, from its position); else they are drawn from there and their boxes centred.
     */
    int frameX;
    int frameY;
    boolean placed;
    /** The entry's lines: a line after the first gives the colour of the frame of that index. */
    int[][] frameLooks;
    /** Bit n set when palette n is loaded. */
    int palettes;
    int palette;
    Image image;

    // Font state: alignment, line spacing, the gap between characters, and what pushState saved.
    int alignment;
    int spacing;
    int gap;
    int savedAlignment;
    int savedSpacing;
    int savedGap;
    int[] charMap;

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** The size measureText found last. */
    static int textWidth;
    static int textHeight;
    /** The character that breaks a line in a text, and the one between words. */
    static char textMarker = '|';
    static char separator = ' ';
    static boolean batching;

    /**
     * A sprite from its pack entry: width, height and colour on the entry's first line, and the
     * frames' place from the drawn point after them when it is given; line n (n > 0), when there
     * is one, gives frame n's own size and colour.
     */
    Sprite(int[][] p_Entry, int p_Palettes) {
        // An entry with fewer than three values keeps the 16 by 16 default and colour -1, so its
        // frames draw nothing.
        if (p_Entry.length > 0 && p_Entry[0].length >= 3) {
            frameWidth = p_Entry[0][0];
            frameHeight = p_Entry[0][1];
            color = p_Entry[0][2];
        }
        // Without the two place values, placed stays false. Frames then draw from the point itself
        // (frameX and frameY are 0), while getTaggedBounds centres its box.
        if (p_Entry.length > 0 && p_Entry[0].length >= 5) {
            frameX = p_Entry[0][3];
            frameY = p_Entry[0][4];
            placed = true;
        }
        frameLooks = p_Entry;
        palettes = p_Palettes;
    }

    // ---------------------------------------------------------------------------------------
    // Frames, modules and animations: one frame of frameWidth x frameHeight for every index
    // (frameLooks sizes the frames it lists).
    // ---------------------------------------------------------------------------------------
    int getFrameWidth(int p_Frame) {
        // Frame 0 always takes the first line's size. Any later line must hold width, height and
        // colour, because colorOf reads it too.
        return p_Frame > 0 && p_Frame < frameLooks.length ? frameLooks[p_Frame][0] : frameWidth;
    }

    int getFrameHeight(int p_Frame) {
        return p_Frame > 0 && p_Frame < frameLooks.length ? frameLooks[p_Frame][1] : frameHeight;
    }

    int getFrameX(int p_Frame) {
        return frameX;
    }

    int getFrameY(int p_Frame) {
        return frameY;
    }

    int getFrameOffsetX(int p_Frame) {
        return 0;
    }

    int getFrameOffsetY(int p_Frame) {
        return 0;
    }

    int getFrameCount(int p_Anim) {
        return 1;
    }

    int getFrameId(int p_Anim, int p_Frame) {
        return 0;
    }

    int getFrameModule(int p_Frame, int p_Index) {
        return 0;
    }

    /** Every animation index answers (a short indexes them). */
    int getAnimCount() {
        // Any animation index passes a bounds check against this count.
        return Short.MAX_VALUE;
    }

    int getAnimLength(int p_Anim) {
        return 1;
    }

    int getAnimFrame(int p_Anim, int p_Frame) {
        return 0;
    }

    int getAnimFrameTime(int p_Anim, int p_Frame) {
        return 1;
    }

    /** 0: the map draws tiles through paintTileScaled. */
    int getTileMode() {
        return 0;
    }

    /** Every frame has the three boxes Unit.rebuildPart reads (hit, footprint, attack), each the frame's rectangle. */
    int getTagCount(int p_Frame) {
        return 3;
    }

    /**
     * The frame's rectangle {x, y, width, height}, relative to where it is drawn: where the entry
     * places the frames (a building's footprint), else centred there (a unit stands on its position).
     */
    void getTaggedBounds(int p_Anim, int p_Frame, int p_Index, int[] p_Out, int p_Flags, boolean p_Scaled) {
        // This uses the entry's size even for a frame with a line of its own. Unplaced, 16 by 16
        // gives (-8, -8, 16, 16), and an odd width of 15 gives -7.
        p_Out[0] = placed ? frameX : -frameWidth / 2;
        p_Out[1] = placed ? frameY : -frameHeight / 2;
        p_Out[2] = frameWidth;
        p_Out[3] = frameHeight;
    }

    /** The corners {x0, y0, x1, y1} of the frame drawn at (p_X, p_Y) (drawAnim draws frame p_Frame of any animation). */
    void getBounds(int[] p_Out, int p_Anim, int p_Frame, int p_X, int p_Y, int p_Flags) {
        p_Out[0] = p_X + frameX;
        p_Out[1] = p_Y + frameY;
        p_Out[2] = p_Out[0] + getFrameWidth(p_Frame);
        p_Out[3] = p_Out[1] + getFrameHeight(p_Frame);
    }

    void getFrameBounds(int[] p_Out, int p_Frame, int p_Mode, int p_X, int p_Y, int p_Flags) {
        getBounds(p_Out, 0, p_Frame, p_X, p_Y, p_Flags);
    }

    void measureFrame(int[] p_Out, int p_Anim, int p_Frame, int p_X, int p_Y, int p_Flags) {
        getBounds(p_Out, p_Anim, p_Frame, p_X, p_Y, p_Flags);
    }

    void measureFrame(int[] p_Out, int p_Frame, int p_X, int p_Y, int p_Flags) {
        getBounds(p_Out, 0, p_Frame, p_X, p_Y, p_Flags);
    }

    /** The parts (modules) a frame is made of: one, the frame itself. */
    int partCount(int p_Frame) {
        return 1;
    }

    int partOffsetX(int p_Frame, int p_Part) {
        return 0;
    }

    int partOffsetY(int p_Frame, int p_Part) {
        return 0;
    }

    void getPartBounds(int[] p_Out, int p_Frame, int p_Part, int p_X, int p_Y, int p_Flags, int p_OffsetX, int p_OffsetY) {
        getBounds(p_Out, 0, p_Frame, p_X, p_Y, p_Flags);
    }

    /** The colour of frame (for a font, palette) p_Index: its own line's, else the entry's. */
    int colorOf(int p_Index) {
        return p_Index > 0 && p_Index < frameLooks.length ? frameLooks[p_Index][2] : color;
    }

    void drawFrame(Graphics p_G, int p_Frame, int p_X, int p_Y, int p_Flags) {
        int t_Color = colorOf(p_Frame);
        // An entry colour of -1 hides every frame, even one whose own line has a colour.
        if (color >= 0 && t_Color >= 0) {
            p_G.setColor(t_Color);
            p_G.fillRect(p_X + frameX, p_Y + frameY, getFrameWidth(p_Frame), getFrameHeight(p_Frame));
        }
    }

    void drawAnim(Graphics p_G, int p_Anim, int p_Frame, int p_X, int p_Y, int p_Flags) {
        drawFrame(p_G, p_Frame, p_X, p_Y, p_Flags);
    }

    void paintModule(Graphics p_G, int p_Module, int p_X, int p_Y, int p_Flags) {
        drawFrame(p_G, p_Module, p_X, p_Y, p_Flags);
    }

    void paintModuleBlended(Graphics p_G, int p_Module, Image p_Image, int p_Mode, int p_X, int p_Y, int p_W, int p_H,
            int p_Flags) {
        drawFrame(p_G, p_Module, p_X, p_Y, p_Flags);
    }

    void paintTileScaled(Graphics p_G, int p_Tile, int p_X, int p_Y, int p_Flags, int p_W, int p_H) {
        if (color >= 0) {
            p_G.setColor(color);
            p_G.fillRect(p_X, p_Y, p_W, p_H);
        }
    }

    /** Layer sprites drawn with this one; a placeholder draws only itself. */
    void setLayers(Sprite[] p_Sprites, byte[] p_Bytes, short[] p_Shorts) {
    }

    /** Extra frame data for an animation; a placeholder's frames need none. */
    void loadFrameData(int p_Anim, byte[] p_Data) {
    }

    /** The sprite as an image (one frame's size). */
    Image getImage() {
        // The image is made once at the entry's size and kept until free.
        if (image == null) image = Image.createImage(frameWidth, frameHeight);
        return image;
    }

    void free() {
        // Frames still draw after free, since the colour is kept.
        image = null;
        palettes = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Palettes: a placeholder has one colour, so a palette is only loaded or not.
    // ---------------------------------------------------------------------------------------
    int getPalette() {
        return palette;
    }

    void setPalette(int p_Palette) {
        palette = p_Palette;
    }

    boolean isPaletteLoaded(int p_Palette) {
        // Java uses only the low five bits of the shift, so palette 32 shares bit 0 with palette
        // 0.
        return (palettes & 1 << p_Palette) != 0;
    }

    /** Loads a palette, or unloads it when p_Data is -1. */
    void setPaletteData(int p_Palette, int p_Data) {
        if (p_Data == -1) palettes &= ~(1 << p_Palette);
        else palettes |= 1 << p_Palette;
    }

    void release(int p_Palette) {
        setPaletteData(p_Palette, -1);
    }

    /** The palette's colours: the sprite's one colour. */
    int[] getPaletteData(int p_Index, int p_Palette) {
        // A new array is made on every call, so writing into it changes nothing.
        return new int[] { color };
    }

    void setPaletteColor(int p_Palette, int p_Index, int p_Color) {
        // The alpha byte is dropped, and the one colour serves every palette and index.
        color = p_Color & 0xFFFFFF;
    }

    // ---------------------------------------------------------------------------------------
    // Text. A layout (layoutText) is short[]: [0] the line count, then three shorts for each
    // line: its first character, its length and its width in pixels (line k's width at k*3).
    // ---------------------------------------------------------------------------------------
    void setCharMap(int[] p_Map) {
        charMap = p_Map;
    }

    void setAlignment(int p_Alignment) {
        alignment = p_Alignment;
    }

    int getAlignment() {
        return alignment;
    }

    /** Back to the font's own spacing and character gap. */
    void prepare() {
        spacing = 0;
        gap = 0;
    }

    /**
     * Only one level is saved: a second push overwrites the first.
     */
    void pushState() {
        savedAlignment = alignment;
        savedSpacing = spacing;
        savedGap = gap;
    }

    void popState() {
        alignment = savedAlignment;
        spacing = savedSpacing;
        gap = savedGap;
    }

    int getSpacing() {
        return spacing;
    }

    void setSpacing(int p_Spacing) {
        spacing = p_Spacing;
    }

    int getGap() {
        return gap;
    }

    /** Sets the gap between characters. */
    void setOffset(int p_Gap) {
        gap = p_Gap;
    }

    int charWidth(char p_Char) {
        return font.charWidth(p_Char);
    }

    int spaceWidth() {
        return font.charWidth(' ');
    }

    int glyphOf(int p_Char) {
        return p_Char;
    }

    int widthOf(int p_Glyph) {
        return font.charWidth((char) p_Glyph);
    }

    int getCharOffset(int p_Glyph, int p_Index) {
        return 0;
    }

    /** The width of the space an inline icon reserves per character. */
    int getTileWidth() {
        // The result is never below 1, even when the font gives the no-break space no width.
        int t_Width = font.charWidth('\u00a0');
        return t_Width > 0 ? t_Width : 1;
    }

    int getBaseline() {
        return font.getBaselinePosition();
    }

    int getAscent() {
        return font.getBaselinePosition();
    }

    int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }

    int getLineHeight() {
        return font.getHeight();
    }

    int getLineSpacing() {
        return spacing;
    }

    /**
     * The length of the escape at p_Index of a text that ends at p_End, 0 when none starts there.
     * A backslash and a digit switch the text to that palette's colour (BattleTownLogic's "\\2"
     * titles and "\\0" text). '^' and two digits draw an icon, and the text goes on after it
     * (GameLogic.colorize: "^0" and a resource, then its amount).
     */
    static int escapeLength(String p_Text, int p_Index, int p_End) {
        char t_Char = p_Text.charAt(p_Index);
        // A backslash with no digit before p_End is drawn as a plain character.
        if (t_Char == '\\' && p_Index + 1 < p_End && Character.isDigit(p_Text.charAt(p_Index + 1))) return 2;
        // Both digits must lie before p_End, so an icon escape cut by a line end draws as text.
        if (t_Char == '^' && p_Index + 2 < p_End && Character.isDigit(p_Text.charAt(p_Index + 1)) && Character.isDigit(p_Text.charAt(p_Index + 2))) return 3;
        return 0;
    }

    /** The frame of GUI sprite 5 that the icon escape at p_Index draws: 00, 01 and 02 are 27, 26 and 25 (TextRenderer.parseMarkers). */
    static int iconFrame(String p_Text, int p_Index) {
        int t_Icon = Integer.parseInt(p_Text.substring(p_Index + 1, p_Index + 3));
        // For example, "^01" gives frame 26, and "^07" gives frame 7 unchanged.
        return t_Icon <= 2 ? 27 - t_Icon : t_Icon;
    }

    /** The colour of text in palette p_Palette; white when the font has none. */
    int textColor(int p_Palette) {
        return colorOf(p_Palette) < 0 ? 0xFFFFFF : colorOf(p_Palette);
    }

    /** The room an icon takes in a line: its frame and a space after it. */
    int iconWidth(int p_Frame) {
        Sprite t_Icons = MainGameCanvas.sprites[5];
        // Without sprite 5, an icon reserves only the space.
        return (t_Icons != null ? t_Icons.getFrameWidth(p_Frame) : 0) + spaceWidth();
    }

    /** The width of a part of a text as it is drawn: an escape's colour takes no room, its icon its own. */
    int stringWidth(String p_Text, int p_Start, int p_Length) {
        int t_Width = 0;
        int t_End = p_Start + p_Length;
        for (int c = p_Start; c < t_End; c++) {
            int t_Escape = escapeLength(p_Text, c, t_End);
            if (t_Escape == 3) t_Width += iconWidth(iconFrame(p_Text, c)) + gap;
            else if (t_Escape == 0) t_Width += font.charWidth(p_Text.charAt(c)) + gap;
            // This skips the rest of the escape; the loop's own increment steps past its last
            // character.
            c += t_Escape > 0 ? t_Escape - 1 : 0;
        }
        // A gap follows every character, so the last one is taken off: widths 6 and 6 with gap 1
        // give 13. A text of only colour escapes measures 0.
        return t_Width > 0 ? t_Width - gap : 0;
    }

    /** Measures one line; the size is then in getTextWidth and getTextHeight. */
    void measureText(String p_Text) {
        textWidth = stringWidth(p_Text, 0, p_Text.length());
        textHeight = font.getHeight();
    }

    static int getTextWidth() {
        return textWidth;
    }

    static int getTextHeight() {
        return textHeight;
    }

    static void setTextMarker(char p_Marker) {
        textMarker = p_Marker;
    }

    static void setSeparator(char p_Separator) {
        separator = p_Separator;
    }

    static void setBatching(boolean p_Batching) {
        batching = p_Batching;
    }

    /** The size of the area being drawn into. */
    static void setDrawSize(int p_Width, int p_Height) {
        Graphics2.drawWidth = p_Width;
        Graphics2.drawHeight = p_Height;
    }

    short[] layoutText(String p_Text, int p_Width, int p_Height) {
        return layoutText(p_Text, p_Width, p_Height, false);
    }

    /**
     * Breaks a text into lines no wider than p_Width (any width when it is 0 or less): at the
     * line marker and '\n', else after the last word that fits, or after any character when
     * p_AnyChar is set.
     */
    short[] layoutText(String p_Text, int p_Width, int p_Height, boolean p_AnyChar) {
        // There is room for one line per character plus one. The worst case is a text of nothing
        // but line markers, where n of them give n + 1 lines.
        short[] t_Lines = new short[1 + 3 * (p_Text.length() + 1)];
        int t_Start = 0;
        // The <= makes a text ending in a marker, or an empty text, end with an empty line.
        while (t_Start <= p_Text.length()) {
            int t_End = t_Start;
            int t_Break = -1;
            while (t_End < p_Text.length() && p_Text.charAt(t_End) != textMarker && p_Text.charAt(t_End) != '\n') {
                // The t_End > t_Start test keeps at least one character per line, so a character
                // wider than p_Width still moves the layout on.
                if (p_Width > 0 && t_End > t_Start && stringWidth(p_Text, t_Start, t_End + 1 - t_Start) > p_Width) break;
                if (p_AnyChar || p_Text.charAt(t_End) == ' ' || p_Text.charAt(t_End) == separator) t_Break = t_End;
                t_End++;
            }
            int t_Next = t_End + 1;
            if (t_End < p_Text.length() && p_Text.charAt(t_End) != textMarker && p_Text.charAt(t_End) != '\n') {
                // The line is full: it ends at the last break that fits, or where it is.
                t_Next = t_End;
                // A word break drops the space or separator it breaks at from both lines. A break
                // at the line's first character is ignored.
                if (t_Break > t_Start && !p_AnyChar) {
                    t_End = t_Break;
                    t_Next = t_Break + 1;
                }
            }
            // Starts, lengths and widths are stored as shorts, so they wrap past 32767.
            int t_Line = t_Lines[0]++;
            t_Lines[1 + t_Line * 3] = (short) t_Start;
            t_Lines[2 + t_Line * 3] = (short) (t_End - t_Start);
            t_Lines[3 + t_Line * 3] = (short) stringWidth(p_Text, t_Start, t_End - t_Start);
            t_Start = t_Next;
        }
        return t_Lines;
    }

    void drawText(Graphics p_G, String p_Text, int p_X, int p_Y, int p_Anchor) {
        // Width 0 turns wrapping off, and 999 covers all lines.
        drawText(p_G, p_Text, layoutText(p_Text, 0, 0), p_X, p_Y, 0, 999, p_Anchor);
    }

    /**
     * Draws lines p_First .. p_First + p_Count - 1 of a layout, the block placed by the anchor
     * (Graphics' LEFT, HCENTER, RIGHT, TOP, VCENTER, BOTTOM) and each line by the same. The text
     * starts in the colour of the font's palette; a colour escape holds until the next one, on
     * the lines after it too.
     */
    void drawText(Graphics p_G, String p_Text, short[] p_Lines, int p_X, int p_Y, int p_First, int p_Count, int p_Anchor) {
        int t_Last = Math.min(p_Lines[0], p_First + p_Count);
        int t_LineHeight = font.getHeight() + spacing;
        int t_Y = p_Y;
        // Only the drawn lines count: three lines of height 12 under VCENTER start 18 above p_Y.
        if ((p_Anchor & Graphics.VCENTER) != 0) t_Y -= (t_Last - p_First) * t_LineHeight / 2;
        else if ((p_Anchor & Graphics.BOTTOM) != 0) t_Y -= (t_Last - p_First) * t_LineHeight;
        p_G.setFont(font);
        p_G.setColor(textColor(palette));
        for (int i = 0; i < t_Last; i++) {
            int t_Start = p_Lines[1 + i * 3];
            int t_End = t_Start + p_Lines[2 + i * 3];
            int t_X = p_X;
            if ((p_Anchor & Graphics.HCENTER) != 0) t_X -= p_Lines[3 + i * 3] / 2;
            else if ((p_Anchor & Graphics.RIGHT) != 0) t_X -= p_Lines[3 + i * 3];
            for (int c = t_Start; c < t_End; c++) {
                int t_Escape = escapeLength(p_Text, c, t_End);
                if (t_Escape == 2) {
                    // The digit becomes the palette index, so '3' gives palette 3.
                    p_G.setColor(textColor(p_Text.charAt(c + 1) - '0'));
                } else if (t_Escape == 3 && i >= p_First) {
                    int t_Frame = iconFrame(p_Text, c);
                    Sprite t_Icons = MainGameCanvas.sprites[5];
                    // drawFrame sets its own colour, so the text colour is saved here and restored
                    // after it.
                    int t_Color = p_G.getColor();
                    // The icon is centred on the line: a 14-high font and a 10-high icon draw it 2
                    // lower.
                    if (t_Icons != null) t_Icons.drawFrame(p_G, t_Frame, t_X, t_Y + (font.getHeight() - t_Icons.getFrameHeight(t_Frame)) / 2, 0);
                    p_G.setColor(t_Color);
                    t_X += iconWidth(t_Frame) + gap;
                } else if (t_Escape == 0 && i >= p_First) {
                    // Each character is anchored top-left, because the line's anchor was already
                    // applied to t_X above.
                    p_G.drawChar(p_Text.charAt(c), t_X, t_Y, Graphics.TOP | Graphics.LEFT);
                    t_X += font.charWidth(p_Text.charAt(c)) + gap;
                }
                c += t_Escape > 0 ? t_Escape - 1 : 0;
            }
            if (i >= p_First) t_Y += t_LineHeight;
        }
    }
}
