/*
 * Pulls VBA module source text and module names out of an Office macro container given as raw
 * bytes. read first asks streams to parse the compound file into named streams, using the header,
 * the FAT and DIFAT, the directory and the mini stream through chain and sectorOffset. If that
 * throws, the whole input is scanned as one unnamed stream instead. Each stream's bytes go through
 * moduleSources, which finds likely compressed module starts and hands them to decompress. read
 * merges names from the PROJECT stream and from Attribute VB_Name lines, plus the decoded text,
 * into one Project.
 */
package com.eldanix.inspect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal OLE compound-file reader plus a VBA source decompressor. It reads
 * module <i>source</i> out of a {@code vbaProject.bin}; no macro is executed.
 *
 * <p>The container walk decodes only what it needs (header, FAT/DIFAT, the
 * directory, and each stream's bytes — mini or regular sectors). The source
 * scan looks for the {@code Attribut} marker near the start of a compressed
 * module; a candidate is only kept when it actually decompresses to text that
 * starts with {@code Attribute VB_}.
 *
 * <p>Every sector chain is bounded by the sector count, module names are
 * capped, and per-module and total source sizes are capped, so a truncated or
 * malformed {@code vbaProject.bin} yields whatever could be decoded.
 */
final class VbaProjectReader {

    /** What was read out of {@code vbaProject.bin}. */
    record Project(boolean present, Set<String> modules, String source) {}

    /** {@code D0 CF 11 E0 A1 B1 1A E1} — the OLE compound-file header. */
    private static final byte[] OLE_SIGNATURE = {
            (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
            (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1
    };

    /**
     * Eight bytes is one run of literals under a single flag byte, so a module's opening Attribute
     * line shows up uncompressed right after the first flag byte.
     */
    private static final byte[] ATTRIBUT = "Attribut".getBytes(StandardCharsets.ISO_8859_1);

    private static final int MAX_SOURCE_BYTES_PER_MODULE = 2 * 1024 * 1024;
    /**
     * Counted in chars, which equal bytes under ISO-8859-1.
     */
    private static final int MAX_SOURCE_BYTES_TOTAL = 8 * 1024 * 1024;
    private static final int MAX_STREAMS = 4096;

    /**
     * Captures the name from PROJECT stream lines such as Module=Sheet1, stopping at a slash or
     * line end; (?m) lets ^ match at every line.
     */
    private static final Pattern PROJECT_MODULE =
            Pattern.compile("(?im)^(?:Module|Class|BaseClass|Document)=([^/\\r\\n]{1,128})");
    private static final Pattern VB_NAME =
            Pattern.compile("(?i)Attribute\\s+VB_Name\\s*=\\s*\"([^\"]{1,128})\"");

    private VbaProjectReader() {}

    /**
     * Null or shorter input is false; otherwise all eight leading bytes must match.
     */
    static boolean isCompoundFile(byte[] bytes) {
        if (bytes == null || bytes.length < OLE_SIGNATURE.length) return false;
        for (int i = 0; i < OLE_SIGNATURE.length; i++) {
            if (bytes[i] != OLE_SIGNATURE[i]) return false;
        }
        return true;
    }

    /**
     * Any IOException or runtime exception from streams, including out-of-range reads in u16 and
     * u32, switches to the flat-blob scan. present becomes true on a project stream name or on any
     * decoded module source.
     */
    static Project read(byte[] compound) {
        List<Stream> streams;
        try {
            streams = streams(compound);
        } catch (IOException | RuntimeException e) {
            // A corrupt container still gets scanned as a flat blob.
            streams = List.of(new Stream("", compound == null ? new byte[0] : compound));
        }

        boolean present = false;
        LinkedHashSet<String> modules = new LinkedHashSet<>();
        StringBuilder source = new StringBuilder();
        for (Stream stream : streams) {
            String name = stream.name();
            if (name.equalsIgnoreCase("_VBA_PROJECT") || name.equalsIgnoreCase("dir") || name.equalsIgnoreCase("PROJECT")) {
                present = true;
            }
            if (name.equalsIgnoreCase("PROJECT")) {
                // ISO-8859-1 maps each byte to one char, so the regex sees every byte and decoding
                // cannot fail.
                Matcher m = PROJECT_MODULE.matcher(new String(stream.data(), StandardCharsets.ISO_8859_1));
                while (m.find() && modules.size() < 100) modules.add(m.group(1).trim());
            }
            for (String candidate : moduleSources(stream.data())) {
                // A candidate that would pass the total cap ends the scan of this stream only;
                // later streams may still add shorter candidates.
                if (source.length() + candidate.length() > MAX_SOURCE_BYTES_TOTAL) break;
                present = true;
                source.append(candidate).append('\n');
                Matcher m = VB_NAME.matcher(candidate);
                while (m.find() && modules.size() < 100) modules.add(m.group(1));
            }
        }
        return new Project(present, modules, source.toString());
    }

    /**
     * For every {@code Attribut} literal, tries a container header ({@code 01})
     * either four bytes before it (preceded by a zero flag byte) or three bytes
     * before it, and keeps each candidate that decompresses to text starting
     * with {@code Attribute VB_}.
     */
    static List<String> moduleSources(byte[] data) {
        List<String> sources = new ArrayList<>();
        // Starting at 4 keeps data[i - 4] in range; at most 512 candidates are kept.
        for (int i = 4; i + ATTRIBUT.length <= data.length && sources.size() < 512; i++) {
            if (!matchesAt(data, i, ATTRIBUT)) continue;
            int header = -1;
            // Compressed chunk: container byte 01, two chunk-header bytes, then flag byte 0 for
            // eight literals, so the marker is four bytes after the container byte. Raw chunk: no
            // flag byte, so the text starts three bytes after it.
            if (data[i - 1] == 0 && data[i - 4] == 1) {
                header = i - 4;
            } else if (data[i - 3] == 1) {
                header = i - 3;
            }
            if (header < 0) continue;
            byte[] decompressed = decompress(data, header, MAX_SOURCE_BYTES_PER_MODULE);
            if (decompressed.length == 0) continue;
            String text = new String(decompressed, StandardCharsets.ISO_8859_1);
            // 13 is the length of Attribute VB_, compared ignoring case; byte runs that decompress
            // to anything else are dropped.
            if (text.regionMatches(true, 0, "Attribute VB_", 0, 13)) {
                sources.add(text);
            }
        }
        return sources;
    }

    /**
     * Decompresses a compressed VBA container. {@code data[offset]} is the
     * container header ({@code 0x01}); the result is bounded by {@code max}.
     * Returns the decompressed prefix; a malformed chunk stops decoding and
     * returns whatever was already produced.
     */
    static byte[] decompress(byte[] data, int offset, int max) {
        // Returns an empty array unless offset points at a 01 container byte.
        if (offset < 0 || offset >= data.length || data[offset] != 1) return new byte[0];
        // Starts small and grows through ensure, never past max.
        byte[] out = new byte[Math.min(max, 64 * 1024)];
        int o = 0;
        int pos = offset + 1;
        while (pos + 2 <= data.length && o < max) {
            int header = u16(data, pos);
            // Bits 12 to 14 must hold signature 3. Example: header 0xB123 has (0xB & 7) = 3, the
            // compressed flag 0x8000 set and size field 0x123, so the chunk ends 0x123 + 3 = 294
            // bytes after its header starts.
            if (((header >> 12) & 0x7) != 0x3) break;
            // Clipped to the data length so a truncated chunk decodes up to the end of the input.
            int end = Math.min(data.length, pos + (header & 0x0FFF) + 3);
            boolean compressed = (header & 0x8000) != 0;
            pos += 2;
            int decompressedStart = o;
            if (!compressed) {
                // A raw chunk holds 4096 bytes; fewer are copied only at the end of data or at
                // max, and pos still moves a full 4096.
                int n = Math.min(Math.min(4096, data.length - pos), max - o);
                out = ensure(out, o + n, max);
                System.arraycopy(data, pos, out, o, n);
                o += n;
                pos += 4096;
                continue;
            }
            tokens:
            while (pos < end && o < max) {
                // Each flag byte covers up to eight tokens, lowest bit first: 0 is one literal
                // byte, 1 a two-byte copy token.
                int flags = data[pos++] & 0xFF;
                for (int bit = 0; bit < 8 && pos < end && o < max; bit++) {
                    if ((flags & (1 << bit)) == 0) {
                        out = ensure(out, o + 1, max);
                        out[o++] = data[pos++];
                        continue;
                    }
                    if (pos + 2 > end) break tokens;
                    int token = u16(data, pos);
                    pos += 2;
                    // Copy tokens may only reach back into the current chunk's output; with none
                    // produced yet the prefix so far is returned.
                    int difference = o - decompressedStart;
                    if (difference <= 0) return Arrays.copyOf(out, o);
                    // Offset bits grow with how much of the chunk is decoded, at least 4. Example:
                    // difference 20 gives 19, needing 5 bits, so lengthMask is 0x07FF; token
                    // 0x1803 yields length 3 + 3 = 6 and offset (0x1800 >>> 11) + 1 = 4.
                    int bitCount = Math.max(4, 32 - Integer.numberOfLeadingZeros(difference - 1));
                    int lengthMask = 0xFFFF >>> bitCount;
                    int length = Math.min((token & lengthMask) + 3, max - o);
                    int copyOffset = ((token & ~lengthMask & 0xFFFF) >>> (16 - bitCount)) + 1;
                    if (copyOffset > difference) return Arrays.copyOf(out, o);
                    out = ensure(out, o + length, max);
                    // Byte-by-byte copying lets a copy overlap its own output: offset 1 with
                    // length 5 repeats the last byte five times.
                    for (int i = 0; i < length; i++) {
                        out[o] = out[o - copyOffset];
                        o++;
                    }
                }
            }
            // Moves to the next chunk header by the size field, whatever the token loop consumed.
            pos = end;
        }
        return Arrays.copyOf(out, o);
    }

    /**
     * Doubles capacity, or grows to needed if that is larger, capped at max; callers clip their
     * requests to max first.
     */
    private static byte[] ensure(byte[] buffer, int needed, int max) {
        if (needed <= buffer.length) return buffer;
        return Arrays.copyOf(buffer, Math.min(max, Math.max(needed, buffer.length * 2)));
    }

    /** One named stream of the OLE container. */
    record Stream(String name, byte[] data) {}

    /** Walks the compound file; throws for anything that is not one. */
    static List<Stream> streams(byte[] file) throws IOException {
        // The header fills the first 512 bytes; offset 30 holds the sector shift, 9 for 512-byte
        // and 12 for 4096-byte sectors.
        if (!isCompoundFile(file) || file.length < 512) throw new IOException("not a compound file");
        int sectorShift = u16(file, 30);
        if (sectorShift != 9 && sectorShift != 12) throw new IOException("sector size");
        int sectorSize = 1 << sectorShift;
        // Shift 6 means 64-byte mini sectors, the size passed to chain for mini streams below.
        if (u16(file, 32) != 6) throw new IOException("mini sector size");

        // Sectors after the header slot, rounded up: a 2560-byte file with 512-byte sectors has
        // (2048 + 511) / 512 = 4.
        int totalSectors = (int) ((file.length - sectorSize + (long) sectorSize - 1) / sectorSize);
        if (totalSectors <= 0) throw new IOException("empty");

        // Counts are clamped to totalSectors to bound the loops below.
        int numFat = (int) Math.min(u32(file, 44), totalSectors);
        int firstDir = (int) u32(file, 48);
        long miniCutoff = u32(file, 56);
        int firstMiniFat = (int) u32(file, 60);
        int firstDifat = (int) u32(file, 68);
        int numDifat = (int) Math.min(u32(file, 72), totalSectors);

        List<Integer> fatSectors = new ArrayList<>();
        // The header lists up to 109 FAT sector ids from offset 76; the int cast makes ids with
        // the top bit set, such as the format's free and end markers, negative, which ends the
        // list.
        for (int i = 0; i < 109 && fatSectors.size() < numFat; i++) {
            int sid = (int) u32(file, 76 + i * 4);
            if (sid < 0) break;
            fatSectors.add(sid);
        }
        // Each DIFAT sector holds sectorSize / 4 - 1 FAT sector ids and, in its last slot, the
        // next DIFAT sector; the walk stops after numDifat sectors or on an out-of-range id.
        for (int difat = firstDifat, n = 0; n < numDifat && difat >= 0 && difat < totalSectors; n++) {
            int at = sectorOffset(difat, sectorSize, file.length);
            int perSector = sectorSize / 4 - 1;
            for (int i = 0; i < perSector && fatSectors.size() < numFat; i++) {
                int sid = (int) u32(file, at + i * 4);
                if (sid >= 0) fatSectors.add(sid);
            }
            difat = (int) u32(file, at + perSector * 4);
        }

        // One table of next-sector links indexed by sector id, built from all FAT sectors in
        // order.
        int[] fat = new int[fatSectors.size() * (sectorSize / 4)];
        for (int s = 0; s < fatSectors.size(); s++) {
            int at = sectorOffset(fatSectors.get(s), sectorSize, file.length);
            for (int i = 0; i < sectorSize / 4; i++) fat[s * (sectorSize / 4) + i] = (int) u32(file, at + i * 4);
        }

        byte[] directory = chain(file, fat, firstDir, sectorSize, Long.MAX_VALUE, totalSectors);
        if (directory.length < 128) throw new IOException("directory");
        // The root entry, first in the directory, gives the mini stream's start sector at 116 and
        // its size at 120.
        long rootSize = u32(directory, 120);
        byte[] ministream = chain(file, fat, (int) u32(directory, 116), sectorSize, rootSize, totalSectors);
        byte[] miniFatBytes = chain(file, fat, firstMiniFat, sectorSize, Long.MAX_VALUE, totalSectors);
        int[] miniFat = new int[miniFatBytes.length / 4];
        for (int i = 0; i < miniFat.length; i++) miniFat[i] = (int) u32(miniFatBytes, i * 4);

        List<Stream> streams = new ArrayList<>();
        for (int e = 0; e + 128 <= directory.length && streams.size() < MAX_STREAMS; e += 128) {
            // Byte 66 of each 128-byte entry is the object type, so storages and the root are
            // skipped.
            if (directory[e + 66] != 2) continue; // only stream objects
            // The length in bytes includes the UTF-16 terminator, hence minus 2; capped at the
            // 64-byte name field.
            int nameLength = Math.min(64, u16(directory, e + 64));
            String name = nameLength >= 2
                    ? new String(directory, e, nameLength - 2, StandardCharsets.UTF_16LE) : "";
            int start = (int) u32(directory, e + 116);
            long size = Math.min(u32(directory, e + 120), file.length);
            // Streams under the cutoff live in 64-byte mini sectors inside the mini stream, linked
            // by the mini FAT; larger ones use regular sectors and the FAT.
            byte[] data = size < miniCutoff
                    ? chain(ministream, miniFat, start, 64, size, ministream.length / 64 + 1, true)
                    : chain(file, fat, start, sectorSize, size, totalSectors);
            streams.add(new Stream(name, data));
        }
        return streams;
    }

    private static byte[] chain(byte[] file, int[] fat, int start, int sectorSize,
                                long size, int maxSectors) throws IOException {
        return chain(file, fat, start, sectorSize, size, maxSectors, false);
    }

    private static byte[] chain(byte[] file, int[] fat, int start, int sectorSize,
                                long size, int maxSectors, boolean mini) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sid = start;
        // Stops on a negative or out-of-table id, once size bytes are read, or after maxSectors +
        // 1 steps, which ends a looping chain.
        for (int steps = 0; sid >= 0 && sid < fat.length && out.size() < size && steps++ <= maxSectors; sid = fat[sid]) {
            // Mini sectors index the mini stream directly; regular sectors go through sectorOffset
            // to skip the header slot.
            int at = mini ? sid * sectorSize : sectorOffset(sid, sectorSize, file.length);
            if (at < 0 || at >= file.length) break;
            // Takes a whole sector unless the file or the requested size runs out first.
            int n = (int) Math.min(Math.min(sectorSize, file.length - at), size - out.size());
            out.write(file, at, n);
        }
        return out.toByteArray();
    }

    private static int sectorOffset(int sid, int sectorSize, int length) throws IOException {
        // Sector 0 starts right after the header slot, so with 512-byte sectors sector 3 starts at
        // 2048. Long math avoids overflow; a negative id or a start past the end throws.
        long at = (sid + 1L) * sectorSize;
        if (sid < 0 || at + sectorSize > (long) length + sectorSize) throw new IOException("sector");
        return (int) at;
    }

    private static boolean matchesAt(byte[] data, int at, byte[] needle) {
        for (int i = 0; i < needle.length; i++) {
            if (data[at + i] != needle[i]) return false;
        }
        return true;
    }

    /**
     * Little-endian; throws IndexOutOfBoundsException unless both bytes lie inside the array.
     */
    private static int u16(byte[] bytes, int at) {
        if (at < 0 || at + 2 > bytes.length) throw new IndexOutOfBoundsException();
        return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8);
    }

    /**
     * Returned as long so values with the top bit set stay positive until callers cast to int.
     */
    private static long u32(byte[] bytes, int at) {
        if (at < 0 || at + 4 > bytes.length) throw new IndexOutOfBoundsException();
        return (bytes[at] & 0xFFL) | ((bytes[at + 1] & 0xFFL) << 8)
                | ((bytes[at + 2] & 0xFFL) << 16) | ((bytes[at + 3] & 0xFFL) << 24);
    }
}
