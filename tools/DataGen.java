/*
 * Builds the game's binary data files from text sources: a string table, .gli fonts, PNG images
 * and tileset pieces, animation sheets, sounds, tile maps, and level records with scene paths.
 * main runs the steps in a fixed order because sheets reads the glyph sizes that fonts stores in
 * the shared glyphs map. The source and output directories are static fields that main sets first.
 * Every source is read through lines and every number through num, so all the text files share one
 * syntax for decimal, hex and tile-centre values.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/** Writes the game's data files into args[1] from the readable sources in args[0]: java tools/DataGen.java data out */
public class DataGen {
  /**
   * Set once by main before any step runs; write resolves names against out.
   */
  static Path src, out;
  static Map<String, int[][]> glyphs = new HashMap<>(); // font file -> per glyph {w, h}

  public static void main(String[] a) throws Exception {
    src = Paths.get(a[0]);
    out = Paths.get(a[1]);
    // Creates the output directory and any missing parents.
    Files.createDirectories(out);
    strings();
    fonts();
    images();
    sheets();
    sound();
    maps();
    levels();
  }

  /** Source lines without blank lines and "//" comments (cut=true: also a trailing comment). */
  static List<String> lines(String f, boolean cut) throws IOException {
    List<String> r = new ArrayList<>();
    for (String l : Files.readAllLines(src.resolve(f))) {
      // With cut, everything from the first "//" is dropped, even inside text, and the kept line
      // is trimmed.
      if (cut && l.contains("//")) l = l.substring(0, l.indexOf("//"));
      // Without cut, a line keeps its spacing and is skipped only if "//" starts at its first
      // column, so an indented "//" line is kept.
      if (!l.isBlank() && !l.startsWith("//")) r.add(cut ? l.trim() : l);
    }
    return r;
  }

  /**
   * Trims first so leading spaces give no empty first token.
   */
  static String[] tok(String l) { return l.trim().split("\\s+"); }

  /** A number: decimal, 0x hex, or "12t" = the centre of tile 12 in pixels. */
  static int num(String s) {
    // e.g. "12t" gives 12 * 16 + 8 = 200.
    if (s.endsWith("t")) return Integer.parseInt(s.substring(0, s.length() - 1)) * 16 + 8;
    // Hex is parsed as a long and then cut to int, so 0xff000000 yields a negative int instead of
    // an overflow error.
    return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
  }

  /**
   * Names carry a leading '/', which is dropped to resolve them inside out.
   */
  static void write(String name, byte[] b) throws IOException { Files.write(out.resolve(name.substring(1)), b); }

  /** The container of pf/sound/scene: u16 count, u16 end offsets, then the chunks. */
  static byte[] container(List<byte[]> parts, byte[] tail) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(parts.size());
    int end = 0;
    // Each offset is the running end of its chunk, e.g. chunks of 10 and 6 bytes write 10 and 16;
    // chunk i starts where chunk i-1 ends, and the first starts at 0.
    for (byte[] p : parts) d.writeShort(end += p.length);
    // The ends only grow, so checking the last one covers all of them; past 65535 the u16 offsets
    // would have wrapped.
    if (end > 65535) throw new IOException("container over 64 KB");
    for (byte[] p : parts) d.write(p);
    // The tail follows the chunks and is not counted in the offsets.
    d.write(tail);
    return b.toByteArray();
  }

  static void strings() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    List<String> ls = lines("strings.txt", false);
    // A u16 count, then each string through writeUTF, which writes a u16 length and then the
    // bytes.
    d.writeShort(ls.size());
    for (int i = 0; i < ls.size(); i++) {
      String l = ls.get(i), s = l.substring(l.indexOf(' ') + 1);
      // Each line must begin with its own index, counting from 0, so a missing or extra line is
      // reported.
      if (Integer.parseInt(l.substring(0, l.indexOf(' '))) != i) throw new IOException("strings.txt: line " + i + " is " + l);
      // Only printable ASCII from 32 to 126 is allowed.
      for (char c : s.toCharArray()) if (c < 32 || c > 126) throw new IOException("strings.txt: non-ASCII in " + l);
      // From index 130 on, a lone "-" is written as an empty string.
      d.writeUTF(i >= 130 && s.equals("-") ? "" : s);
    }
    write("/string.bin", b.toByteArray());
  }

  /** IndexedSprite (.gli) fonts: 1-bit RLE glyphs, palettes of {transparent, ink}. */
  static void fonts() throws IOException {
    Map<Character, String[]> shapes = new HashMap<>();
    List<String[]> fonts = new ArrayList<>();
    List<String[]> pals = new ArrayList<>();
    // "font" and "pal" lines are paired by their order, "default" is the fallback shape, and any
    // other line holds a glyph's rows keyed by its first character.
    for (String l : lines("font.txt", false)) {
      String[] t = tok(l);
      if (t[0].equals("font")) fonts.add(t);
      else if (t[0].equals("pal")) pals.add(t);
      else if (t[0].equals("default")) shapes.put('\0', Arrays.copyOfRange(t, 1, t.length));
      else shapes.put(l.charAt(0), Arrays.copyOfRange(t, 1, t.length));
    }
    for (int f = 0; f < fonts.size(); f++) {
      String[] t = fonts.get(f);
      // t[2] is the glyph count.
      int n = num(t[2]);
      ByteArrayOutputStream pix = new ByteArrayOutputStream();
      int[][] gl = new int[n][];
      int[] offs = new int[n];
      for (int g = 0; g < n; g++) {
        // Characters come from t[4] when given; otherwise they run up from t[3]'s first character,
        // e.g. 'A' with a count of 3 gives A, B, C.
        char c = t.length > 4 ? t[4].charAt(g) : (char) (t[3].charAt(0) + g);
        // Falls back to the upper-case shape, then to the default one.
        String[] rows = shapes.getOrDefault(c, shapes.getOrDefault(Character.toUpperCase(c), shapes.get('\0')));
        String bits = String.join("", rows);
        // Width is taken from the first row, height from the row count.
        gl[g] = new int[] {rows[0].length(), rows.length};
        offs[g] = pix.size();
        for (int i = 0; i < bits.length(); ) { // runs of up to 128 equal pixels: (run-1)<<1 | index
          int j = i;
          while (j < bits.length() && j - i < 128 && bits.charAt(j) == bits.charAt(i)) j++;
          // e.g. five '1' pixels write (5 - 1) << 1 | 1 = 9; the cap of 128 keeps (run - 1) << 1
          // within one byte, at most 254.
          pix.write((j - i - 1) << 1 | (bits.charAt(i) - '0'));
          i = j;
        }
      }
      glyphs.put(t[1], gl);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      String[] p = pals.get(f);
      // Besides constant fields, the header holds the pixel data size and the palette's colour
      // count, the pal tokens after the first.
      d.writeInt(0);
      d.write(1);
      d.writeInt(pix.size());
      d.write(p.length - 1);
      d.write(2);
      // Each palette entry is a 0 short followed by the hex colour, of which writeShort keeps the
      // low 16 bits.
      for (int i = 1; i < p.length; i++) { d.writeShort(0); d.writeShort(Integer.parseInt(p[i], 16)); }
      d.write(pix.toByteArray());
      d.writeShort(n);
      // Per glyph: width, height, then the bytes 0 and 1.
      for (int[] g : gl) { d.write(g[0]); d.write(g[1]); d.write(0); d.write(1); }
      // Offsets into the pixel data where each glyph's runs begin.
      for (int o : offs) d.writeInt(o);
      write(t[1], b.toByteArray());
    }
  }

  /**
   * "-" gives 0; six hex digits get alpha ff, e.g. "ff0000" is 0xffff0000, while eight are taken
   * as ARGB.
   */
  static int colour(String s) { return s.equals("-") ? 0 : (int) Long.parseLong(s.length() == 6 ? "ff" + s : s, 16); }

  /**
   * A PNG chunk: its length, type and data, then a CRC-32 over the type and data, as PNG requires.
   */
  static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes());
    crc.update(data);
    d.writeInt(data.length);
    d.writeBytes(type);
    d.write(data);
    d.writeInt((int) crc.getValue());
  }

  /** An indexed PNG split into {signature+IHDR, PLTE(+tRNS), IDAT+IEND}. */
  static byte[][] png(int w, int h, byte[] idx, int[] pal) throws IOException {
    ByteArrayOutputStream[] p = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    DataOutputStream d = new DataOutputStream(p[0]);
    d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
    // Width and height are written as 32-bit big-endian with zero top bytes, with bit depth 8 and
    // colour type 3 (indexed).
    chunk(d, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
    byte[] plte = new byte[pal.length * 3], trns = new byte[pal.length];
    boolean alpha = false;
    for (int i = 0; i < pal.length; i++) {
      // The RGB bytes come from bits 16-23, 8-15 and 0-7 of each ARGB colour.
      for (int k = 0; k < 3; k++) plte[i * 3 + k] = (byte) (pal[i] >> (16 - 8 * k));
      trns[i] = (byte) (pal[i] >>> 24);
      // tRNS is added only when some colour is not fully opaque.
      alpha |= pal[i] >>> 24 != 255;
    }
    chunk(new DataOutputStream(p[1]), "PLTE", plte);
    // PLTE and tRNS share one part, so a palette variant swaps both.
    if (alpha) chunk(new DataOutputStream(p[1]), "tRNS", trns);
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    // Each scanline starts with filter byte 0, none, before its w index bytes.
    for (int y = 0; y < h; y++) { raw.write(0); raw.write(idx, y * w, w); }
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    DeflaterOutputStream zo = new DeflaterOutputStream(z, new Deflater(9));
    zo.write(raw.toByteArray());
    zo.close();
    chunk(new DataOutputStream(p[2]), "IDAT", z.toByteArray());
    chunk(new DataOutputStream(p[2]), "IEND", new byte[0]);
    return new byte[][] {p[0].toByteArray(), p[1].toByteArray(), p[2].toByteArray()};
  }

  /**
   * images.txt: "image name w h bg [x y w h colour]..." flat-colour placeholders; "piece c0 c1 .. [/ c0 c1 ..]..."
   * a 16x16-tile tileset for picn.bin (tile i flat colour ci with a darker edge), one palette variant per "/".
   */
  static void images() throws IOException {
    List<byte[]> pieces = new ArrayList<>();
    for (String l : lines("images.txt", true)) {
      String[] t = tok(l);
      if (t[0].equals("image")) {
        int w = num(t[2]), h = num(t[3]);
        List<Integer> pal = new ArrayList<>(List.of(colour(t[4])));
        byte[] idx = new byte[w * h];
        // Index 0 is the background; each new rectangle colour gets the next index, repeats reuse
        // theirs, and later rectangles overwrite earlier ones, e.g. "image /t 4 2 000000 1 0 2 1
        // ff0000" colours (1,0) and (2,0) with index 1.
        for (int i = 5; i + 4 < t.length; i += 5) {
          int c = colour(t[i + 4]);
          if (!pal.contains(c)) pal.add(c);
          for (int y = num(t[i + 1]); y < num(t[i + 1]) + num(t[i + 3]); y++)
            for (int x = num(t[i]); x < num(t[i]) + num(t[i + 2]); x++) idx[y * w + x] = (byte) pal.indexOf(c);
        }
        byte[][] p = png(w, h, idx, pal.stream().mapToInt(Integer::intValue).toArray());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] q : p) b.write(q);
        write(t[1], b.toByteArray());
      } else {
        // Drops the six characters of "piece " and splits the variants at '/'.
        String[] v = l.substring(6).split("/");
        // The first variant's colour count sets the number of 16 px tiles laid side by side.
        int n = tok(v[0]).length, w = n * 16;
        byte[] idx = new byte[w * 16];
        for (int y = 0; y < 16; y++)
          for (int x = 0; x < w; x++) idx[y * w + x] = (byte) (x / 16 * 2 + (x % 16 == 15 || y == 15 ? 1 : 0));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[][] p = null;
        for (String vs : v) {
          int[] pal = new int[n * 2];
          String[] c = tok(vs);
          // The edge is the body colour with each channel halved and made opaque, e.g. ff8040
          // gives 7f4020.
          for (int i = 0; i < n; i++) pal[i * 2 + 1] = 0xff000000 | ((pal[i * 2] = colour(c[i])) >> 1 & 0x7f7f7f);
          // The pixel indices are the same for every variant, so only each variant's palette part
          // is kept, and the last PNG supplies the head and tail.
          p = png(w, 16, idx, pal);
          b.write(p[1]);
        }
        ByteArrayOutputStream q = new ByteArrayOutputStream(); // s16 LE head, tail, variant sizes; head; tail; 2 bytes; variants
        // Each size is written as two bytes, low first; write keeps only the low byte of its
        // argument.
        for (int s : new int[] {p[0].length, p[2].length, p[1].length}) { q.write(s); q.write(s >> 8); }
        q.write(p[0], 0, p[0].length);
        q.write(p[2], 0, p[2].length);
        // The variant count as one byte, then a 0 byte.
        q.write(v.length);
        q.write(0);
        q.write(b.toByteArray());
        pieces.add(q.toByteArray());
      }
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream(); // picn.bin: u32 LE count, u32 LE offsets, pieces
    int o = 0;
    // Starts with count + 1 and 0, the first piece's start; each piece's end follows, so n pieces
    // give n + 1 offsets.
    List<Integer> offs = new ArrayList<>(List.of(pieces.size() + 1, 0));
    for (byte[] p : pieces) offs.add(o += p.length);
    // Each value as 4 bytes, low first.
    for (int v : offs) for (int k = 0; k < 4; k++) b.write(v >> 8 * k);
    for (byte[] p : pieces) b.write(p);
    write("/picn.bin", b.toByteArray());
  }

  /**
   * sheets.txt -> anim.bin. "sheet n type"; "box x y w h ..." or "box font /f.gli" (one w x h box per glyph);
   * "row [xN] [hitL hitT hitR hitB reachL reachT reachR reachB |] box flip dx dy ..." (xN: N equal rows); "anim a[-b] row ticks ..." (row "5+" = 5 + (action - a), "5*" = 5 + 2 * (action - a)).
   */
  static void sheets() throws IOException {
    List<String[]> all = new ArrayList<>();
    for (String l : lines("sheets.txt", true)) all.add(tok(l));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    int count = 0;
    for (int i = 0; i < all.size(); i++) {
      if (!all.get(i)[0].equals("sheet")) continue;
      // Sheets must appear numbered 0, 1, 2 and so on, in order.
      if (num(all.get(i)[1]) != count++) throw new IOException("sheets.txt: sheet " + all.get(i)[1] + " out of order");
      List<int[]> boxes = new ArrayList<>();
      List<String[]> rows = new ArrayList<>();
      Map<Integer, String[]> anims = new TreeMap<>();
      int j = i + 1;
      boolean hasBoxes = false;
      // Lines up to the next "sheet" belong to this one.
      for (; j < all.size() && !all.get(j)[0].equals("sheet"); j++) {
        String[] t = all.get(j);
        if (t[0].equals("box") && t[1].equals("font"))
          for (int[] g : glyphs.get(t[2])) boxes.add(new int[] {0, 0, g[0], g[1]});
        else if (t[0].equals("box"))
          for (int k = 1; k < t.length; k += 4) boxes.add(new int[] {num(t[k]), num(t[k + 1]), num(t[k + 2]), num(t[k + 3])});
        else if (t[0].equals("row")) {
          // "x3" adds the same row three times.
          boolean rep = t.length > 1 && t[1].matches("x\\d+");
          int n = rep ? num(t[1].substring(1)) : 1;
          String[] r = Arrays.copyOfRange(t, rep ? 2 : 1, t.length);
          // One row with a '|' after its first token makes every row of the sheet carry the 8 hit
          // and reach bytes.
          hasBoxes |= Arrays.asList(r).indexOf("|") > 0;
          for (int k = 0; k < n; k++) rows.add(r);
        } else if (t[0].equals("anim")) {
          String[] ab = t[1].split("-");
          // "anim 2-4" defines actions 2, 3 and 4 from one line; a single number defines one
          // action.
          for (int a = num(ab[0]); a <= num(ab[ab.length - 1]); a++) {
            String[] p = Arrays.copyOfRange(t, 2, t.length);
            for (int k = 0; k < p.length; k += 2) // "5+": row 5 + (a - first); "5*": row 5 + 2 * (a - first)
              if (p[k].endsWith("+") || p[k].endsWith("*"))
                p[k] = "" + (num(p[k].substring(0, p[k].length() - 1)) + (a - num(ab[0])) * (p[k].endsWith("*") ? 2 : 1));
            anims.put(a, p);
          }
        } else throw new IOException("sheets.txt: " + String.join(" ", t));
      }
      d.writeShort(num(all.get(i)[2]));
      d.writeShort(boxes.size());
      for (int[] x : boxes) for (int v : x) d.write(v);
      // Row count shifted left, with the low bit set when no row has boxes, e.g. 6 such rows write
      // 13.
      d.writeShort(rows.size() << 1 | (hasBoxes ? 0 : 1));
      for (String[] r : rows) {
        int bar = Arrays.asList(r).indexOf("|");
        // A row without '|' (bar -1) gets eight zero bytes.
        if (hasBoxes) for (int k = 0; k < 8; k++) d.write(bar < 8 ? 0 : num(r[k]));
        // Pieces after the bar come in fours, and a bar may stand only at position 8, or at 0.
        if ((r.length - bar - 1) % 4 != 0 || bar > 0 && bar != 8) throw new IOException("sheets.txt: sheet " + (count - 1) + " bad row " + String.join(" ", r));
        d.write((r.length - bar - 1) / 4);
        for (int k = bar + 1; k < r.length; k++) {
          // The first of each four must name an existing box.
          if ((k - bar - 1) % 4 == 0 && num(r[k]) >= boxes.size()) throw new IOException("sheets.txt: no box " + r[k] + " in sheet " + (count - 1));
          d.write(num(r[k]));
        }
      }
      // Actions are numbered densely up to the highest defined; an undefined action writes zero
      // frames.
      int n = anims.isEmpty() ? 0 : ((TreeMap<Integer, String[]>) anims).lastKey() + 1;
      d.write(n);
      for (int a = 0; a < n; a++) {
        String[] p = anims.getOrDefault(a, new String[0]);
        // Frames come as pairs of row and ticks, so the count is half the tokens.
        d.write(p.length / 2);
        for (int k = 0; k < p.length; k++) {
          if (k % 2 == 0 && num(p[k]) >= rows.size()) throw new IOException("sheets.txt: no row " + p[k] + " in sheet " + (count - 1));
          d.write(num(p[k]));
        }
      }
      // Jumps to the line before the next sheet, so the loop's i++ lands on it.
      i = j - 1;
    }
    byte[] body = b.toByteArray();
    ByteArrayOutputStream f = new ByteArrayOutputStream();
    // The count is known only after all sheets, so it is written ahead of the body at the end.
    new DataOutputStream(f).writeShort(count);
    f.write(body);
    write("/anim.bin", f.toByteArray());
  }

  /** sound.txt: "midi note..." (a one-track Standard MIDI File) or "amr n" (n silent AMR-NB 12.2k frames). */
  static void sound() throws IOException {
    List<byte[]> slots = new ArrayList<>();
    for (String l : lines("sound.txt", true)) {
      String[] t = tok(l);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      if (t[0].equals("amr")) {
        d.writeBytes("#!AMR\n");
        // Each frame is a header byte and 31 zero bytes, 32 bytes in all.
        for (int i = 0; i < num(t[1]); i++) { d.write(0x3c); d.write(new byte[31]); }
      } else {
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        // Each note is a note-on at delta 0 with velocity 100 and, 48 ticks later, a note-off,
        // e.g. note 60 gives 00 90 3C 64 30 80 3C 00.
        for (int i = 1; i < t.length; i++) tr.write(new byte[] {0, (byte) 0x90, (byte) num(t[i]), 100, 48, (byte) 0x80, (byte) num(t[i]), 0});
        // The end-of-track meta event closes the track.
        tr.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        d.writeBytes("MThd");
        // Header length 6, format 0, one track and 96 ticks per quarter note, so each note lasts
        // half a beat.
        d.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        d.writeBytes("MTrk");
        d.writeInt(tr.size());
        d.write(tr.toByteArray());
      }
      slots.add(b.toByteArray());
    }
    write("/sound.bin", container(slots, new byte[0]));
  }

  /** maps/legend.txt: "char type tile" (type may carry 0x20/0x40/0x80); maps/N.txt: "tilesetA tilesetB", then the rows. */
  static void maps() throws IOException {
    Map<Character, int[]> legend = new HashMap<>();
    for (String l : lines("maps/legend.txt", false)) legend.put(l.charAt(0), new int[] {num(tok(l)[1]), num(tok(l)[2])});
    List<byte[]> maps = new ArrayList<>();
    // Maps are read from 0.txt upward until the next number is missing.
    for (int m = 0; Files.exists(src.resolve("maps/" + m + ".txt")); m++) {
      List<String> ls = lines("maps/" + m + ".txt", true);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      String[] t = tok(ls.get(0));
      d.writeShort(num(t[0]));
      d.writeShort(num(t[1]));
      // Width comes from the first row, height from the lines after the tileset line.
      d.writeShort(ls.get(1).length());
      d.writeShort(ls.size() - 1);
      for (String r : ls.subList(1, ls.size())) {
        if (r.length() != ls.get(1).length()) throw new IOException("maps/" + m + ".txt: ragged row " + r);
        // Two bytes per cell, type and then tile; a character missing from the legend makes the
        // lookup null and throws.
        for (char c : r.toCharArray()) { d.write(legend.get(c)[0]); d.write(legend.get(c)[1]); }
      }
      maps.add(b.toByteArray());
    }
    write("/pf.bin", container(maps, new byte[0]));
  }

  /**
   * levels.txt -> scene.bin. "level": a new level; "kind action flags x y l t r b [param...]": one record (its slot
   * is its index in the level); "path": a new scene block; "step type group endTick actor anim x y idle": one entry.
   */
  static void levels() throws IOException {
    List<ByteArrayOutputStream> levels = new ArrayList<>(), paths = new ArrayList<>();
    List<Integer> counts = new ArrayList<>();
    ByteArrayOutputStream cur = null;
    int last = 0;
    for (String l : lines("levels.txt", true)) {
      String[] t = tok(l);
      // A new level resets the kind-order check.
      if (t[0].equals("level")) { levels.add(cur = new ByteArrayOutputStream()); counts.add(0); last = 0; }
      else if (t[0].equals("path")) paths.add(cur = new ByteArrayOutputStream());
      else if (t[0].equals("step")) for (int k = 1; k <= 8; k++) cur.write(num(t[k]));
      else {
        // Within a level records must be in non-decreasing kind; equal kinds pass.
        if (num(t[0]) < last) throw new IOException("levels.txt: level " + (levels.size() - 1) + ": records must be in ascending kind: " + l);
        last = num(t[0]);
        DataOutputStream d = new DataOutputStream(cur);
        // The length byte counts what follows: kind, action, flags, param count, x and y as shorts
        // and l t r b make 12, plus one per param, e.g. 11 tokens give 2 params and 14.
        d.write(12 + t.length - 9);
        for (int k = 0; k < 3; k++) d.write(num(t[k]));
        d.write(t.length - 9);
        d.writeShort(num(t[3]));
        d.writeShort(num(t[4]));
        // l, t, r, b and each param are single bytes.
        for (int k = 5; k < t.length; k++) d.write(num(t[k]));
        counts.set(levels.size() - 1, counts.get(levels.size() - 1) + 1);
      }
    }
    List<byte[]> chunks = new ArrayList<>();
    for (int i = 0; i < levels.size(); i++) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Each level chunk starts with its u16 record count.
      new DataOutputStream(b).writeShort(counts.get(i));
      levels.get(i).writeTo(b);
      chunks.add(b.toByteArray());
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(paths.size());
    // The tail holds the path count and then each path's u16 size and bytes, after the level
    // chunks and outside their offsets.
    for (ByteArrayOutputStream p : paths) { d.writeShort(p.size()); p.writeTo(d); }
    write("/scene.bin", container(chunks, b.toByteArray()));
  }
}
