import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: writes the MIDlet's resource files into the folder given as the first argument.
 * They are generated placeholders, not a real book: the text is made of the renderer's own glyph
 * codes and the art is plain outlined boxes and shapes. The byte layouts are the ones that
 * BookReader, AppNavigator, TextRenderer, PageScreen, ReaderCanvas, MiniCanvas and ImageCanvas read.
 */
public final class ResourceGenerator {

    /** Chapter starts, as BookReader.pageOffsets lists them; the last entry ends the text. */
    static final int[] CHAPTERS = {0, 787, 119358, 187077, 259493, 312663, 372088, 441372, 467782, 520532, 556256, 594907, 631176,
        648884, 666899, 682853, 722684, 756472, 790209, 811651, 841279, 868116, 895285, 918414, 946112, 966086, 997387, 1022446, 1053193,
        1075272, 1093914, 1105095, 1113525, 1142785, 1162217, 1178542, 1195235, 1217912, 1235909, 1261031, 1287459, 1304840, 1322722, 1342052,
        1350406, 1360224, 1373362, 1385537, 1398265, 1405276, 1413976, 1422854, 1429849, 1438107, 1446584, 1456090, 1465732, 1478068, 1487911,
        1497530, 1505093, 1509582, 1513704, 1517736, 1523239, 1529287, 1535407, 1542480, 1550017, 1556307, 1561904, 1566901, 1573160, 1577646,
        1584076, 1588654, 1594246, 1599925, 1604550, 1609190, 1613188, 1616050, 1618378, 1622550, 1625377, 1628166, 1629805, 1631864, 1634310,
        1638081, 1640181, 1641936, 1644112, 1645538, 1646368, 1647365, 1649743, 1650472, 1652654, 1653756, 1654959, 1655936, 1656985, 1657456,
        1658345, 1658957, 1659527, 1660259, 1660699, 1661448, 1661996, 1662662, 1663064, 1663685, 1664173};
    /** First chapter of each book file, as BookReader.chapterStarts lists them. */
    static final int[] FILE_STARTS = {0, 2, 4, 6, 9, 13, 18, 23, 28, 35, 41, 49, 59, 75, 95, 114};
    /** Help sections in a.png: offsets and lengths, as BookReader.seekTable lists them. */
    static final int[] SECTIONS = {1539, 1697, 1832, 2316, 2703, 3408, 3764, 5308, 158, 135, 484, 387, 705, 356, 1544, 1341};

    /** Words as the search keypad (MiniCanvas) leaves them when they are typed. */
    static final byte[][] WORDS = {{62, 27}, {38, 62, 88}, {37, 108, 91, 22}, {73, 108, 123, 86}, {64, 120, 113, 88, 50}, {69, 127, 96},
        {80, 98, 117, 111, 31}, {80, 88}, {74, 90, 36, 109, 30}, {37, 31}, {78, 87}, {73, 98, 89, 57}, {53, 28, 14}, {47, 14, 23},
        {75, 116, 24, 116, 100}, {61, 78, 83, 70, 90}, {53, 26, 89, 69, 89}, {78, 88, 72, 120, 85}, {80, 110, 92}, {77, 108, 116, 92, 22},
        {68, 90, 53}, {47, 36, 93, 14, 21}, {41, 15}, {36, 121, 83}, {38, 47}, {36, 90}, {66, 104, 14, 67, 102}, {61, 14, 45}, {14, 51},
        {68, 83, 43, 72, 92}, {66, 91}, {37, 112, 117, 104}, {69, 87}, {35, 108, 26, 104}, {45, 53, 127, 119, 106}, {44, 35, 30}, {65, 97},
        {44, 62, 33, 14}, {81, 24, 110, 34}, {79, 125, 119, 25, 104}, {44, 16}, {14, 36, 107, 100}};

    static final byte SPACE = -32, SEPARATOR = -31, NEW_LINE = -13;
    static final Random random = new Random(1);
    static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        folder.mkdirs();
        byte[] text = book();
        for (int file = 1; file < FILE_STARTS.length; file++) {
            int from = CHAPTERS[FILE_STARTS[file - 1]], to = CHAPTERS[FILE_STARTS[file]];
            byte[] data = new byte[to - from];
            for (int i = 0; i < data.length; i++) data[i] = (byte) (text[from + i] + 0x31);
            write("book" + file + ".chs", data);
        }
        write("a.png", helpAndIndex());
        glyphs();
        write("c.png", png(7, 5, triangle(7, 5, true)));
        // ImageCanvas reads d.png whole into its 4447-byte buffer.
        byte[] splash = new byte[4447];
        byte[] picture = png(100, 60, box(100, 60));
        System.arraycopy(picture, 0, splash, 0, picture.length);
        write("d.png", splash);
        write("Left.png", png(8, 20, triangle(8, 20, false)));
        write("Right.png", png(8, 20, mirror(triangle(8, 20, false), 8)));
        write("circle.png", png(12, 12, circle(12, false)));
        write("selected.png", png(12, 12, circle(12, true)));
        for (int marker = 3; marker <= 5; marker++) write(marker + ".png", png(10, 14, box(10, 14)));
    }

    /** The whole text; chapter verse starts go to f.chs. */
    static byte[] book() throws IOException {
        byte[] text = new byte[CHAPTERS[CHAPTERS.length - 1]];
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        int[] verseCounts = new int[CHAPTERS.length - 1];
        for (int c = 0; c < verseCounts.length; c++) {
            int start = CHAPTERS[c], length = CHAPTERS[c + 1] - start;
            // Chapter 114 has six verses, as AppNavigator.loadVerse expects.
            int verses = c == verseCounts.length - 1 ? 6 : Math.max(1, length / 150);
            verseCounts[c] = verses;
            text[start] = SEPARATOR;
            int pos = start + 1, share = (length - 1) / verses;
            for (int v = 1; v <= verses; v++) {
                int end = v == verses ? start + length : pos + share;
                put3(tables, pos);
                byte[] number = digits(v);
                pos = words(text, pos, end - number.length - 1, 12);
                System.arraycopy(number, 0, text, pos, number.length);
                pos += number.length;
                while (pos < end) text[pos++] = SEPARATOR;
            }
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        index.write(verseCounts.length / 256 ^ 0x80);
        index.write(verseCounts.length % 256 ^ 0x80);
        for (int c = 0; c < verseCounts.length; c++) {
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            byte[] title = digits(c + 1);
            item.write(title.length);
            item.write(title);
            item.write(WORDS[c % WORDS.length]);
            item.write(SPACE);
            item.write(digits(verseCounts[c]));
            index.write(item.size());
            item.writeTo(index);
        }
        // The index ends at 5821; then one pointer a chapter, each the distance from its own place
        // to that chapter's verse table.
        byte[] head = new byte[5821];
        System.arraycopy(index.toByteArray(), 0, head, 0, index.size());
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(head);
        int table = head.length + verseCounts.length * 3;
        for (int c = 0; c < verseCounts.length; c++) {
            put3(f, table - (head.length + c * 3));
            table += verseCounts[c] * 3;
        }
        tables.writeTo(f);
        write("f.chs", f.toByteArray());
        return text;
    }

    /** a.png: a blank picture padded to 1539 bytes, the help sections, then the text length and the default bookmarks. */
    static byte[] helpAndIndex() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png(40, 40, box(40, 40)));
        out.write(new byte[SECTIONS[0] - out.size()]);
        for (int s = 0; s < 8; s++) {
            byte[] section = new byte[SECTIONS[s + 8]];
            section[0] = SEPARATOR;
            int pos = words(section, 1, section.length, 8);
            while (pos < section.length) section[pos++] = SEPARATOR;
            out.write(section);
        }
        out.write(0x80);
        put3(out, CHAPTERS[CHAPTERS.length - 1]);
        int[] marks = {1, 2, 18, 36, 67};
        out.write(marks.length ^ 0x80);
        for (int m = 0; m < marks.length; m++) {
            byte[] name = WORDS[m];
            out.write(name.length ^ 0x80);
            out.write(name);
            put3(out, CHAPTERS[marks[m]] + 1);
        }
        return out.toByteArray();
    }

    /** e.chs with 96 glyphs less their first 19 and last 12 PNG bytes; b.png with their lengths at 117. */
    static void glyphs() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] lengths = new byte[96];
        for (int g = 0; g < 96; g++) {
            int[] pixels;
            int width;
            if (g >= 2 && g <= 10) {
                width = 3;
                pixels = box(3, 3);
            } else if (g == 95) {
                width = 3;
                pixels = new int[3 * 12];
                for (int x = 0; x < 3; x++) pixels[11 * 3 + x] = 0xFF000000;
            } else {
                width = 4 + g * 7 % 5;
                pixels = box(width, 12);
            }
            byte[] png = png(width, pixels.length / width, pixels);
            lengths[g] = (byte) (png.length - 31);
            data.write(png, 19, png.length - 31);
        }
        write("e.chs", data.toByteArray());
        byte[] arrow = png(7, 5, triangle(7, 5, false));
        byte[] b = new byte[117 + 96];
        System.arraycopy(arrow, 0, b, 0, arrow.length);
        System.arraycopy(lengths, 0, b, 117, 96);
        write("b.png", b);
    }

    /** Words, each followed by a space or now and then a new line, from pos while they fit before limit; returns the end. */
    static int words(byte[] out, int pos, int limit, int lineEvery) {
        while (true) {
            byte[] word = word();
            if (pos + word.length + 1 > limit) return pos;
            System.arraycopy(word, 0, out, pos, word.length);
            pos += word.length;
            out[pos++] = random.nextInt(lineEvery) == 0 ? NEW_LINE : SPACE;
        }
    }

    static byte[] word() {
        // Earlier words come more often.
        return WORDS[(int) (WORDS.length * Math.pow(random.nextDouble(), 2))];
    }

    /** Decimal digits, least significant first, each shown as its glyph code digit - 1. */
    static byte[] digits(int value) {
        String s = new StringBuffer(Integer.toString(value)).reverse().toString();
        byte[] d = new byte[s.length()];
        for (int i = 0; i < d.length; i++) d[i] = (byte) (s.charAt(i) - '0' - 1);
        return d;
    }

    /** A 3-byte big-endian number with each byte stored less 128. */
    static void put3(ByteArrayOutputStream out, int value) {
        out.write(value >> 16 ^ 0x80);
        out.write(value >> 8 & 0xFF ^ 0x80);
        out.write(value & 0xFF ^ 0x80);
    }

    static int[] box(int w, int h) {
        int[] p = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) p[y * w + x] = 0xFF000000;
        return p;
    }

    /** A triangle pointing down (or up when flipped) across the width, or left across the height. */
    static int[] triangle(int w, int h, boolean up) {
        int[] p = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean in = w > h ? Math.abs(x - w / 2) <= (up ? y : h - 1 - y) : Math.abs(y - h / 2) * w <= x * h / 2;
                if (in) p[y * w + x] = 0xFF000000;
            }
        return p;
    }

    static int[] mirror(int[] p, int w) {
        int[] m = new int[p.length];
        for (int i = 0; i < p.length; i++) m[i] = p[i / w * w + w - 1 - i % w];
        return m;
    }

    static int[] circle(int d, boolean filled) {
        int[] p = new int[d * d];
        double r = d / 2.0 - 0.5;
        for (int y = 0; y < d; y++)
            for (int x = 0; x < d; x++) {
                double e = Math.hypot(x - r, y - r);
                if (filled ? e <= r - 2.5 : Math.abs(e - r) < 0.7) p[y * d + x] = 0xFF000000;
            }
        return p;
    }

    /** An 8-bit RGBA PNG of the ARGB pixels. */
    static byte[] png(int w, int h, int[] argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                raw.write(c >> 16 & 0xFF);
                raw.write(c >> 8 & 0xFF);
                raw.write(c & 0xFF);
                raw.write(c >>> 24);
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[raw.size() + 64];
        int packed = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 6, 0, 0, 0});
        byte[] idat = new byte[packed];
        System.arraycopy(buffer, 0, idat, 0, packed);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes("US-ASCII");
        crc.update(name);
        crc.update(data);
        for (int shift = 24; shift >= 0; shift -= 8) out.write(data.length >> shift);
        out.write(name);
        out.write(data);
        long c = crc.getValue();
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (c >> shift));
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(data);
        out.close();
    }
}
