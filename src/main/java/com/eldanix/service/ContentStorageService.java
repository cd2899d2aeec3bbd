/*
 * Keeps editor text and uploaded file bytes on the local filesystem under the configured storage
 * location, with a separate trash directory for soft delete, restore and purge. Text keys go
 * through resolveLocalTextPath, which accepts relative or absolute keys but refuses anything that
 * lands outside the storage root. File-byte methods keep only the last name element of any
 * incoming path and look it up under the root, or also under trash. The page and file-byte writers
 * call the disk-guard first, which compares usable space with the requested size plus a reserve
 * taken from ExternalConfig. Each S3 branch throws UnsupportedOperationException, and range reads
 * hand the caller an open, bounded stream inside StreamedContent.
 */
package com.eldanix.service;

import com.eldanix.config.ExternalConfig;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.exception.TrashObjectNotFoundException;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.FileStorageType;
import com.eldanix.util.BoundedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Spring builds the instance and passes ExternalConfig through the only constructor. The only
 * field is the final config reference, so concurrent calls share nothing but the filesystem
 * itself.
 */
@Service
public class ContentStorageService {

  /**
   * Shared by every S3 branch, so each S3 request fails with the same
   * UnsupportedOperationException text.
   */
  private static final String AWS_S3_NOT_ENABLED_MSG = "AWS S3 is not enabled or configured (desktop build).";
  /**
   * Prefix that the ContentStorageType switches concatenate with the rejected enum value.
   */
  private static final String UNSUPPORTED_STORAGE_TYPE_MSG = "Unsupported storage type: ";
  /**
   * Each method reads paths and limits from this object on every call instead of caching them, so
   * it always uses the current values from ExternalConfig.
   */
  private final ExternalConfig config;

  public ContentStorageService(ExternalConfig config) {
    this.config = config;
  }

  /**
   * Reserve kept free by the disk-guard: {@code totalSpaceBytes * fraction}, clamped to the
   * configured min/max from ExternalConfig.
   */
  private long computeDiskReserveBytes(long totalSpaceBytes) {
    // A negative configured minimum is clamped to zero, and the maximum is raised to the minimum
    // so the range can never be inverted.
    long min = Math.max(0L, config.getFileStorageDiskGuardReserveMinBytes());
    long max = Math.max(min, config.getFileStorageDiskGuardReserveMaxBytes());

    double fraction = config.getFileStorageDiskGuardReserveFraction();
    // A fraction that is NaN or negative becomes 0 and one above 1 becomes 1, so the product below
    // stays between zero and the total size.
    if (Double.isNaN(fraction) || fraction < 0.0) fraction = 0.0;
    if (fraction > 1.0) fraction = 1.0;

    // Example: total 500_000_000_000 bytes at fraction 0.05 gives 25_000_000_000. With min
    // 1_000_000_000 and max 10_000_000_000, the max step cuts that to 10_000_000_000.
    long frac = (long) Math.floor(totalSpaceBytes * fraction);
    long reserve = Math.max(min, frac);
    // Because max is at least min, the result always falls within [min, max], even when the
    // fraction part is below min.
    reserve = Math.min(max, reserve);
    return reserve;
  }

  /**
   * Disk-guard for local filesystem writes.
   *
   * <p>This checks the filesystem where {@code anyPathOnTargetFs} lives and enforces:
   * {@code usableSpace >= bytesToWrite + reserve}.
   *
   * <p>On insufficient space, this throws {@link StorageLimitExceededException}.
   */
  public void assertLocalDiskHasSpace(Path anyPathOnTargetFs, long bytesToWrite, String operationLabel) {
    // With the guard switched off in config, every write proceeds without looking at free space.
    if (!config.isFileStorageDiskGuardEnabled()) {
      return;
    }
    // A null target path skips the check rather than failing the caller's write.
    if (anyPathOnTargetFs == null) {
      return;
    }
    // A negative request counts as zero, so only the reserve itself has to fit.
    if (bytesToWrite < 0) bytesToWrite = 0L;

    try {
      Path p = anyPathOnTargetFs.toAbsolutePath().normalize();
      // getFileStore needs a path that exists. For a file not yet written, the parent directories
      // are created and the store is read from the parent instead.
      if (!Files.exists(p)) {
        Path parent = p.getParent();
        if (parent != null) {
          // createDirectories is idempotent; keep it best-effort.
          Files.createDirectories(parent);
          p = parent;
        }
      }

      // If the path still does not exist here, for example one with no parent, getFileStore throws
      // and the generic catch below lets the write go ahead.
      FileStore store = Files.getFileStore(p);
      long usable = store.getUsableSpace();
      long total = store.getTotalSpace();
      long reserve = computeDiskReserveBytes(total);

      // Example: usable 12_000_000_000, reserve 10_000_000_000 and request 3_000_000_000 gives
      // 12e9 < 13e9, so the write is blocked. With a request of 2e9 it passes exactly at equality.
      boolean ok = usable >= (bytesToWrite + reserve);
      if (!ok) {
        // A null or blank label falls back to "write" in the exception message.
        String op = (operationLabel == null || operationLabel.isBlank()) ? "write" : operationLabel;
        throw new StorageLimitExceededException(
            "Disk-guard blocked " + op + ": usableBytes=" + usable +
                " reserveBytes=" + reserve +
                " requestedBytes=" + bytesToWrite
        );
      }
    } catch (StorageLimitExceededException e) {
      // Rethrown explicitly because the broader catch below would otherwise swallow the guard's
      // own refusal together with filesystem errors.
      throw e;
    } catch (Exception e) {
      // Non-fatal: disk-guard must not break normal flows if FS stats are unavailable.
    }
  }

  /** Overload without an operation label. */
  public void assertLocalDiskHasSpace(Path anyPathOnTargetFs, long bytesToWrite) {
    // Passing a null label makes the message read "write".
    assertLocalDiskHasSpace(anyPathOnTargetFs, bytesToWrite, null);
  }

  /** Checks the configured {@code file.storage.location} filesystem. */
  public void assertLocalDiskHasSpace(long bytesToWrite, String operationLabel) {
    // Checks the filesystem that holds the storage root. If the root does not exist yet, the
    // three-argument method creates its parent and measures there.
    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    assertLocalDiskHasSpace(baseDir, bytesToWrite, operationLabel);
  }

  /** Checks the configured {@code file.storage.location} filesystem with the "local-write" label. */
  public void assertLocalDiskHasSpace(long bytesToWrite) {
    // Convenience form used by writers that only know the byte count.
    assertLocalDiskHasSpace(bytesToWrite, "local-write");
  }

  // =========================
  // CONTENT (editor) storage
  // =========================

public String saveContent(String content, ContentStorageType storageType, String plainText) throws IOException {
    // A null type returns null before any I/O. DATABASE also returns null, and no file is written
    // for it.
    if (storageType == null) return null;
    switch (storageType) {
      case DATABASE:
        return null;

      case NETWORK_FILE:
      case LOCAL_FILE:
        // In desktop, "LOCAL_FILE" means "store under file.storage.location".
        String path = saveStringToLocal(content);
        // The plain-text copy is written to the returned absolute path plus _plain, and
        // loadPlainText rebuilds that name the same way. The two writes happen in sequence, so an
        // exception here leaves the main file already on disk.
        savePlainStringToLocal(path + "_plain", plainText);
        return path;

      case S3:
        throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default:
        throw new UnsupportedOperationException(UNSUPPORTED_STORAGE_TYPE_MSG + storageType);
    }
  }

  /**
   * contentPath can be the absolute path returned by saveContent or a relative page key.
   * resolveLocalTextPath rejects either one with SecurityException if it points outside the root,
   * and readString throws NoSuchFileException for a file that does not exist.
   */
  public String loadContent(String contentPath, ContentStorageType storageType) throws IOException {
    if (storageType == null) return null;

    switch (storageType) {
      case DATABASE:
        return null;

      case NETWORK_FILE:
      case LOCAL_FILE:
        Path target = resolveLocalTextPath(contentPath);
        return Files.readString(target, StandardCharsets.UTF_8);

      case S3:
        throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default:
        throw new UnsupportedOperationException(UNSUPPORTED_STORAGE_TYPE_MSG + storageType);
    }
  }

  /**
   * Reads the sibling written with the _plain suffix, for example pages/<id>/3 becomes
   * pages/<id>/3_plain.
   */
  public String loadPlainText(String contentPath, ContentStorageType storageType) throws IOException {
    if (storageType == null) return null;

    switch (storageType) {
      case DATABASE:
        return null;

      case LOCAL_FILE:
      case NETWORK_FILE:
        Path target = resolveLocalTextPath(contentPath + "_plain");
        return Files.readString(target, StandardCharsets.UTF_8);

      case S3:
        throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default:
        throw new UnsupportedOperationException(UNSUPPORTED_STORAGE_TYPE_MSG + storageType);
    }
  }

  /**
   * Only the file at contentPath is touched, and deleteIfExists turns a file that does not exist
   * into a silent no-op.
   */
  public void deleteContent(String contentPath, ContentStorageType storageType) throws IOException {
    if (storageType == null) return;

    switch (storageType) {
      case DATABASE:
        return;

      case LOCAL_FILE:
      case NETWORK_FILE:
        Path target = resolveLocalTextPath(contentPath);
        Files.deleteIfExists(target);
        return;

      case S3:
        throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default:
        throw new UnsupportedOperationException(UNSUPPORTED_STORAGE_TYPE_MSG + storageType);
    }
  }

  /**
   * The value is trimmed and uppercased before valueOf, so " local_file " maps to LOCAL_FILE. A
   * blank or unrecognised value falls back to DATABASE instead of throwing.
   */
  public ContentStorageType configuredDefaultContentStorageType() {
    String raw = config.getDefaultContentStorageType();
    if (raw == null || raw.trim().isEmpty()) {
      return ContentStorageType.DATABASE;
    }
    try {
      return ContentStorageType.valueOf(raw.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      return ContentStorageType.DATABASE;
    }
  }

  // ----- Page (folder) helpers -----

  public String buildPagePublishedBasePath(UUID pageId, Long version) {
    // A null version becomes 0. For example, version 3 yields pages/<pageId>/3.
    if (pageId == null) throw new IllegalArgumentException("pageId is required");
    long v = version == null ? 0L : version;
    // The returned string names the content file itself, not a folder. saveStringAtPath creates
    // pages/<pageId> as the parent and writes files named 3 and 3_plain inside it.
    return "pages/" + pageId + "/" + v;
  }

  public String buildPageDraftBasePath(UUID pageId) {
    if (pageId == null) throw new IllegalArgumentException("pageId is required");
    // The draft key is fixed per page, so each save replaces the previous draft.
    return "pages/" + pageId + "/draft";
  }

  /**
   * Save published content for a page version under pages/{pageId}/{version}.
   * - LOCAL/NETWORK_FILE: writes files under that directory (plus _plain).
   * @return base path (or null for DATABASE)
   */
  public String savePagePublishedContent(UUID pageId, Long version, ContentStorageType storageType,
                                        String content, String plainText) throws IOException {
    // For null or DATABASE nothing is written and null is returned, which tells the caller the
    // content lives elsewhere.
    if (storageType == null || storageType == ContentStorageType.DATABASE) {
      return null;
    }

    // A null pageId throws IllegalArgumentException here, before either file is written.
    String basePath = buildPagePublishedBasePath(pageId, version);

    // Store full content + plain text at deterministic keys/paths.
    saveStringAtPath(basePath, storageType, content);
    // The plain text is written after the full content. If this second write fails, the
    // full-content file has already been replaced.
    saveStringAtPath(basePath + "_plain", storageType, plainText);

    // Returns a relative key, which later reads resolve under the current storage root.
    return basePath;
  }

  /**
   * Save/overwrite draft content for a page under pages/{pageId}/draft.
   */
  public void savePageDraftContent(UUID pageId, ContentStorageType storageType,
                                  String draftContent, String draftPlain) throws IOException {
    // Same filter as the published save: null or DATABASE returns without touching disk.
    if (storageType == null || storageType == ContentStorageType.DATABASE) {
      return;
    }

    String basePath = buildPageDraftBasePath(pageId);

    // Each call overwrites both draft files through the temp-file-and-move path in
    // saveStringAtPath.
    saveStringAtPath(basePath, storageType, draftContent);
    saveStringAtPath(basePath + "_plain", storageType, draftPlain);
  }

  /**
   * Delete draft content for a page.
   */
  public void deletePageDraftContent(UUID pageId, ContentStorageType storageType) throws IOException {
    // Deleting for DATABASE or a null type does nothing, matching the save side.
    if (storageType == null || storageType == ContentStorageType.DATABASE) {
      return;
    }

    String basePath = buildPageDraftBasePath(pageId);

    // Both deletes use deleteIfExists, so removing a draft that was never saved does not fail.
    deleteStringAtPath(basePath, storageType);
    deleteStringAtPath(basePath + "_plain", storageType);
  }

  // ----- internal: write/delete by path for page folder storage -----

  private void saveStringAtPath(String keyOrPath, ContentStorageType storageType, String content) throws IOException {
    // A null content becomes an empty file. The bytes are encoded before the switch so the
    // disk-guard receives the exact UTF-8 length.
    byte[] bytes = (content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));

    // Public callers exclude null before reaching this switch, because switching on a null enum
    // throws NullPointerException.
    switch (storageType) {
      case DATABASE:
        return;

      case LOCAL_FILE:
      case NETWORK_FILE: {
        // Resolution enforces that the key stays inside the storage root before any directory is
        // created.
        Path target = resolveLocalTextPath(keyOrPath);
        Path parent = target.getParent();
        if (parent != null) {
          // Directories are created first so the guard measures an existing directory on the
          // target filesystem rather than falling back.
          Files.createDirectories(parent);
          assertLocalDiskHasSpace(parent, bytes.length, "saveStringAtPath");
        }
        // The temp file sits in the same directory as the target, for example draft.tmp-<uuid>, so
        // the move stays on one filesystem and can be a rename.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp-" + UUID.randomUUID());
        // CREATE_NEW fails if the name already exists. The random suffix keeps concurrent writers
        // to the same key from colliding on the temp file.
        Files.write(tmp, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
          // With ATOMIC_MOVE a reader sees either the old file or the complete new one, never a
          // partly written target.
          Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
          // Filesystems that cannot rename atomically still get the content moved into place, but
          // the replacement is no longer atomic.
          Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return;
      }

      case S3:
        throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default:
        throw new UnsupportedOperationException(UNSUPPORTED_STORAGE_TYPE_MSG + storageType);
    }
  }

  private void deleteStringAtPath(String keyOrPath, ContentStorageType storageType) throws IOException {
    switch (storageType) {
      case DATABASE:
        return;

      case LOCAL_FILE:
      case NETWORK_FILE: {
        // The same containment check as on write applies, so a delete cannot reach outside the
        // storage root.
        Path target = resolveLocalTextPath(keyOrPath);
        Files.deleteIfExists(target);
        return;
      }

      case S3:
        throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default:
        throw new UnsupportedOperationException(UNSUPPORTED_STORAGE_TYPE_MSG + storageType);
    }
  }


/**
 * Shared by every text read, write and delete. A null or blank key throws IllegalArgumentException
 * rather than resolving to the root itself.
 */
private Path resolveLocalTextPath(String keyOrPath) {
  if (keyOrPath == null || keyOrPath.isBlank()) {
    throw new IllegalArgumentException("path/key is required");
  }

  // The storage root is re-read from config on each call and made absolute, so a relative setting
  // is taken against the working directory.
  Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();

  // Absolute paths are used as given; relative keys are resolved under baseDir.
  Path candidate = Paths.get(keyOrPath);
  // Example with root /data/store: key pages/x/draft gives /data/store/pages/x/draft, while ../etc
  // normalizes to /data/etc.
  Path resolved = candidate.isAbsolute()
      ? candidate.toAbsolutePath().normalize()
      : baseDir.resolve(candidate).toAbsolutePath().normalize();

  // Prevent path traversal outside baseDir
  if (!resolved.startsWith(baseDir)) {
    // Path.startsWith compares whole name elements, so /data/store2/a does not count as inside
    // /data/store and is refused here as well.
    throw new SecurityException("Refusing to access path outside of file.storage.location: " + keyOrPath);
  }

  return resolved;
}

  /**
   * Each call writes a new file named <uuid>.txt directly in the root and returns its absolute
   * path as a string, which saveContent hands back to its caller.
   */
  private String saveStringToLocal(String content) throws IOException {
    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Files.createDirectories(baseDir);
    String filePath = baseDir.resolve(UUID.randomUUID() + ".txt").toString();
    // A null content is written as an empty file.
    Files.writeString(Paths.get(filePath), content == null ? "" : content, StandardCharsets.UTF_8);
    return filePath;
  }

  /**
   * Writes straight to the given path without resolveLocalTextPath. It relies on filePath being
   * the path just produced by saveStringToLocal plus _plain.
   */
  private String savePlainStringToLocal(String filePath, String content) throws IOException {
    Files.writeString(Paths.get(filePath), content == null ? "" : content, StandardCharsets.UTF_8);
    return filePath;
  }

  // =========================
  // FILE BYTES storage
  // =========================

  public String saveFileBytes(byte[] fileBytes, String extension) throws IOException {
    String fsType = effectiveStorageType();
    switch (fsType) {
      case "LOCAL":
        return saveToLocalFile(fileBytes, extension);

      case "S3":
        throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default:
        throw new UnsupportedOperationException("Unsupported file.storage.type: " + fsType);
    }
  }

  /** Returns the configured file storage type (trimmed), or LOCAL when unset. */
  public String saveFileStorageType() {
    // Unlike effectiveStorageType, this trims but keeps the case, so a configured "local" is
    // returned as "local".
    String fsType = config.getStorageType();
    return (fsType == null || fsType.trim().isEmpty()) ? "LOCAL" : fsType.trim();
  }

  /**
   * The type comes from config, not from the object, and LOCAL lookups use only the file name part
   * of pathOrKey.
   */
  public Optional<byte[]> loadFileBytes(String pathOrKey) throws IOException {
    String fsType = effectiveStorageType();
    switch (fsType) {
    case "LOCAL":
      return loadFromLocalFile(pathOrKey);

    case "S3":
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

    default:
      throw new UnsupportedOperationException("Unsupported file.storage.type: " + fsType);
    }
  }

  /**
   * Load file bytes by file name only (any directory part of the path is ignored).
   * For LOCAL storage, extracts filename from stored path and loads from base directory.
   */
  public Optional<byte[]> loadFileBytesPublic(String pathOrKey) throws IOException {
    // Only LOCAL and S3 are recognised here. Any other configured type reaches the final throw.
    String fsType = effectiveStorageType();
    if ("LOCAL".equals(fsType)) {
      Path filenameOnly = Paths.get(pathOrKey).getFileName();
      // loadFromLocalFile reduces the path to its name again and makes the root absolute, so the
      // lookup ends up the same as loadFileBytes.
      Path safePath = Paths.get(config.getFileStorageLocation()).resolve(filenameOnly).normalize();
      return loadFromLocalFile(safePath.toString());
    } else if ("S3".equals(fsType)) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    throw new UnsupportedOperationException("Unsupported file.storage.type: " + fsType);
  }

  /**
   * Soft delete by file name. Example: /old/root/abc.png is looked up as <root>/abc.png. The
   * result is null when the file does not exist, otherwise the name it received in trash.
   */
  public String deleteFileBytes(String pathOrKey) throws IOException {
    return switch (effectiveStorageType()) {
      case "LOCAL" -> {
        Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
        Path filenameOnly = Paths.get(pathOrKey).getFileName();
        Path src = baseDir.resolve(filenameOnly).normalize();

        // A name of ".." resolves to <root>/.. and normalizes to the root's parent, which fails
        // this check and throws SecurityException.
        if (!src.startsWith(baseDir)) {
          throw new SecurityException("Refusing to delete outside base dir: " + src);
        }
        if (!Files.exists(src)) {
          yield null;
        } else {
          Path moved = toTrashLocal(src);
          // The trash name can differ from the original when a file of the same name was already
          // in trash, so callers keep this value for restore or purge.
          yield moved.getFileName().toString();
        }
      }

      case "S3" -> throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

      default -> throw new UnsupportedOperationException("Unsupported type");
    };
  }

  /**
   * Looks the name up in trash and moves it back under the root, replacing any live file of that
   * name. A name that does not exist in trash throws TrashObjectNotFoundException.
   */
  public void restoreFileBytes(String pathOrKey) throws IOException {
    switch (effectiveStorageType()) {
    case "LOCAL": {
      Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
      Path filenameOnly = Paths.get(pathOrKey).getFileName();
      Path inTrash = trashDir.resolve(filenameOnly).normalize();

      if (!Files.exists(inTrash)) {
        throw new TrashObjectNotFoundException(pathOrKey);
      }

      fromTrashLocal(inTrash);
      return;
    }

    case "S3":
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

    default:
      throw new UnsupportedOperationException("Unsupported type");
    }
  }

  /**
   * A blank setting means LOCAL. Otherwise the value is trimmed and uppercased, so " s3 " becomes
   * "S3" and matches the string cases in the switches.
   */
  private String effectiveStorageType() {
    String type = config.getStorageType();
    return (type == null || type.isBlank()) ? "LOCAL" : type.trim().toUpperCase();
  }

  /**
   * Example: extension ".png" gives <uuid>.png. The extension is appended verbatim, so it must
   * carry its own dot, and a null or empty one gives .bin.
   */
  private String saveToLocalFile(byte[] fileBytes, String extension) throws IOException {
    String ext = (extension == null || extension.isEmpty()) ? ".bin" : extension;
    String fileName = UUID.randomUUID() + ext;

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Files.createDirectories(baseDir);

    int len = (fileBytes == null) ? 0 : fileBytes.length;
    // The guard runs before the path check and the write, and throws StorageLimitExceededException
    // when space plus reserve is short.
    assertLocalDiskHasSpace(baseDir, len, "saveToLocalFile");

    Path full = baseDir.resolve(fileName).normalize();
    // The containment check covers extension text that contains separators or dot segments. These
    // could otherwise normalize to a path outside the root.
    if (!full.startsWith(baseDir)) {
      throw new SecurityException("Path traversal attempt blocked");
    }

    // Files.write with default options creates or truncates the file. The absolute path is
    // returned, and later reads strip it back to the file name.
    Files.write(full, (fileBytes == null) ? new byte[0] : fileBytes);
    return full.toString();
  }

  /**
   * Outcomes: a name outside the root or a file that does not exist gives an empty Optional, while
   * an unreadable file throws IOException. Otherwise the whole file is read into memory.
   */
  private Optional<byte[]> loadFromLocalFile(String rawPathOrKey) throws IOException {
    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();

    Path filenameOnly = Paths.get(rawPathOrKey).getFileName();
    Path safePath = baseDir.resolve(filenameOnly).normalize();

    if (!safePath.startsWith(baseDir)) {
      return Optional.empty();
    }

    if (!Files.exists(safePath)) {
      return Optional.empty();
    }

    if (!Files.isReadable(safePath)) {
      throw new IOException("File is not readable: " + safePath);
    }

    return Optional.of(Files.readAllBytes(safePath));
  }

  // =========================
  // TRASH helpers (LOCAL)
  // =========================

  private Path toTrashLocal(Path src) throws IOException {
    Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
    Files.createDirectories(trashDir);

    Path dst = trashDir.resolve(src.getFileName());

    // On a name clash, abc.png becomes abc-<current millis>.png. A name whose only dot is at index
    // 0, such as .env, keeps the whole name as base with no extension.
    if (Files.exists(dst)) {
      String name = src.getFileName().toString();
      int dot = name.lastIndexOf('.');
      String base = (dot > 0) ? name.substring(0, dot) : name;
      String ext = (dot > 0) ? name.substring(dot) : "";
      dst = trashDir.resolve(base + "-" + System.currentTimeMillis() + ext);
    }

    // REPLACE_EXISTING only matters if the timestamped name is also taken. The returned path is
    // where the file now lives.
    return Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
  }

  private Path fromTrashLocal(Path fileInTrash) throws IOException {
    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    // Restores under the same file name the file carries in trash, so a timestamped trash name
    // stays timestamped in live storage.
    Path dst = baseDir.resolve(fileInTrash.getFileName()).normalize();

    if (!dst.startsWith(baseDir)) {
      throw new SecurityException("Refusing to restore outside base dir: " + dst);
    }

    // Any live file with that name is overwritten by the restored one.
    return Files.move(fileInTrash, dst, StandardCopyOption.REPLACE_EXISTING);
  }

  public String getS3Bucket() {
    // Returns the configured bucket name as is. Nothing else in this class uses it.
    return config.getS3BucketName();
  }

/**
 * Reads the live copy first and falls back to trash. A file renamed with a timestamp in trash is
 * only found when that trash name is passed.
 */
public Optional<byte[]> loadFileBytesIncludingDeleted(String pathOrKey) throws IOException {
  String type = effectiveStorageType();
  switch (type) {
    case "LOCAL": {
      Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();

      // Accept either "abc.png" or relative-like paths; strip to filename to be safe
      Path filenameOnly = Paths.get(pathOrKey).getFileName();

      // 1) Try normal (live) location
      Path primary = baseDir.resolve(filenameOnly).normalize();
      // An unreadable live file is treated like an absent one, so the trash copy can be returned
      // instead.
      if (primary.startsWith(baseDir) && Files.exists(primary) && Files.isReadable(primary)) {
        return Optional.of(Files.readAllBytes(primary));
      }

      // 2) If not found, try trash location
      Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
      Path inTrash = trashDir.resolve(filenameOnly).normalize();
      if (Files.exists(inTrash) && Files.isReadable(inTrash)) {
        return Optional.of(Files.readAllBytes(inTrash));
      }

      return Optional.empty();
    }

    case "S3":
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);

    default:
      throw new UnsupportedOperationException("Unsupported type: " + type);
    }
  }

  // =========================
  // Streaming API (LOCAL)
  // =========================

  public java.util.Optional<StreamedContent> openFileStream(String pathOrKey) throws IOException {
    // A null or blank key gives an empty Optional. Any non-LOCAL type, including S3, throws with
    // the S3 message.
    if (pathOrKey == null || pathOrKey.isBlank()) return java.util.Optional.empty();
    if (!"LOCAL".equals(effectiveStorageType())) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    Path baseDir = java.nio.file.Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path filenameOnly = java.nio.file.Paths.get(pathOrKey).getFileName();
    // Only the last name element is used, so directory parts in stored absolute paths are ignored.
    Path file = baseDir.resolve(filenameOnly).normalize();

    if (!file.startsWith(baseDir)) {
      return java.util.Optional.empty();
    }
    if (java.nio.file.Files.exists(file) && java.nio.file.Files.isReadable(file)) {
      // The size is read before the stream is opened. The caller receives an open stream and is
      // responsible for closing it.
      long size = java.nio.file.Files.size(file);
      java.io.InputStream in = java.nio.file.Files.newInputStream(file, java.nio.file.StandardOpenOption.READ);
      return java.util.Optional.of(new StreamedContent(in, size));
    }
    return java.util.Optional.empty();
  }

  /**
   * Stream variant of the live-then-trash lookup. The first readable match wins, and its size is
   * reported alongside the stream.
   */
  public java.util.Optional<StreamedContent> openFileStreamIncludingDeleted(String pathOrKey) throws IOException {
    if (pathOrKey == null || pathOrKey.isBlank()) return java.util.Optional.empty();
    if (!"LOCAL".equals(effectiveStorageType())) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    Path baseDir = java.nio.file.Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path trashDir = java.nio.file.Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
    Path filenameOnly = java.nio.file.Paths.get(pathOrKey).getFileName();

    Path primary = baseDir.resolve(filenameOnly).normalize();
    if (primary.startsWith(baseDir) && java.nio.file.Files.exists(primary) && java.nio.file.Files.isReadable(primary)) {
      long size = java.nio.file.Files.size(primary);
      java.io.InputStream in = java.nio.file.Files.newInputStream(primary, java.nio.file.StandardOpenOption.READ);
      return java.util.Optional.of(new StreamedContent(in, size));
    }

    Path inTrash = trashDir.resolve(filenameOnly).normalize();
    if (java.nio.file.Files.exists(inTrash) && java.nio.file.Files.isReadable(inTrash)) {
      long size = java.nio.file.Files.size(inTrash);
      java.io.InputStream in = java.nio.file.Files.newInputStream(inTrash, java.nio.file.StandardOpenOption.READ);
      return java.util.Optional.of(new StreamedContent(in, size));
    }

    return java.util.Optional.empty();
  }

  /**
   * Plain alias of openFileStream, with the same lookup and the same empty results.
   */
  public java.util.Optional<StreamedContent> openFileStreamPublic(String pathOrKey) throws IOException {
    return openFileStream(pathOrKey);
  }

  /**
   * Any exception, such as an invalid path string, is reported as false instead of propagating.
   */
  public boolean fileExists(String rawPathOrKey) {
    if (rawPathOrKey == null || rawPathOrKey.isBlank()) return false;
    try {
      Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
      Path safeName = Paths.get(rawPathOrKey).getFileName();
      Path safePath = baseDir.resolve(safeName).normalize();
      return safePath.startsWith(baseDir) && Files.exists(safePath);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns empty for blank input, a name that resolves outside the root, a file that does not
   * exist, or any error while reading the size.
   */
  public java.util.Optional<Long> getFileSize(String rawPathOrKey) {
    if (rawPathOrKey == null || rawPathOrKey.isBlank()) {
      return java.util.Optional.empty();
    }
    try {
      Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
      Path safeName = Paths.get(rawPathOrKey).getFileName();
      Path safePath = baseDir.resolve(safeName).normalize();

      if (!safePath.startsWith(baseDir)) {
        return java.util.Optional.empty();
      }
      if (!Files.exists(safePath)) {
        return java.util.Optional.empty();
      }
      return java.util.Optional.of(Files.size(safePath));
    } catch (Exception e) {
      return java.util.Optional.empty();
    }
  }

  /**
   * Each S3 transfer method below only throws UnsupportedOperationException. No data is read from
   * the passed stream or file.
   */
  public void uploadLocalFileToS3(java.nio.file.Path localFile, String objectKey, String contentType) throws IOException {
    throw new UnsupportedOperationException("S3 is not supported in desktop ContentStorageService");
  }

  public String initiateS3MultipartUpload(String objectKey, String contentType) {
    throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
  }

  public void uploadS3MultipartPart(String objectKey, String uploadId, int partNumber, java.io.InputStream inputStream, long partSize) throws IOException {
    throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
  }

  public void completeS3MultipartUpload(String objectKey, String uploadId) {
    throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
  }

  public void abortS3MultipartUpload(String objectKey, String uploadId) {
    throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
  }

  /**
   * LOCAL range stream. Uses FileChannel positioning and returns a bounded InputStream.
   * start/end are inclusive.
   */
  public Optional<StreamedContent> openFileStreamRange(String pathOrKey, long start, long endInclusive) throws IOException {
    if (pathOrKey == null || pathOrKey.isBlank()) return Optional.empty();
    if (!"LOCAL".equals(effectiveStorageType())) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();
    Path file = baseDir.resolve(filenameOnly).normalize();

    if (!file.startsWith(baseDir)) return Optional.empty();
    if (!Files.exists(file) || !Files.isReadable(file)) return Optional.empty();

    long total = Files.size(file);
    if (total <= 0) {
      throw new IllegalArgumentException("Invalid range start=" + start + " end=" + endInclusive + " total=" + total);
    }

    if (start < 0 || endInclusive < start || endInclusive >= total) {
      throw new IllegalArgumentException("Invalid range start=" + start + " end=" + endInclusive + " total=" + total);
    }

    // Use FileChannel for real seeking
    java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(file, StandardOpenOption.READ);
    // Positioning the channel skips straight to the start offset instead of reading and discarding
    // the preceding bytes.
    ch.position(start);

    // Closing the returned stream closes the channel, so the caller must close the StreamedContent
    // stream to release the file handle.
    java.io.InputStream raw = java.nio.channels.Channels.newInputStream(ch);
    // The bound stops reads at endInclusive even though the channel could continue to end of file.
    // The length passed is end minus start plus one.
    java.io.InputStream bounded = new BoundedInputStream(raw, (endInclusive - start) + 1);

    return Optional.of(new StreamedContent(bounded, (endInclusive - start) + 1));
  }

  /**
   * Same validation as the live-only range read, but the file is taken from trash when the live
   * copy is outside the root, does not exist or is unreadable.
   */
  public Optional<StreamedContent> openFileStreamRangeIncludingDeleted(String pathOrKey, long start, long endInclusive) throws IOException {
    if (pathOrKey == null || pathOrKey.isBlank()) return Optional.empty();
    if (!"LOCAL".equals(effectiveStorageType())) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();

    Path primary = baseDir.resolve(filenameOnly).normalize();
    Path chosen = primary;

    // chosen keeps the live path unless this branch switches it to the trash copy or returns
    // empty.
    if (!primary.startsWith(baseDir) || !Files.exists(primary) || !Files.isReadable(primary)) {
      Path inTrash = trashDir.resolve(filenameOnly).normalize();
      if (Files.exists(inTrash) && Files.isReadable(inTrash)) {
        chosen = inTrash;
      } else {
        return Optional.empty();
      }
    }

    long total = Files.size(chosen);
    if (total <= 0) {
      throw new IllegalArgumentException("Invalid range start=" + start + " end=" + endInclusive + " total=" + total);
    }

    if (start < 0 || endInclusive < start || endInclusive >= total) {
      throw new IllegalArgumentException("Invalid range start=" + start + " end=" + endInclusive + " total=" + total);
    }

    java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(chosen, StandardOpenOption.READ);
    ch.position(start);

    java.io.InputStream raw = java.nio.channels.Channels.newInputStream(ch);
    java.io.InputStream bounded = new BoundedInputStream(raw, (endInclusive - start) + 1);

    return Optional.of(new StreamedContent(bounded, (endInclusive - start) + 1));
  }

  /**
   * Live size first, then trash size. Any exception gives an empty Optional rather than an error.
   */
  public java.util.Optional<Long> getFileSizeIncludingDeleted(String rawPathOrKey) {
    if (rawPathOrKey == null || rawPathOrKey.isBlank()) {
      return java.util.Optional.empty();
    }
    try {
      Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
      Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
      Path safeName = Paths.get(rawPathOrKey).getFileName();

      Path primary = baseDir.resolve(safeName).normalize();
      if (primary.startsWith(baseDir) && Files.exists(primary)) {
        return java.util.Optional.of(Files.size(primary));
      }

      Path inTrash = trashDir.resolve(safeName).normalize();
      if (Files.exists(inTrash)) {
        return java.util.Optional.of(Files.size(inTrash));
      }

      return java.util.Optional.empty();
    } catch (Exception e) {
      return java.util.Optional.empty();
    }
  }

  // ---------------------------------------------------------------------------------------------------------------
  // Storage type per object (LOCAL / S3) overloads
  // ---------------------------------------------------------------------------------------------------------------

  private FileStorageType resolveStorageType(FileStorageType explicit) {
    if (explicit != null) return explicit;
    try {
      return FileStorageType.valueOf(effectiveStorageType());
    } catch (Exception e) {
      return FileStorageType.LOCAL;
    }
  }

  /**
   * Save bytes and persist pathOrKey.
   * If storageType is null, uses configured global effectiveStorageType().
   */
  public String saveFileBytes(byte[] fileBytes, String extension, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return saveToLocalFile(fileBytes, extension);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  /**
   * Stream upload into LOCAL storage without buffering the whole file (desktop LOCAL only).
   */
  public String saveFileStream(InputStream content, long size, String extension, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    if (st != FileStorageType.LOCAL) {
      throw new UnsupportedOperationException("Unsupported storage type: " + st);
    }

    String ext = (extension == null || extension.isEmpty()) ? ".bin" : extension;
    // Naming follows saveToLocalFile: a random UUID plus the given extension, or .bin when none is
    // given.
    String fileName = UUID.randomUUID() + ext;

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Files.createDirectories(baseDir);

    assertLocalDiskHasSpace(baseDir, Math.max(0L, size), "saveToLocalFile");

    Path full = baseDir.resolve(fileName).normalize();
    if (!full.startsWith(baseDir)) {
      throw new SecurityException("Path traversal attempt blocked");
    }

    try {
      // Files.copy without REPLACE_EXISTING fails if the name already exists, which the random
      // name avoids. The input stream is not closed here and stays owned by the caller.
      Files.copy(content, full);
    } catch (IOException | RuntimeException failed) {
      // A failed copy removes the partly written file before the original exception is rethrown,
      // so no truncated upload is left under the root.
      Files.deleteIfExists(full);
      throw failed;
    }

    return full.toString();
  }

  /**
   * Save bytes under an explicit filename.
   */
  public String saveFileBytesAs(byte[] fileBytes, String fileName, FileStorageType storageType) throws IOException {
    if (fileName == null || fileName.isBlank()) {
      throw new IllegalArgumentException("fileName is required");
    }
    // Directory parts are dropped, so a/b/report.pdf becomes report.pdf. A bare "." or ".." is
    // rejected below with IllegalArgumentException.
    String safeFileName = Paths.get(fileName).getFileName().toString();
    if (safeFileName.isBlank() || ".".equals(safeFileName) || "..".equals(safeFileName)) {
      throw new IllegalArgumentException("Invalid fileName: " + fileName);
    }

    FileStorageType st = resolveStorageType(storageType);
    if (st == FileStorageType.LOCAL) {
      return saveToLocalFileAs(fileBytes, safeFileName);
    }

    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  /**
   * Save bytes under an explicit filename using the configured default storage type.
   */
  public String saveFileBytesAs(byte[] fileBytes, String fileName) throws IOException {
    // Passing null makes resolveStorageType use the configured type.
    return saveFileBytesAs(fileBytes, fileName, null);
  }

  /**
   * Unlike the UUID writers, this targets a caller-chosen name. CREATE with TRUNCATE_EXISTING
   * overwrites an existing file of that name in place, without the temp-file step.
   */
  private String saveToLocalFileAs(byte[] fileBytes, String safeFileName) throws IOException {
    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Files.createDirectories(baseDir);

    int len = (fileBytes == null) ? 0 : fileBytes.length;
    assertLocalDiskHasSpace(baseDir, len, "saveToLocalFileAs");

    Path full = baseDir.resolve(safeFileName).normalize();
    if (!full.startsWith(baseDir)) {
      throw new SecurityException("Path traversal attempt blocked");
    }

    // overwrite on replace
    Files.write(full, (fileBytes == null) ? new byte[0] : fileBytes,
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

    return full.toString();
  }

  /**
   * The typed overloads from here on resolve the type once and delegate LOCAL to the same
   * name-only lookups as the config-driven methods.
   */
  public Optional<byte[]> loadFileBytes(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return loadFromLocalFile(pathOrKey);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  public Optional<byte[]> loadFileBytesIncludingDeleted(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return loadLocalFileBytesIncludingDeleted(pathOrKey);
    }

    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  /**
   * Same live-then-trash order as the single-argument loadFileBytesIncludingDeleted, with an extra
   * blank check that returns empty.
   */
  private Optional<byte[]> loadLocalFileBytesIncludingDeleted(String pathOrKey) throws IOException {
    if (pathOrKey == null || pathOrKey.isBlank()) {
      return Optional.empty();
    }

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();

    // 1) Try normal (live) location
    Path primary = baseDir.resolve(filenameOnly).normalize();
    if (primary.startsWith(baseDir) && Files.exists(primary) && Files.isReadable(primary)) {
      return Optional.of(Files.readAllBytes(primary));
    }

    // 2) If not found, try trash location
    Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
    Path inTrash = trashDir.resolve(filenameOnly).normalize();
    if (Files.exists(inTrash) && Files.isReadable(inTrash)) {
      return Optional.of(Files.readAllBytes(inTrash));
    }

    return Optional.empty();
  }

  /**
   * Stream read for a given type. A null type uses config, and LOCAL reads only the live location.
   */
  public Optional<StreamedContent> openFileStream(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return openLocalFileStream(pathOrKey);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  public Optional<StreamedContent> openFileStreamIncludingDeleted(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return openLocalFileStreamIncludingDeleted(pathOrKey);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  public Optional<StreamedContent> openFileStreamRange(String pathOrKey, FileStorageType storageType, long start, long endInclusive) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return openLocalFileStreamRange(pathOrKey, false, start, endInclusive);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  public Optional<StreamedContent> openFileStreamRangeIncludingDeleted(String pathOrKey, FileStorageType storageType, long start, long endInclusive) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return openLocalFileStreamRange(pathOrKey, true, start, endInclusive);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  private Optional<StreamedContent> openLocalFileStream(String pathOrKey) throws IOException {
    if (pathOrKey == null || pathOrKey.isBlank()) {
      return Optional.empty();
    }

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();
    Path file = baseDir.resolve(filenameOnly).normalize();

    if (!file.startsWith(baseDir)) {
      return Optional.empty();
    }

    if (Files.exists(file) && Files.isReadable(file)) {
      long size = Files.size(file);
      InputStream in = Files.newInputStream(file, StandardOpenOption.READ);
      return Optional.of(new StreamedContent(in, size));
    }

    return Optional.empty();
  }

  private Optional<StreamedContent> openLocalFileStreamIncludingDeleted(String pathOrKey) throws IOException {
    if (pathOrKey == null || pathOrKey.isBlank()) {
      return Optional.empty();
    }

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();

    Path primary = baseDir.resolve(filenameOnly).normalize();
    if (primary.startsWith(baseDir) && Files.exists(primary) && Files.isReadable(primary)) {
      long size = Files.size(primary);
      InputStream in = Files.newInputStream(primary, StandardOpenOption.READ);
      return Optional.of(new StreamedContent(in, size));
    }

    Path inTrash = trashDir.resolve(filenameOnly).normalize();
    if (Files.exists(inTrash) && Files.isReadable(inTrash)) {
      long size = Files.size(inTrash);
      InputStream in = Files.newInputStream(inTrash, StandardOpenOption.READ);
      return Optional.of(new StreamedContent(in, size));
    }

    return Optional.empty();
  }

  /**
   * One implementation for both typed range reads. With includeDeleted false only the live file
   * counts, and with true an unusable live file falls back to trash.
   */
  private Optional<StreamedContent> openLocalFileStreamRange(String pathOrKey, boolean includeDeleted, long start, long endInclusive) throws IOException {
    if (pathOrKey == null || pathOrKey.isBlank()) {
      return Optional.empty();
    }

    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();

    Path primary = baseDir.resolve(filenameOnly).normalize();
    Path chosen = primary;

    if (includeDeleted) {
      if (!primary.startsWith(baseDir) || !Files.exists(primary) || !Files.isReadable(primary)) {
        Path inTrash = trashDir.resolve(filenameOnly).normalize();
        if (Files.exists(inTrash) && Files.isReadable(inTrash)) {
          chosen = inTrash;
        } else {
          return Optional.empty();
        }
      }
    } else {
      if (!primary.startsWith(baseDir)) {
        return Optional.empty();
      }
      if (!Files.exists(primary) || !Files.isReadable(primary)) {
        return Optional.empty();
      }
    }

    // The range checks come after the file is chosen, so they are measured against the size of
    // whichever copy will be streamed.
    long total = Files.size(chosen);
    if (total <= 0) {
      throw new IllegalArgumentException("Invalid range start=" + start + " end=" + endInclusive + " total=" + total);
    }
    if (start < 0 || endInclusive < start || endInclusive >= total) {
      throw new IllegalArgumentException("Invalid range start=" + start + " end=" + endInclusive + " total=" + total);
    }

    java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(chosen, StandardOpenOption.READ);
    ch.position(start);

    InputStream raw = java.nio.channels.Channels.newInputStream(ch);
    InputStream bounded = new BoundedInputStream(raw, (endInclusive - start) + 1);

    return Optional.of(new StreamedContent(bounded, (endInclusive - start) + 1));
  }

  /**
   * A type that is neither LOCAL nor S3 yields false here instead of throwing.
   */
  public boolean fileExists(String rawPathOrKey, FileStorageType storageType) {
    FileStorageType st = resolveStorageType(storageType);
    if (st == FileStorageType.LOCAL) {
      return fileExists(rawPathOrKey);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    return false;
  }

  /**
   * Same pattern as fileExists: S3 throws, and any type other than LOCAL or S3 yields an empty
   * Optional.
   */
  public Optional<Long> getFileSize(String rawPathOrKey, FileStorageType storageType) {
    FileStorageType st = resolveStorageType(storageType);
    if (st == FileStorageType.LOCAL) {
      return getFileSize(rawPathOrKey);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    return Optional.empty();
  }

  public Optional<Long> getFileSizeIncludingDeleted(String rawPathOrKey, FileStorageType storageType) {
    FileStorageType st = resolveStorageType(storageType);
    if (st == FileStorageType.LOCAL) {
      return getFileSizeIncludingDeleted(rawPathOrKey);
    }
    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }
    return Optional.empty();
  }

  /**
   * Soft delete: for LOCAL moves file to trash and returns moved filename (null if the file does not exist).
   */
  public String deleteFileBytes(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      return deleteLocalFileBytes(pathOrKey);
    }

    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  /**
   * Name-only resolution with a containment check that throws SecurityException. The returned name
   * is the one restore and permanentlyDeleteTrashFileBytes expect.
   */
  private String deleteLocalFileBytes(String pathOrKey) throws IOException {
    Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();
    Path src = baseDir.resolve(filenameOnly).normalize();

    if (!src.startsWith(baseDir)) {
      throw new SecurityException("Refusing to delete outside base dir: " + src);
    }

    if (!Files.exists(src)) {
      return null;
    }

    Path moved = toTrashLocal(src);
    return moved.getFileName().toString();
  }

  /**
   * Delegates LOCAL to restoreLocalFileBytes, which checks trash containment before moving the
   * file back.
   */
  public void restoreFileBytes(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      restoreLocalFileBytes(pathOrKey);
      return;
    }

    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  /**
   * Permanently delete the object for the given storage type.
   * For LOCAL this removes the file from both the live file storage and the trash location.
   */
  public void permanentlyDeleteFileBytes(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      // The same name is used in both places, so a trash copy renamed with a timestamp is only
      // removed when that trash name is passed.
      Path filenameOnly = Paths.get(pathOrKey).getFileName();
      // Delete from live location
      Path baseDir = Paths.get(config.getFileStorageLocation()).toAbsolutePath().normalize();
      Path live = baseDir.resolve(filenameOnly).normalize();
      if (!live.startsWith(baseDir)) {
        throw new SecurityException("Refusing to delete outside base dir: " + live);
      }
      Files.deleteIfExists(live);
      // Also delete from trash location if it exists there
      Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
      Path inTrash = trashDir.resolve(filenameOnly).normalize();
      if (!inTrash.startsWith(trashDir)) {
        throw new SecurityException("Refusing to delete outside trash dir: " + inTrash);
      }
      Files.deleteIfExists(inTrash);
      return;
    }

    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  /**
   * Permanently delete ONLY the trash copy (name returned by deleteFileBytes) for the given storage type,
   * leaving the live file untouched.
   */
  public void permanentlyDeleteTrashFileBytes(String pathOrKey, FileStorageType storageType) throws IOException {
    FileStorageType st = resolveStorageType(storageType);

    if (st == FileStorageType.LOCAL) {
      Path filenameOnly = Paths.get(pathOrKey).getFileName();
      Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
      Path inTrash = trashDir.resolve(filenameOnly).normalize();
      if (!inTrash.startsWith(trashDir)) {
        throw new SecurityException("Refusing to delete outside trash dir: " + inTrash);
      }
      Files.deleteIfExists(inTrash);
      return;
    }

    if (st == FileStorageType.S3) {
      throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
    }

    throw new UnsupportedOperationException("Unsupported storage type: " + st);
  }

  /**
   * Staged S3 uploads are not available here. Both methods throw without reading the stream.
   */
  public long appendFileBytesToS3Object(String objectKey, java.io.InputStream inputStream, long maxBytes, String contentType) throws java.io.IOException {
    throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
  }

  public void completeS3StagedUpload(String stagingObjectKey, String finalObjectKey) {
    throw new UnsupportedOperationException(AWS_S3_NOT_ENABLED_MSG);
  }

  /**
   * The name is resolved under trash and must stay inside it. A file that does not exist in trash
   * throws TrashObjectNotFoundException before anything moves.
   */
  private void restoreLocalFileBytes(String pathOrKey) throws IOException {
    Path trashDir = Paths.get(config.getTrashLocation()).toAbsolutePath().normalize();
    Path filenameOnly = Paths.get(pathOrKey).getFileName();
    Path inTrash = trashDir.resolve(filenameOnly).normalize();

    if (!inTrash.startsWith(trashDir)) {
      throw new SecurityException("Refusing to restore outside trash dir: " + inTrash);
    }

    if (!Files.exists(inTrash)) {
      throw new TrashObjectNotFoundException(pathOrKey);
    }

    fromTrashLocal(inTrash);
  }
}
