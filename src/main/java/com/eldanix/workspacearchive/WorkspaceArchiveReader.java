/*
 * Turns a zip stream into a WorkspaceArchive in three passes: it buffers entries in memory,
 * deserializes the named JSON parts, then checks blob hashes and the references to them. Only the
 * fixed set of JSON names and blobs/ entries named by a 64-hex hash are accepted, and any other
 * entry aborts the read. One byte budget is shared by all entries. Validation failures throw
 * InvalidArchiveException, and zip or JSON errors throw IOException, so no partly read archive is
 * returned. The manifest and workspace parts are mandatory, and the other lists default to empty.
 */
package com.eldanix.workspacearchive;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class WorkspaceArchiveReader {

    /**
     * A blob entry is named by the lowercase hex SHA-256 of its content; uppercase hex or a deeper
     * path does not match and is rejected as an unexpected entry.
     */
    private static final Pattern BLOB_NAME = Pattern.compile("blobs/[0-9a-f]{64}");
    /**
     * A person key has 1 to 40 characters and starts with a lowercase letter or digit: "ann.lee"
     * passes, while "-x" and "Ann" fail.
     */
    static final Pattern PERSON_KEY = Pattern.compile("[a-z0-9][a-z0-9._-]{0,39}");
    private static final Set<String> ROLES = Set.of("OWNER", "ADMIN", "MEMBER", "GUEST");
    private static final Set<String> JSON_PARTS = Set.of("manifest.json", "workspace.json", "users.json", "pages.json",
            "folders.json", "files.json", "inlineAttachments.json", "projects.json", "tasks.json", "comments.json");

    private final ObjectMapper mapper;
    private final long maxBytes;

    public WorkspaceArchiveReader(ObjectMapper mapper, long maxBytes) {
        // Copying first keeps the shared mapper unchanged while unknown JSON fields are ignored
        // here.
        this.mapper = mapper.copy().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.maxBytes = maxBytes;
    }

    public WorkspaceArchive read(InputStream zip) throws IOException {
        Map<String, byte[]> json = new HashMap<>();
        Map<String, byte[]> blobs = new HashMap<>();
        long total = 0;

        try (ZipInputStream in = new ZipInputStream(zip)) {
            ZipEntry e;
            // A repeated entry name overwrites the earlier bytes in its map, but both reads still
            // count toward total.
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                String name = e.getName();
                boolean isJson = JSON_PARTS.contains(name);
                boolean isBlob = BLOB_NAME.matcher(name).matches();
                if (!isJson && !isBlob) {
                    throw new InvalidArchiveException("Unexpected entry in archive: " + name);
                }
                // Each entry may use only what is left of the budget: with maxBytes 100 and 70
                // already read, this entry fails after 30 uncompressed bytes.
                byte[] bytes = readLimited(in, maxBytes - total);
                total += bytes.length;
                if (isJson) {
                    json.put(name, bytes);
                } else {
                    // The key is stripped to the bare hash so it can be compared with the computed
                    // digest and with Blob.sha256 references.
                    blobs.put(name.substring("blobs/".length()), bytes);
                }
            }
        }

        WorkspaceArchive archive = new WorkspaceArchive();
        archive.manifest = part(json, "manifest.json", WorkspaceArchive.Manifest.class);
        // A null manifest, a different format string or any version other than 1 is rejected
        // before the other parts are parsed.
        if (archive.manifest == null
                || !"layers-workspace-archive".equals(archive.manifest.format)
                || archive.manifest.version != 1) {
            throw new InvalidArchiveException("Not a layers-workspace-archive v1 archive");
        }

        archive.workspace = part(json, "workspace.json", WorkspaceArchive.Workspace.class);
        if (archive.workspace == null || archive.workspace.name == null || archive.workspace.name.isBlank()) {
            throw new InvalidArchiveException("workspace.json: name is required");
        }
        // Absent list parts, and parts whose JSON is null, become empty mutable lists, so the
        // checks below never see null lists.
        archive.users = list(json, "users.json", new TypeReference<List<WorkspaceArchive.User>>() {});
        archive.pages = list(json, "pages.json", new TypeReference<List<WorkspaceArchive.Page>>() {});
        archive.folders = list(json, "folders.json", new TypeReference<List<WorkspaceArchive.Folder>>() {});
        archive.files = list(json, "files.json", new TypeReference<List<WorkspaceArchive.File>>() {});
        archive.inlineAttachments = list(json, "inlineAttachments.json",
                new TypeReference<List<WorkspaceArchive.InlineAttachment>>() {});
        archive.projects = list(json, "projects.json", new TypeReference<List<WorkspaceArchive.Project>>() {});
        archive.tasks = list(json, "tasks.json", new TypeReference<List<WorkspaceArchive.Task>>() {});
        archive.comments = list(json, "comments.json", new TypeReference<List<WorkspaceArchive.Comment>>() {});

        for (Map.Entry<String, byte[]> entry : blobs.entrySet()) {
            // The name must equal the recomputed hash, so content altered after naming, or named
            // with the wrong hash, is refused.
            if (!sha256(entry.getValue()).equals(entry.getKey())) {
                throw new InvalidArchiveException("Blob content does not match its sha256: " + entry.getKey());
            }
        }
        archive.blobs.putAll(blobs);

        validate(archive);
        return archive;
    }

    private void validate(WorkspaceArchive archive) {
        Set<String> keys = new HashSet<>();
        int owners = 0;
        // An empty users list leaves owners at 0 and fails the check below, so at least the owner
        // user is required.
        for (WorkspaceArchive.User user : archive.users) {
            if (user.key == null || !PERSON_KEY.matcher(user.key).matches()) {
                throw new InvalidArchiveException("users.json: bad person key: " + user.key);
            }
            if (!keys.add(user.key)) {
                throw new InvalidArchiveException("users.json: duplicate key " + user.key);
            }
            if (user.role == null || !ROLES.contains(user.role)) {
                throw new InvalidArchiveException("users.json: bad role for " + user.key + ": " + user.role);
            }
            if ("OWNER".equals(user.role)) {
                owners++;
            }
            // requireBlob returns early on null, so an avatar is optional but must resolve when
            // present.
            requireBlob(archive, user.avatar, "avatar of " + user.key);
        }
        // Zero owners and two or more owners are both rejected.
        if (owners != 1) {
            throw new InvalidArchiveException("users.json: exactly one OWNER is required");
        }
        requireBlob(archive, archive.workspace.icon, "workspace icon");
        for (WorkspaceArchive.File file : archive.files) {
            // File content is mandatory, unlike avatars, icons and version contents, which may be
            // null.
            if (file.content == null) {
                throw new InvalidArchiveException("files.json: no content for " + file.id);
            }
            requireBlob(archive, file.content, "file " + file.id);
            for (WorkspaceArchive.Version version : file.versions) {
                requireBlob(archive, version.content, "version " + version.number + " of " + file.id);
            }
        }
        for (WorkspaceArchive.InlineAttachment attachment : archive.inlineAttachments) {
            requireBlob(archive, attachment.content, "inline attachment " + attachment.id);
        }
    }

    /**
     * A null reference means no blob is expected; a non-null one must name a blob present in the
     * archive. Blobs that nothing references are accepted and kept.
     */
    private static void requireBlob(WorkspaceArchive archive, WorkspaceArchive.Blob blob, String what) {
        if (blob == null) {
            return;
        }
        if (blob.sha256 == null || !archive.blobs.containsKey(blob.sha256)) {
            throw new InvalidArchiveException("Missing blob for " + what);
        }
    }

    /**
     * Unlike list(), a missing part here is an error; a JSON null still yields null, which the
     * callers above reject.
     */
    private <T> T part(Map<String, byte[]> json, String name, Class<T> type) throws IOException {
        byte[] bytes = json.get(name);
        if (bytes == null) {
            throw new InvalidArchiveException("Missing " + name);
        }
        return mapper.readValue(bytes, type);
    }

    private <T> List<T> list(Map<String, byte[]> json, String name, TypeReference<List<T>> type)
            throws IOException {
        byte[] bytes = json.get(name);
        if (bytes == null) {
            return new ArrayList<>();
        }
        List<T> values = mapper.readValue(bytes, type);
        return values == null ? new ArrayList<>() : values;
    }

    // Reads the current entry, failing once the remaining size budget of the archive is used up.
    private static byte[] readLimited(InputStream in, long left) throws IOException {
        // The buffer grows with the entry, so memory use is bounded only by the byte budget.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        // read returns -1 at the end of the current entry, which ends the loop. The budget is
        // checked before writing: with 10 bytes left, an 11-byte chunk drives left to -1 and
        // throws.
        while ((n = in.read(buf)) > 0) {
            left -= n;
            if (left < 0) {
                throw new InvalidArchiveException("Archive is larger than allowed");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Produces 64 lowercase hex characters, the same form used in blob entry names, so the two can
     * be compared directly.
     */
    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unchecked, so it passes through the reader's callers without declarations; the controller
     * turns it into a 400 with this message.
     */
    public static final class InvalidArchiveException extends RuntimeException {
        public InvalidArchiveException(String message) {
            super(message);
        }
    }
}
