import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames, animations and palettes; a sheet that has a char map is also a font.
 * The art is blank: a frame is a rectangle filled with one colour of the current palette, and
 * text is drawn with the phone's own font.
 *
 * Format read by load(buf, off), big-endian, no header:
 *   u16 F; F x { s16 ox, s16 oy, u16 w, u16 h, u8 c }   frames: rectangle offset from the origin,
 *                                                    size, palette colour (0 = draw nothing)
 *   u16 A; A x { u8 N; N x { u16 frame, u8 ticks } }  animations: positions (frame, duration)
 *   u8 P, u8 C; P x C x s32 ARGB                      palettes (P >= 1, C >= 12); colour 1 is
 *                                                    the text colour of a font
 *   u16 K; K x u16 charCode                           char map, glyph j = frame j; K > 0 makes a font
 * Bytes past the end read as 0, so load(null, 0) gives an empty sheet with one palette of 12
 * zero colours. The shared char map assigned to data has the same u16 K tail and also makes a
 * font; the font size is the lcdui size whose height is nearest to frame 0's height.
 */
public final class ItemList {
    // The game's bitmap fonts had a cell with empty room below the letters, and VCENTER and BOTTOM
    // measured from that cell, so a centred text stands half the room above y and a bottom one
    // the whole room: Engine.drawLabel anchors its labels 7-9 px below the box middle, the title
    // prompt sits at y 305 in a 287..308 clip, the soft keys at y 327 on a 320-high screen. TOP
    // is the top of the letters (menus, title bars). The phone font has no such room, so it is
    // added; every font gets the same, as drawLabel uses the same offsets for all of them.
    private static final int ROOM_BELOW = 14;
    public static int lineCount;
    public static int[][] lineBreaks;
    public static int textWidth;
    public static int textHeight;
    private static String wrapped;
    private static int[] bufferSizes;
    private static int pos;

    public byte[] data;
    // Five values per frame: ox, oy, w, h, colour index.
    private int[] frames;
    // Two values per position: frame, ticks.
    private int[][] anims;
    private int[][] palettes;
    private int current;
    private int charCount;
    private int spacing;
    private Font font;

    public static void releaseAll(int which) {
        bufferSizes = null;
    }

    public static void trimCache(int budget) {
    }

    public static void setBufferSizes(int[] sizes) {
        bufferSizes = sizes;
    }

    public static int bufferCount() {
        return bufferSizes == null ? 0 : bufferSizes.length;
    }

    private static int read(byte[] buf, int n) {
        int v = 0;
        for (; n > 0; n--) {
            v = v << 8 | (buf != null && pos < buf.length ? buf[pos++] & 255 : 0);
        }
        return v;
    }

    public final void load(byte[] buf, int off) {
        pos = off;
        this.frames = new int[read(buf, 2) * 5];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = i % 5 < 2 ? (short) read(buf, 2) : read(buf, i % 5 < 4 ? 2 : 1);
        }
        this.anims = new int[read(buf, 2)][];
        for (int a = 0; a < this.anims.length; a++) {
            this.anims[a] = new int[read(buf, 1) * 2];
            for (int i = 0; i < this.anims[a].length; i++) {
                this.anims[a][i] = read(buf, 2 - i % 2);
            }
        }
        int count = read(buf, 1);
        int size = read(buf, 1);
        this.palettes = new int[count > 0 ? count : 1][size > 12 ? size : 12];
        for (int i = 0; i < count * size; i++) {
            this.palettes[i / size][i % size] = read(buf, 4);
        }
        this.charCount = read(buf, 2);
        this.current = 0;
        this.font = null;
    }

    public final void init() {
        // The char map in data only makes this sheet a font: lcdui draws every char, so nothing
        // is parsed.
    }

    // Images are never built, so the cache calls have nothing to do and the sheet stays drawable.
    public final void loadFrames(int pal, int first, int last, int mode) {
    }

    public final void cacheFrames() {
    }

    public final void finishLoading(int mode) {
    }

    public final void release(boolean all) {
    }

    public final void setPalette(int pal) {
        this.current = pal >= 0 && pal < this.palettes.length ? pal : 0;
    }

    public final int paletteIndex() {
        return this.current;
    }

    /** Returns the live colours of palette pal (-1 = current); out of range gives palette 0. */
    public final int[] getPalette(int pal) {
        if (pal == -1) {
            pal = this.current;
        }
        return this.palettes[pal >= 0 && pal < this.palettes.length ? pal : 0];
    }

    /** Installs a copy of colours as palette slot (-1 = current), growing the list as needed. */
    public final void setPalette(int[] colours, int slot, Object unused) {
        if (slot < 0) {
            slot = this.current;
        }
        if (slot >= this.palettes.length) {
            setPaletteCount(slot + 1);
        }
        this.palettes[slot] = new int[colours.length];
        System.arraycopy(colours, 0, this.palettes[slot], 0, colours.length);
    }

    /** Keeps the existing palettes; new slots start as copies of palette 0. */
    public final void setPaletteCount(int n) {
        int[][] old = this.palettes;
        this.palettes = new int[n][];
        for (int i = 0; i < n; i++) {
            if (i < old.length) {
                this.palettes[i] = old[i];
            } else {
                setPalette(old[0], i, null);
            }
        }
    }

    public final void drawFrame(Graphics g, int a, int p, int x, int y) {
        drawLayer(g, getFrameIndex(a, p), x, y, 0, 0, 0);
    }

    /** Draws frame f; a frame out of range or with colour 0 draws nothing. */
    public final void drawLayer(Graphics g, int f, int x, int y, int flags, int u1, int u2) {
        int[] colours = getPalette(-1);
        int c = f >= 0 && f < this.frames.length / 5 ? this.frames[f * 5 + 4] : 0;
        if (c > 0 && c < colours.length) {
            int old = g.getColor();
            g.setColor(colours[c]);
            g.fillRect(x + this.frames[f * 5], y + this.frames[f * 5 + 1], this.frames[f * 5 + 2], this.frames[f * 5 + 3]);
            g.setColor(old);
        }
    }

    public final int positionCount(int a) {
        return a >= 0 && a < this.anims.length ? this.anims[a].length / 2 : 0;
    }

    public final int durationAt(int a, int p) {
        return p >= 0 && p < positionCount(a) ? this.anims[a][p * 2 + 1] : 1;
    }

    public final int getFrameIndex(int a, int p) {
        return p >= 0 && p < positionCount(a) ? this.anims[a][p * 2] : -1;
    }

    public final int getWidth(int f) {
        return f >= 0 && f < this.frames.length / 5 ? this.frames[f * 5 + 2] : 0;
    }

    public final int getHeight(int f) {
        return f >= 0 && f < this.frames.length / 5 ? this.frames[f * 5 + 3] : 0;
    }

    private Font font() {
        if (this.charCount == 0 && this.data == null) {
            return Font.getDefaultFont();
        }
        if (this.font == null) {
            int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
            for (int i = 0; i < sizes.length; i++) {
                Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[i]);
                if (this.font == null || Math.abs(f.getHeight() - getHeight(0)) < Math.abs(this.font.getHeight() - getHeight(0))) {
                    this.font = f;
                }
            }
        }
        return this.font;
    }

    /**
     * Splits s into {start, end} lines no wider than maxWidth: at '\n', else at the last space that
     * fits (the space is dropped), else between two chars.
     */
    private int[][] split(String s, int maxWidth) {
        Font f = font();
        int len = s == null ? 0 : s.length();
        int[][] lines = new int[len][];
        int n = 0;
        for (int start = 0, next; start < len; start = next) {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < len && s.charAt(end) != '\n') {
                w += f.charWidth(s.charAt(end));
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                if (w > maxWidth && end > start) {
                    break;
                }
                end++;
            }
            next = end + 1;
            if (end < len && s.charAt(end) != '\n') {
                if (space > start) {
                    end = space;
                    next = space + 1;
                } else {
                    next = end;
                }
            }
            lines[n++] = new int[] {start, end};
        }
        int[][] result = new int[n][];
        System.arraycopy(lines, 0, result, 0, n);
        return result;
    }

    /**
     * Draws s with MIDP anchor bits; the vertical bits place the whole block of lines. The lines
     * of the last wrapText are reused when s is its text, otherwise s is split only at '\n'.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        int[][] lines = lineBreaks;
        int n = lineCount;
        if (n == 0 || s == null || !s.equals(wrapped)) {
            lines = split(s, Integer.MAX_VALUE);
            n = lines.length;
        }
        int h = lineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (n * h + ROOM_BELOW) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= n * h + ROOM_BELOW;
        }
        anchor = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        int[] colours = getPalette(-1);
        int c = colours.length > 1 ? colours[1] : 0;
        // An unset text colour gives black or white, whichever stands out from the current colour.
        g.setColor(c != 0 ? c : (oldColor >> 8 & 255) > 127 ? 0 : 0xFFFFFF);
        g.setFont(font());
        for (int k = 0; k < n; k++) {
            g.drawSubstring(s, lines[k][0], lines[k][1] - lines[k][0], x, y + k * h, Graphics.TOP | anchor);
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    public final void drawWrapped(Graphics g, String s, int x, int y, int anchor, int maxWidth) {
        wrapText(s, maxWidth);
        drawString(g, s, x, y, anchor);
    }

    /** Sets lineCount and a new lineBreaks for s wrapped to maxWidth, and remembers s. */
    public final void wrapText(String s, int maxWidth) {
        wrapped = s;
        lineBreaks = split(s, maxWidth);
        lineCount = lineBreaks.length;
    }

    /** Returns the width of the widest '\n'-line; also sets textWidth and textHeight. */
    public final int stringWidth(String s) {
        int[][] lines = split(s, Integer.MAX_VALUE);
        textWidth = 0;
        for (int k = 0; k < lines.length; k++) {
            textWidth = Math.max(textWidth, font().substringWidth(s, lines[k][0], lines[k][1] - lines[k][0]));
        }
        textHeight = lines.length * lineHeight();
        return textWidth;
    }

    public final int lineHeight() {
        return font().getHeight() + this.spacing;
    }

    public final int getSpacing() {
        return this.spacing;
    }

    public final void setSpacing(int px) {
        this.spacing = px;
    }
}
