/*
 * Unpacks a Pack200 archive that holds only plain resource files and writes each file as an entry
 * of a JarOutputStream. unpackSegment makes a one-shot instance over the input. unpack then reads
 * the archive header and rejects every feature other than Utf8 strings and file records. After
 * that it reads the band headers, the Utf8 strings, the file bands and finally each file body, all
 * in stream order from in. Every band goes through band(), which may switch from the default codec
 * to one named by a coding specifier; specifiers above 115 take extra bytes from bandHeaders, so
 * that stream must be filled before the first band is decoded.
 */
package uk.solsalix.legacyfix.jvm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

/**
 * Reads the resources segment of Pack200 archives.
 */
public class ResourceUnpacker {
    //options bitmap constants
    private static final int HAVE_SPECIAL_FORMATS = 1;
    private static final int HAVE_CP_NUMBERS = 2;
    private static final int HAVE_CP_EXTRAS = 8;
    private static final int HAVE_FILE_HEADERS = 16;
    private static final int DEFLATE_HINT = 32;
    private static final int HAVE_FILE_MODTIME = 64;
    private static final int HAVE_FILE_OPTIONS = 128;
    private static final int HAVE_FILE_SIZE_HI = 256;

    //default codecs
    private static final Bhsd BYTE1 = new Bhsd(1, 256, 0, 0);
    private static final Bhsd CHAR3 = new Bhsd(3, 128, 0, 0);
    private static final Bhsd UNSIGNED5 = new Bhsd(5, 64, 0, 0);
    private static final Bhsd DELTA5 = new Bhsd(5, 64, 1, 1);

    /**
     * Canonical codings indexed by coding specifiers 1 to 115, each stored as {b, h, s, d}; slot 0
     * is null because specifier 0 means the band's default codec and never reaches this table.
     */
    private static final int[][] CANONICAL = {
        null,
        {1,256,0,0}, {1,256,1,0}, {1,256,0,1}, {1,256,1,1}, {2,256,0,0},
        {2,256,1,0}, {2,256,0,1}, {2,256,1,1}, {3,256,0,0}, {3,256,1,0},
        {3,256,0,1}, {3,256,1,1}, {4,256,0,0}, {4,256,1,0}, {4,256,0,1},
        {4,256,1,1}, {5,4,0,0}, {5,4,1,0}, {5,4,2,0}, {5,16,0,0}, {5,16,1,0},
        {5,16,2,0}, {5,32,0,0}, {5,32,1,0}, {5,32,2,0}, {5,64,0,0}, {5,64,1,0},
        {5,64,2,0}, {5,128,0,0}, {5,128,1,0}, {5,128,2,0}, {5,4,0,1}, {5,4,1,1},
        {5,4,2,1}, {5,16,0,1}, {5,16,1,1}, {5,16,2,1}, {5,32,0,1}, {5,32,1,1},
        {5,32,2,1}, {5,64,0,1}, {5,64,1,1}, {5,64,2,1}, {5,128,0,1}, {5,128,1,1},
        {5,128,2,1}, {2,192,0,0}, {2,224,0,0}, {2,240,0,0}, {2,248,0,0},
        {2,252,0,0}, {2,8,0,1}, {2,8,1,1}, {2,16,0,1}, {2,16,1,1}, {2,32,0,1},
        {2,32,1,1}, {2,64,0,1}, {2,64,1,1}, {2,128,0,1}, {2,128,1,1},
        {2,192,0,1}, {2,192,1,1}, {2,224,0,1}, {2,224,1,1}, {2,240,0,1},
        {2,240,1,1}, {2,248,0,1}, {2,248,1,1}, {3,192,0,0}, {3,224,0,0},
        {3,240,0,0}, {3,248,0,0}, {3,252,0,0}, {3,8,0,1}, {3,8,1,1}, {3,16,0,1},
        {3,16,1,1}, {3,32,0,1}, {3,32,1,1}, {3,64,0,1}, {3,64,1,1}, {3,128,0,1},
        {3,128,1,1}, {3,192,0,1}, {3,192,1,1}, {3,224,0,1}, {3,224,1,1},
        {3,240,0,1}, {3,240,1,1}, {3,248,0,1}, {3,248,1,1}, {4,192,0,0},
        {4,224,0,0}, {4,240,0,0}, {4,248,0,0}, {4,252,0,0}, {4,8,0,1}, {4,8,1,1},
        {4,16,0,1}, {4,16,1,1}, {4,32,0,1}, {4,32,1,1}, {4,64,0,1}, {4,64,1,1},
        {4,128,0,1}, {4,128,1,1}, {4,192,0,1}, {4,192,1,1}, {4,224,0,1},
        {4,224,1,1}, {4,240,0,1}, {4,240,1,1}, {4,248,0,1}, {4,248,1,1}
    };

    /**
     * Archive stream, consumed strictly in order: header, band headers, bands, then file bodies.
     */
    private final InputStream in;
    /**
     * Starts empty, so a header byte requested before unpack replaces this stream fails with
     * EOFException.
     */
    private InputStream bandHeaders = new ByteArrayInputStream(new byte[0]);

    private ResourceUnpacker(final InputStream in) {
        this.in = in;
    }

    /**
     * Reads the resources segment and dumps it into the supplied JarOutputStream.
     * @param deflateOverride override for the deflate hint
     */
    public static void unpackSegment(final InputStream in, final JarOutputStream out,
                                     final Boolean deflateOverride) throws IOException {
        new ResourceUnpacker(in).unpack(out, deflateOverride);
    }

    private void unpack(final JarOutputStream out, final Boolean deflateOverride) throws IOException {
        // The four magic bytes are combined big-endian.
        final int magic = read() << 24 | read() << 16 | read() << 8 | read();
        if (magic != 0xcafed00d)
            throw new IOException("Not a Pack200 archive (magic " + Integer.toHexString(magic) + ")");
        //archive_header
        final int minver = UNSIGNED5.decode(in, 0);
        final int majver = UNSIGNED5.decode(in, 0);
        final int options = UNSIGNED5.decode(in, 0);
        if (majver < 150 || majver > 171)
            throw new IOException("Unsupported Pack200 version " + majver + "." + minver);
        long archiveModtime = 0; int fileCount = 0;
        // Without this flag fileCount stays 0, so nothing is written to out; with it, three values
        // are skipped before the archive time and the file count.
        if ((options&HAVE_FILE_HEADERS) != 0) {
            UNSIGNED5.decode(in, 0); UNSIGNED5.decode(in, 0); UNSIGNED5.decode(in, 0); //optional_headers
            archiveModtime = UNSIGNED5.decode(in, 0);
            fileCount = UNSIGNED5.decode(in, 0);
        }
        int bandHeadersSize = 0;
        // The band header length is present only with special formats; otherwise it stays 0, the
        // band header stream is empty, and any specifier above 115 fails.
        if ((options & HAVE_SPECIAL_FORMATS) != 0) {
            bandHeadersSize = UNSIGNED5.decode(in, 0);
            expectZero("attr_definition_count", UNSIGNED5.decode(in, 0));
        }
        final int utf8Count = UNSIGNED5.decode(in, 0);
        // Seven counts are always present and each option adds four more; with both
        // HAVE_CP_NUMBERS and HAVE_CP_EXTRAS set, 15 counts must all read as 0.
        int otherCpCount = 7; //every constant pool besides Utf8 must be empty
        if ((options & HAVE_CP_NUMBERS) != 0) otherCpCount += 4;
        if ((options & HAVE_CP_EXTRAS) != 0) otherCpCount += 4;
        for (int i = 0; i < otherCpCount; i++)
            expectZero("non-Utf8 constant pool count", UNSIGNED5.decode(in, 0));
        // Inner classes and classes must both be absent, leaving only resource files; the default
        // class version is read and ignored.
        expectZero("ic_count", UNSIGNED5.decode(in, 0));
        UNSIGNED5.decode(in, 0); //default_class_minver
        UNSIGNED5.decode(in, 0); //default_class_majver
        expectZero("class_count", UNSIGNED5.decode(in, 0));
        //end archive_header

        bandHeaders = new ByteArrayInputStream(readBytes(bandHeadersSize));

        // Strings are read before the file bands, whose name values index into this array.
        final String[] utf8 = readUtf8(utf8Count);

        // File bands are read in this fixed order; a band left out by the options becomes a
        // zero-filled array of fileCount entries, so the loop below can index every band the same
        // way.
        final int[] fileName = band(UNSIGNED5, fileCount);
        final int[] fileSizeHi = (options & HAVE_FILE_SIZE_HI) != 0 ?
                band(UNSIGNED5, fileCount) : new int[fileCount];
        final int[] fileSizeLo = band(UNSIGNED5, fileCount);
        final int[] fileModtime = (options & HAVE_FILE_MODTIME) != 0 ?
                band(DELTA5, fileCount) : new int[fileCount];
        final int[] fileOptions = (options & HAVE_FILE_OPTIONS) != 0 ?
                band(UNSIGNED5, fileCount) : new int[fileCount];

        // File bodies follow all bands back to back in file order, so each body is read fully
        // before the next entry starts.
        for (int i = 0; i < fileCount; i++) {
            if ((fileOptions[i] & 2) != 0) //isClassStub
                throw new IOException("Pack200 archives with class files aren't supported");
            if (fileName[i] < 0 || fileName[i] >= utf8.length)
                throw new IOException("Bad file name reference " + fileName[i]);
            // The low word is taken unsigned; for example hi 0 and lo -1 give 4294967295, which is
            // rejected as too large, while a negative hi gives a negative size.
            final long size = (long) fileSizeHi[i] << 32 | fileSizeLo[i] & 0xffffffffL;
            if (size > Integer.MAX_VALUE) //we don't support file contents larger than 2GB
                throw new IOException("File too large: " + utf8[fileName[i]]);
            if (size < 0)
                throw new IOException("Bad file size for " + utf8[fileName[i]]);
            final byte[] data = readBytes((int) size);
            // A non-null deflateOverride wins; otherwise a file is deflated if its own option bit
            // 1 or the archive's deflate hint is set.
            final boolean deflate = deflateOverride != null ? deflateOverride :
                    (fileOptions[i] & 1) != 0 || (options & DEFLATE_HINT) != 0;
            final JarEntry entry = new JarEntry(utf8[fileName[i]]);
            // Times are in seconds and are scaled to milliseconds; an archive time of 10 plus a
            // file delta of 5 gives 15000.
            entry.setTime(1000 * (archiveModtime + fileModtime[i]));
            if (deflate) {
                entry.setMethod(JarEntry.DEFLATED);
            } else {
                final CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(JarEntry.STORED); //stored entries need size and CRC up front
                entry.setSize(data.length);
                // For a stored entry the compressed size equals the raw length.
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
            }
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        }
    }

    /**
     * Decodes the Utf8 constant pool: string 0 is always empty, and string i is the first
     * prefix[i-2] characters of string i-1 followed by its own suffix. Bands are read as prefixes,
     * suffix lengths, short-suffix characters, long-suffix lengths, then one character band per
     * long suffix. Example: prefix [1], suffix [2, 1] and chars a, b, c give "", "ab", "ac". A
     * prefix longer than the previous string makes substring throw.
     */
    private String[] readUtf8(final int count) throws IOException {
        if (count == 0) return new String[0];

        // Strings 0 and 1 carry no prefix, so only count-2 prefixes are stored; with a single
        // string, both length bands have zero entries.
        final int[] prefix = band(DELTA5, Math.max(0, count - 2)); //lengths shared with the previous string
        final int[] suffix = band(UNSIGNED5, count - 1);
        int charCount = 0; int bigCount = 0;
        for (final int length : suffix) {
            // A suffix length of 0 marks a string whose characters come from its own band in
            // bigChars rather than from the shared chars band.
            if (length == 0) bigCount++;
            else charCount += length;
        }
        final int[] chars = band(CHAR3, charCount);
        final int[] bigSuffix = band(DELTA5, bigCount);
        final int[][] bigChars = new int[bigCount][];
        for (int i = 0; i < bigCount; i++)
            bigChars[i] = band(DELTA5, bigSuffix[i]);
        final String[] strings = new String[count];
        strings[0] = "";
        for (int i = 1, charPos = 0, bigPos = 0; i < count; i++) {
            // String 1 always starts from an empty prefix.
            final StringBuilder sb = new StringBuilder(strings[i-1].substring(0, i > 1 ? prefix[i-2] : 0));
            if (suffix[i-1] == 0)
                for (final int c : bigChars[bigPos++]) sb.append((char) c);
            else
                for (int j = 0; j < suffix[i-1]; j++) sb.append((char) chars[charPos++]);
            strings[i] = sb.toString();
        }
        return strings;
    }

    /**
     * Decodes count values of one band. The first value may be an escape that names another coding
     * instead of being data; if it is not, it is kept as the band's first value and passed on so
     * it is not read twice. With count 0 nothing is read.
     */
    private int[] band(final Bhsd default_, final int count) throws IOException {
        if (count == 0 || default_.b == 1) //one-byte codings never carry an escape value
            return default_.decodeInts(in, count, null);
        int first = default_.decodeInts(in, 1, null)[0];
        int specialFormat = -1;
        // For a signed default, -1 to -256 map to specifiers 0 to 255; for an unsigned default, l
        // to l+255 map to 0 to 255, so with UNSIGNED5 (l 192) a first value of 193 selects
        // specifier 1.
        if (default_.s != 0 && first >= -256 && first <= -1)
            specialFormat = -1 - first; //codec indexes are negative if signed is set
        else if (default_.s == 0 && first >= default_.l && first <= default_.l+255)
            specialFormat = first - default_.l; //otherwise they are positive
        if (specialFormat == -1)
            return default_.decodeInts(in, count, first);
        final Codec codec = codec(specialFormat, default_);
        final int[] values = codec.decodeInts(in, count, null);
        // Population leaves delta values unwrapped, so they are brought into range here, once its
        // favoured table is known.
        if (codec instanceof Population) ((Population) codec).normalise(values);
        return values;
    }

    /**
     * Builds the codec for a specifier, reading any extra parameters from bandHeaders depth-first,
     * so nested specifiers consume header bytes in the order they are written.
     */
    private Codec codec(final int code, final Bhsd default_) throws IOException {
        if (code == 0)
            return default_;
        if (code <= 115) {
            final int[] c = CANONICAL[code];
            return new Bhsd(c[0], c[1], c[2], c[3]);
        } else if (code == 116) {
            // One header byte packs d in bit 0, s in bits 1-2 and b-1 in bits 3-5, and the next
            // byte holds h-1; for example 35 then 63 give b 5, h 64, s 1, d 1, the same as DELTA5.
            final int code2 = headerByte();
            final int d = code2 & 1;
            final int s = (code2 >> 1) & 3;
            final int b = ((code2 >> 3) & 7) + 1;
            final int h = headerByte() + 1;
            return new Bhsd(b, h, s, d);
        } else if (code <= 140) {
            // Run specifiers: bits 0-1 give kx, bit 2 says an explicit kb byte follows, and bits 3
            // and 4 make A or B the default codec.
            final int code2 = code - 117;
            final int kx = code2&3;
            final boolean kbFlag = ((code2>>2)&1) != 0;
            final boolean aDef = ((code2>>3)&1) != 0;
            final boolean bDef = ((code2>>4)&1) != 0;
            if (aDef && bDef) throw new IOException("Bad run coding, ADef and BDef both set?");
            final int kb = kbFlag ? headerByte() : 3;
            // k is kb+1 shifted left four bits per kx step; the default kb of 3 gives k 4 at kx 0
            // and k 64 at kx 1.
            final int k = ((kb + 1) << (4*kx));
            // A and B are built by recursive calls, so either may itself be any coding.
            final Codec a = aDef ? default_ : codec(headerByte(), default_);
            final Codec b = bDef ? default_ : codec(headerByte(), default_);
            return new Run(k, a, b);
        } else if (code <= 188) {
            // Population specifiers: bit 0 makes the favoured codec the default, bit 1 does the
            // same for the unfavoured codec, and the remaining bits pick a token L; only index 0
            // means the token codec is read from the band headers.
            final int code2 = code - 141;
            final boolean fDef = (code2&1) != 0;
            final boolean uDef = ((code2>>1)&1) != 0;
            final int tDefL = (code2>>2);
            final int[] tDefToL = {0, 4, 8, 16, 32, 64, 128, 192, 224, 240, 248, 252};
            final Codec f = fDef ? default_ : codec(headerByte(), default_);
            Codec t = null;
            if (tDefL == 0) t = codec(headerByte(), default_);
            final Codec u = uDef ? default_ : codec(headerByte(), default_);
            // Favoured and unfavoured codecs must be plain Bhsd; when tDefL is above 0 the token
            // codec stays null and Population derives it from the favoured count.
            return new Population(bhsd(f), t, tDefToL[tDefL], bhsd(u));
        } else {
            throw new IOException("Invalid coding specifier " + code);
        }
    }

    /**
     * Narrows a Population's favoured or unfavoured codec to Bhsd, whose single-value decode it
     * calls directly.
     */
    private static Bhsd bhsd(final Codec codec) throws IOException {
        if (!(codec instanceof Bhsd)) throw new IOException("Nested run/population codings aren't supported");
        return (Bhsd) codec;
    }

    /**
     * Takes one coding parameter byte from the band headers; running out means the specifiers ask
     * for more bytes than the archive declared.
     */
    private int headerByte() throws IOException {
        final int result = bandHeaders.read();
        if (result == -1) throw new EOFException("Ran out of band headers");
        return result;
    }

    private int read() throws IOException {
        final int result = in.read();
        if (result == -1) throw new EOFException();
        return result;
    }

    private void readFully(final byte[] data) throws IOException {
        int off = 0;
        while (off < data.length) {
            final int r = in.read(data, off, data.length - off);
            if (r == -1) throw new EOFException();
            off += r;
        }
    }

    /**
     * Reads exactly size bytes in 8192-byte chunks, so a large declared size grows memory only as
     * data actually arrives, and a short stream ends in EOFException; size 0 returns an empty
     * array.
     */
    private byte[] readBytes(final int size) throws IOException {
        if (size < 0) throw new IOException("Negative length " + size);
        final byte[] chunk = new byte[8192];
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            final int r = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (r == -1) throw new EOFException();
            buffer.write(chunk, 0, r);
            remaining -= r;
        }
        return buffer.toByteArray();
    }

    /**
     * Rejects a header count that names a feature this unpacker does not handle.
     */
    private static void expectZero(final String what, final int value) throws IOException {
        if (value != 0)
            throw new IOException("Unsupported Pack200 archive (" + what + " is " + value + ")");
    }

    /**
     * Decodes n values from a stream; first is a value already read, and only Bhsd uses it.
     */
    private static abstract class Codec {
        abstract int[] decodeInts(final InputStream in, final int n, final Integer first) throws IOException;
    }
    /**
     * BHSD coding: up to b bytes per value, where a byte at or above l = 256-h continues the
     * number and each byte is weighted by a power of h, followed by an optional sign transform (s)
     * and delta (d).
     */
    private static class Bhsd extends Codec {
        final int b; final int h; final int s; final int d; final int l;
        final long cardinality; final long smallest; final long largest;
        final long[] powers;

        /**
         * cardinality is the sum of l*h^i for each i below b, plus h^b. BYTE1 gives 256 with range
         * 0 to 255; UNSIGNED5 gives 4346097856, at least 2^32, so its smallest becomes
         * Integer.MIN_VALUE.
         */
        Bhsd(final int b, final int h, final int s, final int d) {
            this.b = b; this.h = h; this.s = s; this.d = d; this.l = 256-h;
            this.powers = new long[b];
            long card = 0; long p = 1;
            for (int i = 0; i < b; i++) {
                powers[i] = p; card += l*p; p *= h;
            }
            this.cardinality = card + p;
            this.smallest = cardinality >= (1L << 32) ? Integer.MIN_VALUE : 0;
            this.largest = Math.min((1L << 32) - 3, cardinality-1);
        }

        /**
         * Bytes accumulate as x*h^n until one is below l or b bytes have been read; for UNSIGNED5,
         * bytes 200 then 5 give 200 + 5*64 = 520. With s set, values whose low s bits are all 1
         * become negative: for s 1, 5 becomes ~2 = -3 and 4 becomes 2. With d set, the previous
         * value is added, and the result is cut to 32 bits.
         */
        int decode(final InputStream in, final int last) throws IOException {
            long z = 0; int n = 0; int x;
            do {
                x = in.read();
                if (x == -1) throw new EOFException("EOS while decoding a band");
                z += x * powers[n++];
            } while (x >= l && n < b);
            if (s != 0) {
                final long u = (1L << s) - 1;
                if ((z&u) == u)
                    z = ~(z >>> s);
                else
                    z -= z >>> s;
            }
            if (d != 0) z += last;
            return (int) z;
        }

        @Override
        int[] decodeInts(final InputStream in, final int n, final Integer first) throws IOException {
            if (n < 0) throw new IOException("Negative band length " + n);
            int[] values = new int[Math.min(n, 1024)];
            int i = 0;
            int last = 0;
            if (first != null && n > 0) values[i++] = last = first;
            for (; i < n; i++) {
                if (i == values.length)
                    values = Arrays.copyOf(values, (int) Math.min(n, 2L * values.length));
                values[i] = last = decode(in, last);
            }
            if (d != 0) for (int j = 0; j < n; j++)
                values[j] = normalise(values[j]);
            return values;
        }

        /**
         * Wraps a value into smallest..largest by whole cardinalities; with a delta BYTE1 coding
         * (range 0 to 255), 300 becomes 44 and -1 becomes 255.
         */
        int normalise(final int value) {
            long v = value;
            while (v > largest) v -= cardinality;
            while (v < smallest) v += cardinality;
            return (int) v;
        }
    }
    /**
     * Decodes the first k values with a and the rest with b, as two consecutive bands; when n is
     * below k, b reads nothing.
     */
    private static class Run extends Codec {
        private final int k;
        private final Codec a;
        private final Codec b;

        Run(final int k, final Codec a, final Codec b) {
            this.k = k; this.a = a; this.b = b;
        }

        @Override
        int[] decodeInts(final InputStream in, final int n, final Integer first) throws IOException {
            final int aCount = Math.min(k, n);
            final int[] aValues = a.decodeInts(in, aCount, null);
            final int[] bValues = b.decodeInts(in, n - aCount, null);
            final int[] values = new int[n];
            System.arraycopy(aValues, 0, values, 0, aCount);
            System.arraycopy(bValues, 0, values, aCount, n - aCount);
            return values;
        }
    }
    /**
     * Population coding: a table of favoured values, then one token per value (0 for an unfavoured
     * value, i for favoured entry i-1), then the unfavoured values themselves. favoured and
     * tokenCodec are filled by decodeInts, so normalise must run after it.
     */
    private static class Population extends Codec {
        private final Bhsd favouredCodec;
        private final Bhsd unfavouredCodec;
        private final int l;
        private Codec tokenCodec;
        private int[] favoured;

        Population(final Bhsd favouredCodec, final Codec tokenCodec, final int l, final Bhsd unfavouredCodec) {
            this.favouredCodec = favouredCodec;
            this.tokenCodec = tokenCodec;
            this.l = l;
            this.unfavouredCodec = unfavouredCodec;
        }

        @Override
        int[] decodeInts(final InputStream in, final int n, final Integer first) throws IOException {
            int[] table = new int[16];
            int smallest = Integer.MAX_VALUE;
            int last = 0;
            for (int k = -1; ; ) {
                final int value = favouredCodec.decode(in, last);
                // The k check keeps the very first value, even 0, from matching the initial last.
                if (k > -1 && (value == smallest || value == last)) {
                    favoured = new int[k+1];
                    System.arraycopy(table, 0, favoured, 0, k+1);
                    if (tokenCodec == null) {
                        // With k below 256 the tokens fit in one byte; otherwise the first 2-, 3-
                        // or 4-byte coding with h 256-l whose range reaches k is used.
                        if (k < 256) {
                            tokenCodec = BYTE1;
                        } else {
                            for (int b = 2; b < 5 && tokenCodec == null; b++) {
                                final Bhsd candidate = new Bhsd(b, 256-l, 0, 0);
                                if (k <= candidate.largest) tokenCodec = candidate;
                            }
                            if (tokenCodec == null) throw new IOException("Can't derive population token coding for K=" + k + ", L=" + l);
                        }
                    }

                    // All tokens are read before any unfavoured value, and unfavoured values are
                    // delta-chained only among themselves through last2.
                    final int[] values = tokenCodec.decodeInts(in, n, null);
                    for (int i = 0, last2 = 0; i < n; i++) {
                        final int index = values[i];
                        if (index == 0)
                            values[i] = last2 = unfavouredCodec.decode(in, last2);
                        else
                            values[i] = favoured[index - 1];
                    }
                    return values;
                }
                k++;
                if (k == table.length) {
                    final int[] grown = new int[table.length*2];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[k] = value;
                final int absSmallest = Math.abs(smallest);
                final int absValue = Math.abs(value);
                // smallest starts at Integer.MAX_VALUE, so the first value always replaces it; on
                // a tie such as -3 then 3, the positive 3 is kept.
                if (absSmallest > absValue) //keep the value with the smallest magnitude
                    smallest = value;
                else if (absSmallest == absValue) //but with plus sign on ties
                    smallest = absSmallest;
                last = value;
            }
        }

        /**
         * Applies the wrap of whichever codec produced each value, judged by whether the value
         * appears in the favoured table; a sorted copy allows a binary search.
         */
        void normalise(final int[] values) {
            final int[] sorted = favoured.clone();
            Arrays.sort(sorted);
            for (int i = 0; i < values.length; i++) {
                final Bhsd codec = (Arrays.binarySearch(sorted, values[i]) >= 0) ? favouredCodec : unfavouredCodec;
                if (codec.d != 0)
                    values[i] = codec.normalise(values[i]);
            }
        }
    }
}
