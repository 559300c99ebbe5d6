/*
 * Loads game assets from a packed archive described by a header resource, or straight from the JAR
 * root when a name is not listed there, and adds small array and text helpers. `midlet` must be
 * set and `loadHeader` must run first. `loadHeader` fills four parallel arrays (name, size,
 * offset, type byte) that `findResource` searches. `loadImage`, `openStream` and `loadPlayer` then
 * open the data resource chosen by an entry's type byte, skip to its offset and read exactly its
 * size. `splitText` and `resizeArray` share the static `lines` array, which `resizeArray` replaces
 * instead of returning a new array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources {
    /**
     * Parallel per-entry tables filled by `loadHeader`: entry i is named `resourceNames[i]`, is
     * `resourceSizes[i]` bytes long and starts `resourceOffsets[i]` bytes into the data resource
     * whose name ends in `resourceTypes[i]`.
     */
    private static String[] resourceNames;
    private static int[] resourceSizes;
    private static int[] resourceOffsets;
    private static byte[] resourceTypes;
    private static int resourceCount;

    /**
     * Serves as the class anchor for every `getResourceAsStream` call, so it must be assigned
     * before `loadHeader` or any loader runs.
     */
    public static GameMidlet midlet;

    public static Random random = new Random (System.currentTimeMillis());
    public static final Font smallFont =
            Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String[] lines;
    static {
        Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    public static final int randomInt (int range) {
        // The remainder of `nextInt` by `range` lies in -(range-1)..range-1, so its absolute value
        // is in 0..range-1; for range 5, -13 % 5 = -3 gives 3. A range of zero throws
        // `ArithmeticException`, which is not caught here.
        return Math.abs ((random.nextInt() % range));
    }

    /**
     * Wraps `s` into lines narrower than `w` pixels in font `f`, breaking at each character equal
     * to `stopString`. It returns the shared `lines` array, or null for empty input; any exception
     * is printed and whatever `lines` holds is returned.
     */
    public static final String[] splitText (char[] s, Font f, int w,
            Graphics g, String stopString) {
        try {
            if (s.length <= 0) {
                return null;
            }

            int i = 0;
            int lineCount = 0;

            lines = null;

            System.gc();

            // Only sets `g`'s font as a side effect; all measuring uses `f` directly.
            g.setFont (f);

            int stringWidth = 0;

            int charCount = s.length;

            // Initial capacity guesses about 8 pixels per character plus 5 spare slots; 100
            // characters at w=80 give 800/80 + 5 = 15 slots.
            lines = new String[((charCount * 8) / w) + (5)];

            String charString = null;
            String line = "";

            for (i = 0; i < charCount; i++) {
                stringWidth = f.stringWidth (charToString (s[i]));

                if (lineCount >= lines.length) {
                    // `resizeArray` swaps in a larger static `lines`, so the indexing that follows
                    // sees the grown array.
                    resizeArray (lines, 1);
                }

                if (lines[lineCount] == null) {
                    lines[lineCount] = "";
                }

                if (!charToString (s[i]).equals (stopString)) {
                    charString = charToString (s[i]);

                    // A character joins the current line only while the widened text stays
                    // strictly under `w`; otherwise the line is stored and the character starts
                    // the next one, so a character wider than `w` still gets a line of its own.
                    if (f.stringWidth (charString + line) < w) {
                        line = line + charString;
                    }
                    else {
                        lines[lineCount++] = line;
                        line = charString;
                    }
                }
                else if (charToString (s[i]).equals (stopString)) {
                    // The stop character itself is dropped, and two stop characters in a row store
                    // an empty line.
                    lines[lineCount++] = line;
                    line = "";
                }
            }

            // Stores the unfinished last line without advancing `lineCount`, since nothing follows
            // it.
            if (line != "") {
                if (lineCount >= lines.length) {
                    resizeArray (lines, 1);
                }

                lines[lineCount] = line;
            }

            // Trims the trailing empty entries
            resizeArray (lines, lines.length + 1);
        }

        catch (Exception e) {
            System.out.println ("slip err:" + e);
        }

        System.gc();

        return lines;
    }

    /**
     * Builds a one-character String; `splitText` calls it for every measurement and comparison.
     */
    public static final String charToString (char aChar) {
        StringBuffer buf;
        buf = new StringBuffer();
        buf.append (aChar);
        return buf.toString();
    }

    // Grows the array by size when size fits its length, else trims trailing empty entries
    private static void resizeArray (String a[], int size) {
        // Both branches publish their result through the static `lines` field rather than
        // returning it, so callers pass `lines` itself.
        try {
            String b[];

            if (size <= a.length) {
                b = new String[a.length + size];

                for (int i = 0; i < a.length; i++) {
                    b[i] = a[i];
                }

                lines = null;
                lines = b;
                System.gc();

                return;
            }

            int nullElements = 0;

            // Counts blank entries from the end, stopping at the first non-blank one.
            for (int i = a.length - 1;
                    i >= 0 && ((a[i] == null) || (a[i] == "") || (a[i] == " "));
                    i--) {
                nullElements++;
            }

            // When no trailing entry is blank, `lines` is left as it was.
            if (nullElements > 0) {
                b = new String[a.length - nullElements];

                for (int i = 0; i < b.length; i++) {
                    b[i] = a[i];
                }

                lines = null;
                lines = b;
                System.gc();
            }
        }

        catch (Exception e) {
            System.out.println ("setArraySize err:" + e);
        }

        return;
    }

    /**
     * Returns a copy one slot longer with `element` at the end and leaves the input untouched; a
     * null array yields a one-element array.
     */
    public static final byte[][] appendBytes (byte[][] array, byte[] element) {
        if (array == null) {
            byte[][] b = new byte[1][];
            b[0] = element;
            return b;
        }

        byte[][] b = new byte[array.length + 1][];

        for (int i = 0; i < array.length; i++) {
            b[i] = array[i];
        }

        b[array.length] = element;
        System.gc();

        return b;
    }

    /**
     * Same growth rule as `appendBytes`: null gives {element}, otherwise a copy with `element` at
     * index `array.length`.
     */
    public static final String[] appendString (String[] array, String element) {
        if (array == null) {
            return new String[] { element };
        }

        String[] b = new String[array.length + 1];

        for (int i = 0; i < array.length; i++) {
            b[i] = array[i];
        }

        b[array.length] = element;
        System.gc();

        return b;
    }

    /**
     * Returns a copy without the entry at `index`, shifting later entries down one. It returns
     * null for a null array, for a one- or zero-entry array (so removing the only entry yields
     * null, not an empty array), or for an index past the end.
     */
    public static final byte[][] removeBytes (byte[][] array, int index) {
        if ((array == null) || (array.length - 1 <= 0) || (index >= array.length)) {
            return null;
        }

        byte[][] b = new byte[array.length - 1][];

        int c = 0;

        for (int i = 0; i < array.length; i++) {
            if (i != index) {
                b[c++] = array[i];
            }
        }

        return b;
    }

    /**
     * Same rules as `removeBytes`, applied to strings.
     */
    public static final String[] removeString (String[] array, int index) {
        if ((array == null) || (array.length - 1 <= 0) ||
                (index >= array.length)) {
            return null;
        }

        String[] b = new String[array.length - 1];

        int c = 0;

        for (int i = 0; i < array.length; i++) {
            if (i != index) {
                b[c++] = array[i];
            }
        }

        return b;
    }

    /**
     * Reads the catalogue in this order: an int count, then for each entry a UTF name, int size,
     * int offset and byte type. A read error is printed and may leave the arrays partly filled.
     */
    public static final void loadHeader() {
        try {
            DataInputStream dis =
                    new DataInputStream (midlet.getClass()
                    .getResourceAsStream ("fleeingmice_res_240_h"));
            resourceCount = dis.readInt();
            resourceNames = new String[resourceCount];
            resourceSizes = new int[resourceCount];
            resourceOffsets = new int[resourceCount];
            resourceTypes = new byte[resourceCount];

            for (int i = 0; i < resourceCount; i++) {
                resourceNames[i] = dis.readUTF();
                resourceSizes[i] = dis.readInt();
                resourceOffsets[i] = dis.readInt();
                resourceTypes[i] = dis.readByte();
            }

            dis.close();
        }

        catch (Exception e) {
            System.out.println (("readPackageHeadFile err:" +
                    e + ",filename=" + "fleeingmice_res_240_h"));
        }
    }

    /**
     * Linear search by exact name; returns -1 when the header was never loaded, the name is
     * absent, or the search throws, as on a name left null by a failed header read.
     */
    private static int findResource (String name) {
        try {
            for (int i = 0; resourceNames != null && i < resourceNames.length;
                    i++) {
                if (resourceNames[i].equals (name)) {
                    return i;
                }
            }
        }

        catch (Exception e) {
        }

        return -1;
    }

    /**
     * Skips n bytes; where skip() moves no further, a byte is read instead, so the end of the
     * stream throws EOFException.
     */
    private static void skipFully (InputStream in, long n) throws Exception {
        while (n > 0) {
            long skipped = in.skip (n);

            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }

                skipped = 1;
            }

            n -= skipped;
        }
    }

    /**
     * Loads from the JAR root and returns null after printing any failure.
     */
    public static final Image getImage (String filename) {
        try {
            return Image.createImage ("/" + filename);
        }

        catch (Exception e) {
            System.out.println (("getImage err:" + e +
                    " filename=" + filename));
        }

        return null;
    }

    public static final Image loadImage (String filename) {
        // A leading / or \ is removed so the name matches catalogue entries; an empty filename
        // throws here, outside the try.
        if (filename.charAt (0) == '/' || filename.charAt (0) == '\\') {
            filename = filename.substring (1);
        }

        try {
            int index = findResource (filename);

            if (index >= 0) {
                // Each load opens the data resource afresh and skips to the entry's offset, so the
                // cost grows with the offset.
                InputStream dis =
                        midlet.getClass().getResourceAsStream ("fleeingmice_res_240." +
                        resourceTypes[index]);
                skipFully (dis, resourceOffsets[index]);

                // `readFully` either fills the whole entry or throws `EOFException` if the
                // resource ends first.
                byte[] data = new byte[resourceSizes[index]];
                new DataInputStream (dis).readFully (data);
                dis.close();

                return Image.createImage (data, 0, data.length);
            }
            else {
                // Names absent from the catalogue fall back to a file at the JAR root.
                return getImage (filename);
            }
        }

        catch (Exception e) {
            System.out.println (("getImage err:" + e +
                    " filename=" + filename));
        }

        return null;
    }

    /**
     * Returns an in-memory stream over a packed entry, or a stream over the JAR file for unlisted
     * names; null after any caught error.
     */
    public static final DataInputStream openStream (String filename) {
        if (filename.charAt (0) == '/' || filename.charAt (0) == '\\') {
            filename = filename.substring (1);
        }

        int index = 10;

        try {
            index = findResource (filename);

            if (index >= 0) {
                InputStream dis;

                dis =
                        midlet.getClass().getResourceAsStream ("fleeingmice_res_240." +
                        resourceTypes[index]);
                skipFully (dis, resourceOffsets[index]);

                byte[] data = new byte[resourceSizes[index]];
                new DataInputStream (dis).readFully (data);
                dis.close();

                // The entry is copied into memory so the archive stream can be closed before
                // returning.
                ByteArrayInputStream bais = new ByteArrayInputStream (data);
                return new DataInputStream (bais);
            }
            else {
                InputStream dis =
                        midlet.getClass().getResourceAsStream ("/" + filename);
                return new DataInputStream (dis);
            }
        }

        catch (Exception e) {
            System.out.println (("getDataInputStream err:" + e +
                    " filename=" + filename + ",index=" + index));
        }

        return null;
    }

    /**
     * Creates a MIDI player from a packed entry or, for unlisted names, from the JAR file.
     * `Manager.createPlayer` returns an unrealized player, so callers still realize and start it.
     */
    public static final Player loadPlayer (String filename) {
        if (filename.charAt (0) == '/' || filename.charAt (0) == '\\') {
            filename = filename.substring (1);
        }

        int index = findResource (filename);

        try {
            if (index < 0) {
                InputStream dis =
                        midlet.getClass()
                        .getResourceAsStream ("/" + filename);
                return Manager.createPlayer (dis, "audio/midi");
            }

            InputStream dis =
                    midlet.getClass().getResourceAsStream ("fleeingmice_res_240." +
                    resourceTypes[index]);

            skipFully (dis, resourceOffsets[index]);

            byte[] data = new byte[resourceSizes[index]];
            new DataInputStream (dis).readFully (data);
            dis.close();

            ByteArrayInputStream bais = new ByteArrayInputStream (data);

            return Manager.createPlayer (bais, "audio/midi");
        }

        catch (Exception e) {
            System.out.println (("getImage err:" + e +
                    " filename=" + filename));
        }

        return null;
    }

    public static final Image[] loadImages (String[] filename) {
        if (filename == null) {
            return null;
        }

        Image[] ret = new Image[filename.length];

        for (int i = 0; i < filename.length; i++) {
            // Each base name gets a leading / and a .png suffix; `loadImage` strips the slash
            // again, so "bg" is looked up as "bg.png". Names that fail to load leave null in the
            // result.
            ret[i] = loadImage ("/" + filename[i] + ".png");
        }

        return ret;
    }
}
