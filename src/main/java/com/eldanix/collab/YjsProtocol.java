package com.eldanix.collab;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Yjs sync protocol.
 *
 * Two app-level message types over WebSocket binary frames:
 *
 *   Type 0 — SYNC  (ydoc document data)
 *     [0][subtype][varuint8array payload]
 *     subtype 0 = SyncStep1  (state vector)
 *     subtype 1 = SyncStep2  (full state update)
 *     subtype 2 = Update     (incremental update)
 *
 *   Type 1 — AWARENESS  (user cursors/presence)
 *     [1][varuint8array payload]    →  inner payload = one awareness-protocol blob
 *
 * WebSocket binary frame:
 *   YjsProtocol.parseMsgType(frame) → AWARENESS / SYNC_* / UNKNOWN
 *   YjsProtocol.extractRelayBlob(frame) → bytes after the message type, for broadcast
 *   YjsProtocol.encodeSyncStep1(sv) / encodeSyncStep2(u) / encodeSyncUpdate(u)
 *   YjsProtocol.encodeAwarenessFromBlob(blob) — wrap blob to re-send
 *
 * The awareness protocol blob format:
 *   varuint: number of client entries
 *   per client: varuint clientId, varuint clock, varuint8array stateJson
 */
public final class YjsProtocol {

    public static final int MESSAGE_SYNC = 0;
    public static final int MESSAGE_AWARENESS = 1;
    public static final int SYNC_STEP1 = 0;
    public static final int SYNC_STEP2 = 1;
    public static final int SYNC_UPDATE = 2;

    private YjsProtocol() {}

    // ---------- varuint read/write ----------

    public static int readVarUint(byte[] data, int offset) {
        // Seven bits per byte, least significant group first; a set high bit means more bytes
        // follow. For example, 0xAC 0x02 gives 44 + (2 << 7) = 300. If the array ends while the
        // high bit is still set, the bits read so far are returned.
        int result = 0;
        int shift = 0;
        int i = offset;
        while (i < data.length) {
            int b = data[i++] & 0xFF;
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return result;
    }

    /**
     * Counts the bytes up to and including the one with a clear high bit, stopping at the array
     * end. It is 0 when offset is at or past the end.
     */
    public static int varUintSize(byte[] data, int offset) {
        int i = offset;
        while (i < data.length && (data[i++] & 0x80) != 0) {}
        return i - offset;
    }

    /**
     * 300 encodes as 0xAC 0x02. Negative ints are treated as unsigned 32-bit values and take five
     * bytes.
     */
    public static byte[] writeVarUint(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        int v = value;
        // Compare unsigned so values with the top bit set are fully encoded
        while (Integer.compareUnsigned(v, 0x7F) > 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
        out.write(v & 0x7F);
        return out.toByteArray();
    }

    public static void writeVarUintTo(ByteArrayOutputStream out, int value) {
        int v = value;
        while (Integer.compareUnsigned(v, 0x7F) > 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
        out.write(v & 0x7F);
    }

    public static byte[] writeVarUintByteArray(byte[] data) {
        byte[] lenBytes = writeVarUint(data.length);
        byte[] result = new byte[lenBytes.length + data.length];
        System.arraycopy(lenBytes, 0, result, 0, lenBytes.length);
        System.arraycopy(data, 0, result, lenBytes.length, data.length);
        return result;
    }

    /** Read a varuint8Array: varuint-prefixed byte array */
    public static byte[] readVarUintByteArray(byte[] data, int offset) {
        int len = readVarUint(data, offset);
        int lenSize = varUintSize(data, offset);
        int start = offset + lenSize;
        // Guard: clamp to available data to avoid ArrayIndexOutOfBounds
        int available = Math.max(0, data.length - start);
        // len is negative when the decoded value has bit 31 set. In that case everything that
        // remains is taken.
        int actualLen = len < 0 ? available : Math.min(len, available);
        if (actualLen < len) {
            System.err.println("[YjsProtocol] WARNING: varuint8array declared length " + len +
                " exceeds available data " + (data.length - start) +
                " at offset " + offset + ", truncating to " + actualLen);
        }
        byte[] result = new byte[actualLen];
        if (actualLen > 0) {
            System.arraycopy(data, start, result, 0, actualLen);
        }
        return result;
    }

    /** Returns the end offset of a varuint8Array starting at offset */
    public static int readVarUintByteArrayEnd(byte[] data, int offset) {
        int len = readVarUint(data, offset);
        int lenSize = varUintSize(data, offset);
        // Not clamped: the result can exceed data.length, or fall below offset when len is
        // negative. Callers must bound it.
        return offset + lenSize + len;
    }

    // ---------- Frame parsing ----------

    public enum MsgType { SYNC_STEP1, SYNC_STEP2, SYNC_UPDATE, AWARENESS, UNKNOWN }

    /**
     * Parse the message type from a binary WebSocket frame without consuming the payload.
     */
    public static MsgType parseMsgType(byte[] data) {
        if (data == null || data.length < 1) return MsgType.UNKNOWN;
        // For example, frame bytes 00 01 ... give SYNC_STEP2, and 01 ... gives AWARENESS.
        int msgType = readVarUint(data, 0);
        if (msgType == 1) return MsgType.AWARENESS;
        if (msgType == 0) {
            int offset = varUintSize(data, 0); // after msgType
            // A sync frame with no subtype byte is UNKNOWN.
            if (offset >= data.length) return MsgType.UNKNOWN;
            int syncType = readVarUint(data, offset);
            switch (syncType) {
                case 0: return MsgType.SYNC_STEP1;
                case 1: return MsgType.SYNC_STEP2;
                case 2: return MsgType.SYNC_UPDATE;
                default: return MsgType.UNKNOWN;
            }
        }
        return MsgType.UNKNOWN;
    }

    /** Extract sync payload (the ydoc update bytes) from SYNC frame */
    public static byte[] extractSyncPayload(byte[] data) {
        // A sync frame needs at least the type and subtype bytes. Anything shorter yields an empty
        // payload.
        if (data == null || data.length < 2) return new byte[0];
        int offset = varUintSize(data, 0); // after msgType
        offset += varUintSize(data, offset); // after syncType
        if (offset >= data.length) return new byte[0];
        return readVarUintByteArray(data, offset);
    }

    /** Extract raw awareness payload bytes from an AWARENESS frame.
     *  Returns the payload after [msgType=1] with the varuint8Array length prefix removed. */
    public static byte[] extractAwarenessPayload(byte[] data) {
        if (data == null || data.length < 2) return new byte[0];
        int offset = varUintSize(data, 0); // after msgType
        if (offset >= data.length) return new byte[0];
        return readVarUintByteArray(data, offset);
    }

    /**
     * Extract the relay blob from an AWARENESS frame: all bytes after the message type,
     * still varuint8array-wrapped.
     * Use this when re-encoding the blob into a new frame via {@link #encodeAwarenessFromBlob}.
     */
    public static byte[] extractRelayBlob(byte[] data) {
        if (data == null || data.length < 1) return new byte[0];
        int offset = varUintSize(data, 0); // after msgType
        if (offset >= data.length) return new byte[0];
        // Keeps the length prefix. For example, frame 01 03 aa bb cc gives 03 aa bb cc, which
        // encodeAwarenessFromBlob turns back into the same frame.
        byte[] result = new byte[data.length - offset];
        System.arraycopy(data, offset, result, 0, result.length);
        return result;
    }

    // ---------- Frame encoding ----------

    /** Build SyncStep1 frame from raw stateVector bytes */
    public static byte[] encodeSyncStep1(byte[] stateVector) {
        // Layout is [0][0][len][state vector], so an empty state vector gives 00 00 00.
        return concat(writeVarUint(MESSAGE_SYNC), writeVarUint(SYNC_STEP1),
                      writeVarUintByteArray(stateVector));
    }

    /** Build SyncStep2 frame from raw update bytes */
    public static byte[] encodeSyncStep2(byte[] update) {
        return concat(writeVarUint(MESSAGE_SYNC), writeVarUint(SYNC_STEP2),
                      writeVarUintByteArray(update));
    }

    /** Build SyncUpdate frame from raw update bytes */
    public static byte[] encodeSyncUpdate(byte[] update) {
        return concat(writeVarUint(MESSAGE_SYNC), writeVarUint(SYNC_UPDATE),
                      writeVarUintByteArray(update));
    }

    /** Build AWARENESS frame from a raw awareness payload (for freshly constructed payloads).
     *  Wraps the payload in a varuint8array. */
    public static byte[] encodeAwareness(byte[] rawAwarenessPayload) {
        return concat(writeVarUint(MESSAGE_AWARENESS), writeVarUintByteArray(rawAwarenessPayload));
    }

    /** Build AWARENESS frame directly from an already-prefixed blob (for re-broadcast).
     *  Computes: [varuint(1)] + blob — no additional varuint8array wrapping. */
    public static byte[] encodeAwarenessFromBlob(byte[] blob) {
        // blob must already start with its length prefix. A raw payload here would have its first
        // bytes read as the length.
        byte[] msgType = writeVarUint(MESSAGE_AWARENESS);
        byte[] result = new byte[msgType.length + blob.length];
        System.arraycopy(msgType, 0, result, 0, msgType.length);
        System.arraycopy(blob, 0, result, msgType.length, blob.length);
        return result;
    }

    // ---------- Awareness protocol parsing ----------

    /** A single client entry in the awareness payload */
    public static class AwarenessState {
        public final long clientId;
        public final long clock;
        /**
         * isRemoved also treats an empty string and the literal "null" as removal.
         */
        public final String stateJson; // null JSON → this is a removal entry

        public AwarenessState(long clientId, long clock, String stateJson) {
            this.clientId = clientId;
            this.clock = clock;
            this.stateJson = stateJson;
        }

        public boolean isRemoved() {
            return stateJson == null || "null".equals(stateJson) || stateJson.isEmpty();
        }
    }

    /**
     * Parse an awareness-protocol blob into per-client entries.
     *
     * Awareness payload format:
     *   varuint: numClients
     *   per client:
     *     varuint: clientId
     *     varuint: clock
     *     varuint8array: stateJson (UTF-8 bytes)
     */
    public static AwarenessState[] parseAwarenessPayload(byte[] payload) {
        if (payload == null || payload.length == 0) return new AwarenessState[0];
        int pos = 0;
        int count = readVarUint(payload, pos);
        pos += varUintSize(payload, pos);
        // Negative when the declared count has bit 31 set.
        if (count < 0) return new AwarenessState[0];
        // Each entry takes at least three bytes (clientId, clock, length prefix)
        int maxCount = (payload.length - pos) / 3;
        if (count > maxCount) count = maxCount;
        AwarenessState[] states = new AwarenessState[count];
        for (int i = 0; i < count; i++) {
            // Read as an int and widened to long, so an id with bit 31 set comes out negative.
            int clientId = readVarUint(payload, pos);
            pos += varUintSize(payload, pos);
            int clock = readVarUint(payload, pos);
            pos += varUintSize(payload, pos);
            byte[] strBytes = readVarUintByteArray(payload, pos);
            int end = readVarUintByteArrayEnd(payload, pos);
            // An end past the array, or below pos, jumps to the end. Any remaining entries then
            // read as clientId 0, clock 0 and state "", which isRemoved treats as removal.
            pos = (end < pos || end > payload.length) ? payload.length : end;
            String stateJson = new String(strBytes, StandardCharsets.UTF_8);
            states[i] = new AwarenessState(clientId, clock, stateJson);
        }
        return states;
    }

    /**
     * Build an awareness-protocol blob containing a single client removal entry.
     * Sets clock to Integer.MAX_VALUE to force acceptance over any prior update.
     */
    public static byte[] buildAwarenessRemovePayload(long clientId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarUintTo(out, 1); // 1 client entry
        // The cast keeps the low 32 bits of clientId, which are then written as unsigned.
        writeVarUintTo(out, (int) clientId);
        writeVarUintTo(out, Integer.MAX_VALUE); // forces recipients to accept this
        // The literal JSON "null" with length prefix 4 is what isRemoved recognises as removal.
        byte[] nullBytes = "null".getBytes(StandardCharsets.UTF_8);
        writeVarUintTo(out, nullBytes.length);
        out.write(nullBytes, 0, nullBytes.length);
        return out.toByteArray();
    }

    /**
     * Build an awareness-protocol blob containing a single client entry.
     */
    public static byte[] buildAwarenessSinglePayload(long clientId, int clock, String stateJson) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarUintTo(out, 1); // 1 client entry
        writeVarUintTo(out, (int) clientId);
        writeVarUintTo(out, clock);
        // stateJson must not be null. The length prefix counts UTF-8 bytes, not characters.
        byte[] stateBytes = stateJson.getBytes(StandardCharsets.UTF_8);
        writeVarUintTo(out, stateBytes.length);
        out.write(stateBytes, 0, stateBytes.length);
        return out.toByteArray();
    }

    // ---------- Helpers ----------

    private static byte[] concat(byte[]... arrays) {
        int totalLen = 0;
        for (byte[] a : arrays) totalLen += a.length;
        byte[] result = new byte[totalLen];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }
}
