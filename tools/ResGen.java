import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource files, 14 packs and 2 PNGs, into an output directory:
 *   java tools/ResGen.java tools/res target/classes      (Maven runs it in generate-resources)
 * Strings, tables, training data and tunes come from the text files in tools/res; the sheets are
 * made here by rule. Art is blank: a frame is one plain rectangle, text is drawn by the phone.
 *
 * Pack (Engine.loadResources/loadEntry): u16 LE N = entries + 1, N x u32 LE offsets, the data.
 * Sheet (ItemList.load), big-endian: u16 F, F x (s16 ox, s16 oy, u16 w, u16 h, u8 colour, 0 = none);
 *   u16 A, A x (u8 N, N x (u16 frame, u8 ticks)); u8 P, u8 C, P x C x s32 RGB; u16 K, K x u16 char.
 */
public class ResGen {
    static Path res;
    static Path out;
    // Positions of every animation; racer hits fire at position 4..10, so 12 are needed.
    static final int POSITIONS = 12;

    public static void main(String[] args) throws IOException {
        res = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        Map<String, List<List<List<int[]>>>> tables = readTables();
        byte[][] t0 = strings("T0", 80), t1 = strings("T1", 202), t2 = strings("T2", 63), t3 = strings("T3", 62);
        if (new String(t1[0], StandardCharsets.UTF_8).split("\0", -1)[191].split("\n", -1).length < 20) {
            fail("T1.txt line 192 (string 191, the credits) needs at least 20 lines (19 \\n)");
        }
        byte[][] it = tableBytes(tables);
        int[][] cells = grid(tables, "colorOptions");

        // /it: 0 loading screen, 1 title picture (bottom of the title screen), 2 dataBuffer, 3 packedData
        pack("it", sheet(1, 0, 0, 240, 320, 1, 0x102040).bytes(), sheet(1, 0, 0, 240, 48, 1, 0x304060).bytes(), it[0], it[1]);
        // /d2: 0/1 T1, 2/3 T0, 4 backdrop (2 variants), 5 char map, 6 small, 7 input (keyboard cells),
        // 8 label, 9 credits (medium) fonts, 10 char map, 11 button, 12 label-layer fonts, 13 menu frames,
        // 14 icons (0..9 portraits, 11..21 flags, 22..29 keypad, 32/33 arrows)
        byte[] map = charMap();
        Sheet border = sheet(26, 0, 0, 16, 16, 1, 0x98A5A5);
        border.pals[0][2] = 0x0C1830;
        border.frame(0, 0, 0, 240, 20, 2); // title bar, drawn at the top
        border.frame(1, 0, -20, 240, 20, 2); // soft-key bar, drawn at y 320
        border.frame(2, 0, 0, 10, 20, 0); // row ends (their height is the row height), panel:
        border.frame(3, 0, 0, 10, 20, 0); // transparent, the code draws its own boxes
        border.frame(11, 0, 0, 240, 20, 0);
        Sheet icons = sheet(34, 0, 0, 16, 16, 1, 0xC0C0C0);
        for (int f = 0; f < 10; f++) {
            icons.frame(f, 0, 0, 32, 32, 1); // portraits
        }
        // Arrows, centred on their origin's row: 32 (left) right of its origin, 33 (right) left of
        // it, as Engine draws 33 at a row's right end (x 240 in setMenu rows, 234 on the picker).
        icons.frame(32, 0, -4, 6, 9, 1);
        icons.frame(33, -6, -4, 6, 9, 1);
        pack("d2", t1[0], t1[1], t0[0], t0[1], sheet(1, 0, 0, 240, 320, 1, 0x102040, 0x183050).bytes(), map,
            font(8, 12), font(15, 10), font(8, 12), font(10, 15), map, font(8, 12), font(8, 12),
            border.bytes(), icons.bytes());
        // /d3: the court: 0..2 one surface each (palette = surface), 3..8 lines and overlays, 9 thumbnail
        Sheet court = sheet(10, 0, 0, 355, 329, 0, 0x3A6EA5, 0xC8643C, 0x4C9A3A);
        court.frame(0, 0, 0, 355, 329, 1);
        court.frame(1, 0, 0, 355, 329, 1);
        court.frame(2, 0, 0, 355, 329, 1);
        court.frame(9, 0, 0, 125, 65, 1); // thumbnail
        pack("d3", court.bytes());
        // /st: 0..4 tournament icons, 3 variants
        byte[] trophy = sheet(1, 0, 0, 32, 32, 1, 0xE8C020, 0xC0C0C0, 0xC08040).bytes();
        pack("st", trophy, trophy, trophy, trophy, trophy);

        // /s0: 0 players in team colour (palette colour 10), 1 HUD, 2 title (anim 0 has 24 positions),
        // 3 scenery, 4 ball, trails, markers (51/52 overlays), 5 score box (palette = surface)
        Sheet title = sheet(2, 0, 0, 16, 16, 1, 0xF0F0F0);
        title.anim(0, 0, 24);
        Sheet arrows = sheet(53, -3, -3, 6, 6, 1, 0xE0F040);
        arrows.frame(51, 0, 0, 16, 16, 0); // overlays: transparent
        arrows.frame(52, 0, 0, 16, 16, 0);
        Sheet wheel = sheet(4, 0, 0, 54, 54, 1, 0x3A6EA5, 0xC8643C, 0x4C9A3A);
        wheel.frame(3, -3, -3, 6, 6, 1);
        pack("s0", sheet(11, -6, -12, 12, 12, 10, 0xFFFFFF).bytes(), sheet(12, 0, 0, 16, 16, 1, 0x3A6EA5, 0xC8643C, 0x4C9A3A).bytes(),
            title.bytes(), sheet(1, 0, 0, 64, 32, 1, 0x3A6EA5, 0xC8643C, 0x4C9A3A).bytes(), arrows.bytes(), wheel.bytes());

        // /s1 0..5: one palette per colorOptions choice of colour category c, shades of that colour.
        int[] lens = {4, 4, 2, 1, 4, 3};
        byte[][] s1 = new byte[9][];
        for (int c = 0; c < 6; c++) {
            Sheet s = new Sheet();
            s.pals = new int[cells[c].length][12];
            for (int k = 0; k < cells[c].length; k++) {
                for (int j = 0; j < 12; j++) {
                    s.pals[k][j] = shade(cells[c][k], j);
                }
            }
            s1[c] = s.bytes();
        }
        // /s1 6: the character palette bank, palette k = character k (10 = created player).
        Sheet bank = new Sheet();
        bank.pals = new int[11][];
        for (int k = 0; k < 11; k++) {
            bank.pals[k] = racerPalette(cells, k, lens);
        }
        s1[6] = bank.bytes();
        // /s1 7, /s2, /s3, /s4: racer sheets 0 and 1 (25 anims); /s5, /s7: racer sheet 2 (18); /s1 8: overlay
        int[] racer = racerPalette(cells, 0, lens);
        s1[7] = racer(25, racer);
        Sheet overlay = sheet(2, -4, -24, 8, 8, 9, 0);
        // The rival's walk-on (anim 1) starts the player's once, as it passes position 125 (RaceGame.updateFrame).
        overlay.anim(1, 1, 130);
        overlay.pals = new int[][] {racer, racer, racer, racer};
        s1[8] = overlay.bytes();
        pack("s1", s1);
        pack("s2", racer(25, racer));
        pack("s3", racer(25, racer));
        pack("s4", racer(25, racer));
        pack("s5", racer(18, racer));
        pack("s7", racer(18, racer));

        // /s6: 0 training HUD, 1/2 T3, 3..22 training data; /d1: 0 strip below the court, 1/2 T2; /m0: tunes
        List<byte[]> s6 = new ArrayList<>(List.of(sheet(30, -8, -8, 16, 16, 1, 0xF0F0F0).bytes(), t3[0], t3[1]));
        s6.addAll(training());
        pack("s6", s6.toArray(new byte[0][]));
        pack("d1", sheet(1, 0, 0, 355, 40, 1, 0x404040).bytes(), t2[0], t2[1]);
        pack("m0", sounds());
        splash("net.png");
        splash("kz.png");
    }

    static void fail(String message) {
        System.err.println("ResGen: " + message);
        System.exit(1);
    }

    static List<String> lines(String name) throws IOException {
        Path p = res.resolve(name);
        if (!Files.exists(p)) {
            fail(p + " is missing");
        }
        return Files.readAllLines(p, StandardCharsets.UTF_8);
    }

    // Data lines: comments and blanks removed.
    static List<String> dataLines(String name) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : lines(name)) {
            s = s.replaceAll("#.*", "").trim();
            if (!s.isEmpty()) {
                l.add(s);
            }
        }
        return l;
    }

    static int value(String token) {
        if (token.length() == 3 && token.charAt(0) == '\'') {
            return token.charAt(1);
        }
        return token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
    }

    static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            o.write(v >> 8 * i);
        }
    }

    static void pack(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.length + 1, 2);
        int offset = 0;
        le(o, offset, 4);
        for (byte[] e : entries) {
            if (e.length == 0) {
                fail("/" + name + " has an empty entry");
            }
            le(o, offset += e.length, 4);
        }
        for (byte[] e : entries) {
            o.write(e);
        }
        Files.write(out.resolve(name), o.toByteArray());
    }

    /** String table (Engine.loadStrings): {NUL-ended UTF-8 strings, u16 LE count + u16 LE end offsets}. */
    static byte[][] strings(String name, int min) throws IOException {
        List<String> l = lines(name + ".txt");
        if (l.size() < min) {
            fail(name + ".txt has " + l.size() + " lines; the game reads at least " + min);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream(), ends = new ByteArrayOutputStream();
        le(ends, l.size(), 2);
        for (String s : l) {
            text.write(s.replace("\uFEFF", "").replace("\\n", "\n").replace("\0", "").getBytes(StandardCharsets.UTF_8));
            text.write(0);
            le(ends, text.size(), 2);
        }
        if (text.size() > 65535) {
            fail(name + ".txt is over 65535 bytes");
        }
        return new byte[][] {text.toByteArray(), ends.toByteArray()};
    }

    // ---- data tables: /it entry 2 (values) and entry 3 (8-byte entries at fixed positions) ----

    /** Table name -> cubes -> slices -> rows; the position and kind are kept as the first row. */
    static Map<String, List<List<List<int[]>>>> readTables() throws IOException {
        Map<String, List<List<List<int[]>>>> tables = new LinkedHashMap<>();
        List<List<List<int[]>>> t = null;
        for (String s : dataLines("tables.txt")) {
            String[] w = s.split("\\s+");
            if (w[0].equals("@")) {
                t = new ArrayList<>();
                t.add(List.of(List.of(new int[] {value(w[1]), List.of("row", "grid", "cube", "hyper").indexOf(w[2])})));
                t.add(new ArrayList<>(List.of(new ArrayList<>())));
                tables.put(w[3], t);
            } else if (w[0].equals("==")) {
                t.add(new ArrayList<>(List.of(new ArrayList<>())));
            } else if (w[0].equals("--")) {
                t.get(t.size() - 1).add(new ArrayList<>());
            } else {
                int[] row = new int[w.length];
                for (int i = 0; i < w.length; i++) {
                    row[i] = value(w[i]);
                }
                List<List<int[]>> cube = t.get(t.size() - 1);
                cube.get(cube.size() - 1).add(row);
            }
        }
        return tables;
    }

    static int[][] grid(Map<String, List<List<List<int[]>>>> tables, String name) {
        return tables.get(name).get(1).get(0).toArray(new int[0][]);
    }

    /** Entry k of a table at E+8k: tag, key (row, slice, cube, table), count, s16 LE start in values. */
    static byte[][] tableBytes(Map<String, List<List<List<int[]>>>> tables) {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        byte[] packed = new byte[65536];
        int end = 0, id = 0;
        for (Map.Entry<String, List<List<List<int[]>>>> e : tables.entrySet()) {
            List<List<List<int[]>>> t = e.getValue();
            int pos = t.get(0).get(0).get(0)[0], kind = t.get(0).get(0).get(0)[1], n = 0;
            if (kind < 0 || pos - 3 < end || kind < 3 && t.size() > 2 || kind < 2 && t.get(1).size() > 1
                    || kind < 1 && t.get(1).get(0).size() > 1) {
                fail("table " + e.getKey() + ": unknown kind, overlaps the table before, or has too many rows");
            }
            packed[pos - 3] = 2; // element width: int
            for (int c = 1; c < t.size(); c++) {
                for (int sl = 0; sl < t.get(c).size(); sl++) {
                    for (int r = 0; r < t.get(c).get(sl).size(); r++) {
                        int[] row = t.get(c).get(sl).get(r);
                        int at = pos + 8 * n++;
                        if (row.length > 127 || values.size() > 32767 - 4 * row.length) {
                            fail("table " + e.getKey() + " is too long");
                        }
                        byte[] entry = {(byte) (3 + id), (byte) r, (byte) sl, (byte) (c - 1), (byte) id,
                            (byte) row.length, (byte) values.size(), (byte) (values.size() >> 8)};
                        System.arraycopy(entry, 0, packed, at, 8);
                        for (int v : row) {
                            le(values, v, 4);
                        }
                    }
                }
            }
            end = pos + 8 * n;
            id++;
        }
        // The readers walk until an entry's tag differs; a spare 0 byte ends a walk past the last table.
        byte[] p = new byte[end + 1];
        System.arraycopy(packed, 0, p, 0, end);
        return new byte[][] {values.toByteArray(), p};
    }

    // ---- /s6 training data ----

    /** Entries 3..12 (per mode: records, start offsets in shorts) and 13..22 (intro count, offset 0). */
    static List<byte[]> training() throws IOException {
        Map<String, List<Integer>> records = new LinkedHashMap<>();
        List<Integer> r = null;
        for (String s : dataLines("training.txt")) {
            if (s.startsWith("[")) {
                records.put(s, r = new ArrayList<>());
            } else {
                for (String w : s.split("\\s+")) {
                    r.add(value(w));
                }
            }
        }
        List<byte[]> data = new ArrayList<>(), intro = new ArrayList<>();
        for (int m = 0; m < 5; m++) {
            ByteArrayOutputStream d = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
            for (int level = 0; level < 5; level++) {
                List<Integer> rec = records.get("[mode " + m + " level " + level + "]");
                if (rec == null) {
                    fail("training.txt has no [mode " + m + " level " + level + "]");
                }
                le(index, d.size() / 2, 2);
                for (int v : rec) {
                    le(d, v, 2);
                }
            }
            List<Integer> count = records.get("[mode " + m + " intro]");
            if (count == null || count.size() != 1) {
                fail("training.txt needs [mode " + m + " intro] with one number");
            }
            data.add(d.toByteArray());
            data.add(index.toByteArray());
            intro.add(new byte[] {(byte) (int) count.get(0), 0});
            intro.add(new byte[] {0, 0});
        }
        data.addAll(intro);
        return data;
    }

    // ---- sheets ----

    static class Sheet {
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        int[][] pals;
        int chars;

        void frame(int f, int ox, int oy, int w, int h, int colour) {
            frames.set(f, new int[] {ox, oy, w, h, colour});
        }

        /** Animation a shows frame f for n positions of one tick each. */
        void anim(int a, int f, int n) {
            int[] positions = new int[2 * n];
            for (int i = 0; i < n; i++) {
                positions[2 * i] = f;
                positions[2 * i + 1] = 1;
            }
            anims.set(a, positions);
        }

        byte[] bytes() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            try {
                d.writeShort(frames.size());
                for (int[] f : frames) {
                    d.writeShort(f[0]);
                    d.writeShort(f[1]);
                    d.writeShort(f[2]);
                    d.writeShort(f[3]);
                    d.writeByte(f[4]);
                }
                d.writeShort(anims.size());
                for (int[] a : anims) {
                    d.writeByte(a.length / 2);
                    for (int i = 0; i < a.length; i += 2) {
                        d.writeShort(a[i]);
                        d.writeByte(a[i + 1]);
                    }
                }
                d.writeByte(pals.length);
                d.writeByte(pals[0].length);
                for (int[] p : pals) {
                    for (int c : p) {
                        d.writeInt(c);
                    }
                }
                d.writeShort(chars);
                for (int c = 0; c < chars; c++) {
                    d.writeShort(32 + c);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return b.toByteArray();
        }
    }

    /** n frames of w x h at (ox, oy) in colour index c; animation k = frame k; one palette per rgb (its colour 1). */
    static Sheet sheet(int n, int ox, int oy, int w, int h, int c, int... rgb) {
        Sheet s = new Sheet();
        for (int k = 0; k < n; k++) {
            s.frames.add(null);
            s.anims.add(null);
            s.frame(k, ox, oy, w, h, c);
            s.anim(k, k, POSITIONS);
        }
        s.pals = new int[rgb.length][12];
        for (int p = 0; p < rgb.length; p++) {
            for (int j = 1; j < 12; j++) {
                s.pals[p][j] = j == 1 ? rgb[p] : 0x101010 * (j + 3);
            }
            s.pals[p][10] = 0xFFFFFF; // the team colour slot of the button sheet
        }
        return s;
    }


    /** Font: glyph frames w x h (frame 0's height picks the lcdui size) for chars 32..126, text white, highlight yellow. */
    static byte[] font(int w, int h) {
        Sheet s = sheet(95, 0, 0, w, h, 0, new int[] {0xFFFFFF, 0xFFD200});
        s.anims.clear();
        s.chars = 95;
        return s.bytes();
    }

    /** The shared char map of /d2 entries 5 and 10: u16 K, K x u16, chars 32..126. */
    static byte[] charMap() {
        byte[] b = new byte[2 + 2 * 95];
        b[1] = 95;
        for (int c = 0; c < 95; c++) {
            b[3 + 2 * c] = (byte) (32 + c);
        }
        return b;
    }

    /** Racer sheet: n figures 20 x 40 standing on their origin, in colour 9 (category 2); 4 palette slots. */
    static byte[] racer(int n, int[] palette) {
        Sheet s = sheet(n, -10, -40, 20, 40, 9, 0);
        s.pals = new int[][] {palette, palette, palette, palette};
        return s.bytes();
    }

    /** 32 colours as Engine.loadPalette builds them, with choice (k + c) % count of each category c. */
    static int[] racerPalette(int[][] cells, int k, int[] lens) {
        int[] p = new int[32];
        int[] at = {1, 5, 9, 12, 13, 20};
        p[0] = 0xFF00FF;
        p[17] = -11260903;
        p[18] = -4478437;
        p[19] = -983296;
        p[11] = 0xFFFFFF;
        for (int c = 0; c < 6; c++) {
            for (int j = 0; j < lens[c]; j++) {
                p[at[c] + j] = shade(cells[c][(k + c) % cells[c].length], j);
            }
        }
        return p;
    }

    static int shade(int rgb, int j) {
        Color c = new Color(rgb);
        int f = 100 - 8 * j;
        return new Color(c.getRed() * f / 100, c.getGreen() * f / 100, c.getBlue() * f / 100).getRGB() & 0xFFFFFF;
    }

    // ---- sounds and splash images ----

    /** One format-0 Standard MIDI File per line of sounds.txt: quarter notes at 120 bpm, 0 = rest. */
    static byte[][] sounds() throws IOException {
        List<String> l = dataLines("sounds.txt");
        byte[][] files = new byte[l.size()][];
        for (int i = 0; i < files.length; i++) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            int wait = 0;
            for (String w : l.get(i).split("\\s+")) {
                int note = value(w);
                if (note == 0) {
                    wait += 96;
                    continue;
                }
                // delta time (two-byte variable length), note on; 96 ticks later note off
                track.write(new byte[] {(byte) (0x80 | wait >> 7), (byte) (wait & 127), (byte) 0x90, (byte) note, 80});
                track.write(new byte[] {96, (byte) 0x80, (byte) note, 0});
                wait = 0;
            }
            track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write("MThd".getBytes(StandardCharsets.US_ASCII));
            f.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
            f.write("MTrk".getBytes(StandardCharsets.US_ASCII));
            int n = track.size();
            f.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
            f.write(track.toByteArray());
            files[i] = f.toByteArray();
        }
        if (files.length != 6) {
            fail("sounds.txt needs 6 lines, one per /m0 entry");
        }
        return files;
    }

    /** A blank logo: a light grey 120 x 60 box with a darker border. */
    static void splash(String name) throws IOException {
        BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xDDDDDD));
        g.fillRect(0, 0, 120, 60);
        g.setColor(new Color(0x999999));
        g.drawRect(0, 0, 119, 59);
        g.dispose();
        ImageIO.write(image, "png", out.resolve(name).toFile());
    }
}
