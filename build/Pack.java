/*
 * Builds a MIDlet's binary resources from the text sources in a data directory, or writes a JAD
 * descriptor for a finished jar, depending on the first argument. In data mode, main sets the
 * shared src root. It then builds res.dat, the two fonts, LANG and IMGZ, and copies the tunes and
 * the GetMoreFun folder into the output directory. The fonts must be built before LANG, because
 * font() collects every glyph code into a set that lang() checks each text character against.
 * Every reader goes through lines(), and any malformed input stops the build with the
 * RuntimeException thrown by fail().
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;

// Packs src/data into the MIDlet's resources, or writes the JAD for a built jar.
//   java build/Pack.java data <src/data> <target/classes>
//   java build/Pack.java jad <Minotaur.jar> <Minotaur.jad>
public class Pack {
    static final String[] LANGS = {"en", "de"}; // texts/<lang>.txt, in LANG order
    /**
     * Ids 0..92 go into the short-text block, with a 1- or 2-byte length each. Ids from 93 up go
     * into the long-text block behind an offset table. The short block always has exactly SHORT
     * slots, and empty ones are written as length 0.
     */
    static final int SHORT = 93;                 // ids below are short texts, the rest long texts
    /**
     * Each name is copied from tunes/NAME.mid in the data directory to NAME.mid in the output
     * directory.
     */
    static final String[] TUNES = {"LOGO", "MENU", "ING1", "ING2", "ING3", "MINO", "LOSE", "WINL"};
    /**
     * Root of the data directory. main sets it once before any reader runs, since lines(), copy()
     * and resDat() resolve their paths against it.
     */
    static Path src;

    public static void main(String[] a) throws Exception {
        // Any first argument other than "jad" selects data mode, with a[1] as the data directory
        // and a[2] as the output directory.
        if (a[0].equals("jad")) { jad(a[1], a[2]); return; }
        src = Path.of(a[1]);
        Path out = Path.of(a[2]);
        // Creating GetMoreFun also creates the output directory itself, which every later write
        // needs.
        Files.createDirectories(out.resolve("GetMoreFun"));
        Files.write(out.resolve("res.dat"), resDat());
        // Both font() calls fill this one set, so a text character passes lang()'s check if either
        // font has a glyph for it.
        Set<Integer> glyphs = new HashSet<>();
        for (int i = 0; i < 2; i++) Files.write(out.resolve("FON" + i + ".fnt"), font("fonts/FON" + i + ".txt", glyphs));
        Files.write(out.resolve("LANG"), lang(glyphs));
        Files.write(out.resolve("IMGZ"), imgz());
        for (String t : TUNES) copy("tunes/" + t + ".mid", out.resolve(t + ".mid"));
        try (DirectoryStream<Path> d = Files.newDirectoryStream(src.resolve("GetMoreFun")))
            { for (Path p : d) copy("GetMoreFun/" + p.getFileName(), out.resolve("GetMoreFun/" + p.getFileName())); }
    }

    static void copy(String from, Path to) throws IOException {
        Files.copy(src.resolve(from), to, StandardCopyOption.REPLACE_EXISTING);
    }

    // lines of a text file without comments ('#' to the end) and blank lines
    static List<String> lines(String f, boolean strip) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(f), StandardCharsets.UTF_8)) {
            // With strip off, a '#' inside a line is kept and the line is not trimmed, which is
            // how lang() keeps '#' and the tab separator in its texts. A line whose first
            // character is '#' is still dropped either way.
            if (strip && l.indexOf('#') >= 0) l = l.substring(0, l.indexOf('#'));
            if (!l.isBlank() && !l.startsWith("#")) r.add(strip ? l.trim() : l);
        }
        return r;
    }

    static void fail(String m) { throw new RuntimeException(m); }

    // res.dat: byte count; per entry 4-char name, int size, int offset; then the data in index order
    static byte[] resDat() throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        // Each res.txt line is "NAME path": a four-character name and a file path under src. Any
        // further fields are ignored.
        for (String l : lines("res.txt", true)) {
            String[] f = l.split("\\s+");
            if (f[0].length() != 4) fail("res.txt: bad name " + f[0]);
            names.add(f[0]);
            data.add(Files.readAllBytes(src.resolve(f[1])));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(names.size());
        // Data starts right after the header: 1 count byte plus 12 bytes per entry. With two
        // entries of 100 and 50 bytes, the header is 25 bytes and the offsets come out as 25 and
        // 125.
        int off = 1 + 12 * names.size();
        for (int i = 0; i < names.size(); i++) {
            // writeBytes keeps only the low byte of each char, so a checked name always takes
            // exactly 4 bytes.
            o.writeBytes(names.get(i));
            o.writeInt(data.get(i).length);
            o.writeInt(off);
            off += data.get(i).length;
        }
        for (byte[] d : data) o.write(d);
        return b.toByteArray();
    }

    // fonts/FONn.txt: "code x y w h" per glyph -> byte count, then 5 bytes per glyph
    static byte[] font(String f, Set<Integer> glyphs) throws IOException {
        List<String> ls = lines(f, true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count byte is written first, but the limit is checked only after the loop. A font
        // with more than 255 glyphs therefore still fails before anything is returned.
        b.write(ls.size());
        for (String l : ls) {
            String[] v = l.split("\\s+");
            for (int i = 0; i < 5; i++) {
                int n = Integer.parseInt(v[i]);
                // Every field, the character code included, must fit a byte value from 0 to 254.
                // For example, "65 0 0 6 8" becomes the five bytes 65, 0, 0, 6, 8.
                if (n < 0 || n > 254) fail(f + ": value out of range: " + l);
                b.write(n);
            }
            glyphs.add(Integer.parseInt(v[0]));
        }
        if (ls.size() > 255) fail(f + ": too many glyphs");
        return b.toByteArray();
    }

    // LANG: byte langs, int offset per lang, ushort short count, byte length size, ushort long count + 1;
    // per lang: short texts (length + ISO-8859-1), an int per long text, long texts (ushort length + bytes)
    static byte[] lang(Set<Integer> glyphs) throws IOException {
        List<byte[][]> all = new ArrayList<>();
        int max = SHORT, offSize = 1;
        for (String lg : LANGS) {
            // A 256-slot table per language, indexed by text id. An id missing from a file stays
            // null and is later written as an empty text.
            byte[][] t = new byte[256][];
            for (String l : lines("texts/" + lg + ".txt", false)) {
                // Each line is "id<TAB>text". Everything after the first tab is kept verbatim,
                // except that the two characters backslash and n become a line break.
                int tab = l.indexOf('\t');
                int id = Integer.parseInt(l.substring(0, tab).trim());
                String s = l.substring(tab + 1).replace("\\n", "\n");
                for (char c : s.toCharArray())
                    if (c != '\n' && !glyphs.contains((int) c)) fail(lg + " text " + id + ": no glyph for '" + c + "'");
                t[id] = s.getBytes(StandardCharsets.ISO_8859_1);
                // max tracks the highest id + 1 over all languages and never drops below SHORT, so
                // every language gets the same number of long texts.
                max = Math.max(max, id + 1);
                // One short text longer than 255 bytes, in any language, switches every short-text
                // length in the whole file to 2 bytes.
                if (id < SHORT && t[id].length > 255) offSize = 2;
            }
            all.add(t);
        }
        int nLong = max - SHORT;
        // Header size: 1 language byte, 4 bytes per language offset, 2 for SHORT, 1 for the length
        // size and 2 for the long count. That makes 14 bytes for two languages.
        int head = 4 * LANGS.length + 6;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(body);
        int[] offs = new int[LANGS.length];
        for (int k = 0; k < LANGS.length; k++) {
            byte[][] t = all.get(k);
            // Offsets count from the start of the whole file rather than the body, hence head is
            // added.
            offs[k] = head + o.size();
            for (int i = 0; i < SHORT; i++) {
                byte[] s = t[i] == null ? new byte[0] : t[i];
                if (offSize == 1) o.writeByte(s.length); else o.writeShort(s.length);
                o.write(s);
            }
            // Long-text offsets are relative to the long-text block that follows this table. Each
            // entry takes 2 length bytes plus its text, so texts of 10 and 0 bytes get offsets 0
            // and 12.
            for (int i = 0, p = 0; i < nLong; i++) {
                o.writeInt(p);
                p += 2 + (t[SHORT + i] == null ? 0 : t[SHORT + i].length);
            }
            for (int i = 0; i < nLong; i++) {
                byte[] s = t[SHORT + i] == null ? new byte[0] : t[SHORT + i];
                o.writeShort(s.length);
                o.write(s);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(b);
        h.writeByte(LANGS.length);
        for (int off : offs) h.writeInt(off);
        h.writeShort(SHORT);
        h.writeByte(offSize);
        h.writeShort(nLong + 1);
        h.write(body.toByteArray());
        return b.toByteArray();
    }

    // sprites.txt: "sprite NAME", then "part x y w h originX originY" lines and
    // "seq loop|once ms frame..." lines, a frame being part:dx:dy[+part:dx:dy...]
    static byte[] imgz() throws IOException {
        List<String> names = new ArrayList<>();
        List<ByteArrayOutputStream> bodies = new ArrayList<>();
        // parts stays null until the first sprite line. A non-null parts means a sprite is open
        // and still waiting to be written.
        List<int[]> parts = null;
        List<String[]> seqs = null;
        List<String> ls = new ArrayList<>(lines("sprites.txt", true));
        // A sentinel sprite line flushes the last real sprite through the same path as the others.
        // Its four-character name passes the check, and it is removed again after the loop.
        ls.add("sprite END!");
        for (String l : ls) {
            String[] f = l.split("\\s+");
            if (f[0].equals("sprite")) {
                if (parts != null) bodies.add(sprite(names.get(names.size() - 1), parts, seqs));
                if (f[1].length() != 4) fail("sprites.txt: bad name " + f[1]);
                names.add(f[1]);
                parts = new ArrayList<>();
                seqs = new ArrayList<>();
            } else if (f[0].equals("part")) {
                int[] p = new int[6];
                for (int i = 0; i < 6; i++) p[i] = Integer.parseInt(f[i + 1]);
                parts.add(p);
            } else if (f[0].equals("seq")) seqs.add(f);
            else fail("sprites.txt: " + l);
        }
        names.remove(names.size() - 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(names.size());
        // The header is 1 count byte plus 6 bytes per sprite (name and short offset), and the
        // first sprite's data starts right after it.
        int off = 1 + 6 * names.size();
        for (int i = 0; i < names.size(); i++) {
            o.writeBytes(names.get(i));
            o.writeShort(off);
            off += bodies.get(i).size();
        }
        for (ByteArrayOutputStream s : bodies) s.writeTo(o);
        // The size limit keeps every offset written with writeShort within a positive signed
        // short.
        if (b.size() > 32767) fail("IMGZ is " + b.size() + " bytes, more than 32 KB");
        return b.toByteArray();
    }

    static boolean fits(int v, int lo, int hi) { return v >= lo && v <= hi; }

    static ByteArrayOutputStream sprite(String name, List<int[]> parts, List<String[]> seqs) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        boolean small = true; // version 1: byte fields, else version 2: short fields
        for (int[] p : parts)
            for (int i = 0; i < 6; i++) small &= i < 4 ? fits(p[i], 0, 255) : fits(p[i], -127, 128);
        o.writeByte(small ? 1 : 2);
        o.writeByte(0);
        o.writeByte(parts.size());
        for (int[] p : parts)
            for (int i = 0; i < 6; i++) {
                int v = i < 4 ? p[i] : p[i] + (small ? 127 : 32767);
                if (small) o.writeByte(v); else o.writeShort(v);
            }
        o.writeByte(seqs.size());
        for (String[] f : seqs) {
            // f[0] is "seq", f[1] the mode and f[2] the duration in ms, so frame n starts at f[3 +
            // n].
            int n = f.length - 3, dur = Integer.parseInt(f[2]);
            int[][][] fr = new int[n][][];
            boolean wide = false;
            for (int j = 0; j < n; j++) {
                String[] ps = f[3 + j].split("\\+");
                fr[j] = new int[ps.length][3];
                for (int k = 0; k < ps.length; k++) {
                    String[] v = ps[k].split(":");
                    for (int m = 0; m < 3; m++) fr[j][k][m] = Integer.parseInt(v[m]);
                    if (fr[j][k][0] >= parts.size()) fail(name + ": no part " + fr[j][k][0]);
                    wide |= !fits(fr[j][k][1], -127, 128) || !fits(fr[j][k][2], -127, 128);
                }
                // Every frame is compared with the first, so all frames of a sequence have the
                // same number of parts.
                if (ps.length != fr[0].length) fail(name + ": frames of a sequence need the same part count");
            }
            // This runs after the frame loop, which does nothing when n is 0, so fr[0] is never
            // read for an empty sequence. A duration below the frame count fails, because each
            // frame needs at least 1 ms.
            if (n == 0 || n > 255 || dur < n) fail(name + ": bad sequence " + String.join(" ", f));
            // The warning assumes frames last dur / n + 1 ms and finds the frame the last
            // millisecond falls in. With dur 100 and n 3, 99 / 34 = 2, the last frame. With dur 6
            // and n 4, 5 / 2 = 2, so frame 3 would never show.
            if ((dur - 1) / (dur / n + 1) != n - 1) System.err.println("Pack: warning: " + name + ": last frame of a " + dur + " ms sequence never shows");
            // Bit 0 is set only for "loop", so any other mode word is written as a one-shot
            // sequence. Bit 4 marks 2-byte offsets.
            o.writeByte((f[1].equals("loop") ? 1 : 0) | (wide ? 0x10 : 0));
            o.writeShort(dur);
            o.writeByte(fr[0].length);
            o.writeByte(n);
            for (int[][] frame : fr)
                for (int[] p : frame) {
                    o.writeByte(p[0]);
                    if (wide) { o.writeShort(p[1] + 32767); o.writeShort(p[2] + 32767); }
                    else { o.writeByte(p[1] + 127); o.writeByte(p[2] + 127); }
                }
        }
        return b;
    }

    // the JAD: the manifest's main attributes, the jar's URL and size
    static void jad(String jar, String jad) throws IOException {
        StringBuilder s = new StringBuilder();
        try (JarFile j = new JarFile(jar)) {
            for (Map.Entry<Object, Object> e : j.getManifest().getMainAttributes().entrySet())
                s.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        s.append("MIDlet-Jar-URL: ").append(Path.of(jar).getFileName()).append('\n');
        s.append("MIDlet-Jar-Size: ").append(Files.size(Path.of(jar))).append('\n');
        Files.writeString(Path.of(jad), s.toString(), StandardCharsets.UTF_8);
    }
}
