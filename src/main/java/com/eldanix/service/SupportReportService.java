/*
 * Records user support reports and serves them back to their owner or to an admin, either as
 * response objects or as downloadable zip archives. create validates and normalizes the request,
 * checks view rights on the referenced workspace and page, and gathers recent telemetry plus an
 * optional video problem report. It serializes all of that into the report's bundle JSON before
 * saving. An owner may later attach a zip upload; a repeat upload reuses the bundle row found by
 * report id. Downloads either wrap the stored JSON alone or rewrite the uploaded archive under
 * sanitized "desktop/" names and append the JSON, with the total uncompressed size capped.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.support.SupportReportCreateRequest;
import com.eldanix.dto.support.SupportReportResponse;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.dto.video.VideoProblemReportDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.SupportReport;
import com.eldanix.model.SupportReportBundle;
import com.eldanix.model.User;
import com.eldanix.repository.SupportReportBundleRepository;
import com.eldanix.repository.SupportReportRepository;
import com.eldanix.repository.UserRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class SupportReportService {

  /**
   * Severities are upper-cased before this lookup, so " high " passes as "HIGH" while "urgent" is
   * rejected.
   */
  private static final Set<String> ALLOWED_SEVERITIES = Set.of("LOW", "MEDIUM", "HIGH", "CRITICAL");
  private static final int MAX_MESSAGE_LEN = 4000;
  /**
   * 10 MiB (10,485,760 bytes) is used twice: as the cap on the raw uploaded zip and as the cap on
   * the combined uncompressed size of its entries when merging.
   */
  private static final long MAX_UPLOADED_BUNDLE_BYTES = 10L * 1024L * 1024L;
  private static final String DEFAULT_BUNDLE_CONTENT_TYPE = "application/zip";
  /**
   * Uploaded entries are always renamed under "desktop/", so this "report/" path cannot collide
   * with any of them.
   */
  private static final String REPORT_JSON_ENTRY = "report/support_bundle.json";

  private final SupportReportRepository supportReportRepository;
  private final SupportReportBundleRepository supportReportBundleRepository;
  private final UserRepository userRepository;
  private final AccessManager accessManager;
  private final TelemetryService telemetryService;
  private final VideoProblemReportService videoProblemReportService;
  private final ObjectMapper objectMapper;

  public SupportReportResponse create(
      UUID userId,
      SupportReportCreateRequest request,
      String deviceId,
      String sessionId,
      int telemetryLimit) {
    // Message, category, severity and limit are all validated before any access check or telemetry
    // lookup, so bad input fails without touching other services.
    if (request == null) throw new IllegalArgumentException("request is required");
    String message = normalizeMessage(request.getMessage());
    String category = normalizeCategory(request.getCategory());
    String severity = normalizeSeverity(request.getSeverity());
    int limit = clampTelemetryLimit(telemetryLimit);

    UUID workspaceId = request.getWorkspaceId();
    UUID pageId = request.getPageId();
    UUID videoId = request.getVideoId();

    // Workspace and page are checked only when present; either check may throw SecurityException
    // before anything is loaded or saved.
    if (workspaceId != null) {
      ensureViewAllowed(userId, workspaceId, "workspace");
    }
    if (pageId != null) {
      ensureViewAllowed(userId, pageId, "page");
    }

    List<TelemetryEventDTO> telemetryRecent = telemetryService.recentForUser(userId, limit);
    VideoProblemReportDTO videoReport = null;
    String correlationId = null;

    // Video diagnostics are collected only when a video is referenced, and that report's
    // correlation id is copied onto the support report.
    if (videoId != null) {
      videoReport = videoProblemReportService.buildReport(videoId, userId, deviceId, sessionId, limit);
      correlationId = videoReport.getCorrelationId();
    }

    SupportReport report = new SupportReport();
    report.setUserId(userId);
    report.setWorkspaceId(workspaceId);
    report.setPageId(pageId);
    report.setVideoId(videoId);
    report.setCategory(category);
    report.setSeverity(severity);
    report.setStatus("OPEN");
    report.setMessage(message);
    report.setPageUrl(trimToNull(request.getPageUrl()));
    report.setAppVersion(trimToNull(request.getAppVersion()));
    report.setDeviceId(trimToNull(deviceId));
    report.setSessionId(trimToNull(sessionId));
    report.setCorrelationId(trimToNull(correlationId));
    // The bundle JSON is a snapshot taken at creation time; later downloads replay this string
    // rather than regenerating it.
    report.setBundleJson(serializeBundle(userId, request, deviceId, sessionId, telemetryRecent, videoReport, correlationId, limit));

    SupportReport saved = supportReportRepository.save(report);
    // A just-created report has no uploaded bundle, so null metadata makes the response report no
    // bundle and null size, checksum and upload time.
    return toResponse(saved, (BundleMetadata) null);
  }

  public List<SupportReportResponse> listMine(UUID userId, int limit) {
    // A non-positive limit falls back to 20 and the result is clamped to 1..100, e.g. 0 gives 20
    // and 500 gives 100.
    int normalizedLimit = Math.max(1, Math.min(limit <= 0 ? 20 : limit, 100));
    List<SupportReport> reports = supportReportRepository
        .findByUserIdOrderByCreatedAtMsDesc(userId, PageRequest.of(0, normalizedLimit))
        .getContent();
    // Bundle metadata and users are fetched in one batch each for the whole page; reports with no
    // match get null from these maps, and the response fields stay null.
    Map<UUID, BundleMetadata> bundleMetadataByReportId = loadBundleMetadata(reports);
    Map<UUID, User> usersById = loadReportUsers(reports);
    return reports.stream()
        .map(report -> toResponse(report, bundleMetadataByReportId.get(report.getId()), usersById.get(report.getUserId())))
        .toList();
  }

  public SupportReportResponse getMine(UUID userId, UUID reportId) {
    SupportReport report = loadMine(userId, reportId);
    // Single-report reads use the overload that looks up the report's user by id.
    return toResponse(report, loadBundleMetadata(report.getId()));
  }

  public Page<SupportReportResponse> listForAdmin(int page, int size) {
    // Negative page numbers become 0; size defaults to 50 when non-positive and is clamped to
    // 1..100.
    int normalizedPage = Math.max(0, page);
    int normalizedSize = Math.max(1, Math.min(size <= 0 ? 50 : size, 100));
    Page<SupportReport> reports = supportReportRepository.findAllByOrderByCreatedAtMsDesc(
        PageRequest.of(normalizedPage, normalizedSize));
    Map<UUID, BundleMetadata> bundleMetadataByReportId = loadBundleMetadata(reports.getContent());
    Map<UUID, User> usersById = loadReportUsers(reports.getContent());
    return reports.map(report -> toResponse(
        report,
        bundleMetadataByReportId.get(report.getId()),
        usersById.get(report.getUserId())));
  }

  public SupportReportResponse getForAdmin(UUID reportId) {
    SupportReport report = loadAny(reportId);
    return toResponse(report, loadBundleMetadata(report.getId()));
  }

  /**
   * loadMine scopes the lookup to this user, so another user's report id ends in
   * NoSuchElementException rather than a download.
   */
  public byte[] buildBundleZipForMine(UUID userId, UUID reportId) {
    SupportReport report = loadMine(userId, reportId);
    SupportReportBundle uploadedBundle = loadBundle(report.getId());
    if (uploadedBundle != null) {
      return mergeUploadedBundle(report, uploadedBundle);
    }
    return buildJsonBundleOnly(report);
  }

  /**
   * Same output as the owner path, but any report id is accepted.
   */
  public byte[] buildBundleZipForAdmin(UUID reportId) {
    SupportReport report = loadAny(reportId);
    SupportReportBundle uploadedBundle = loadBundle(report.getId());
    if (uploadedBundle != null) {
      return mergeUploadedBundle(report, uploadedBundle);
    }
    return buildJsonBundleOnly(report);
  }

  @Transactional
  public SupportReportResponse attachBundleForMine(UUID userId, UUID reportId, MultipartFile file) {
    SupportReport report = loadMine(userId, reportId);

    // file is checked only after loadMine, so a wrong report id fails before the upload is
    // inspected.
    if (file == null || file.isEmpty()) {
      throw new IllegalArgumentException("bundle file is required");
    }

    byte[] payload = readValidatedBundlePayload(file);
    // Reusing the existing row means a second upload for the same report overwrites the earlier
    // payload, name, type, size and checksum.
    SupportReportBundle bundle = supportReportBundleRepository.findByReportId(report.getId())
        .orElseGet(SupportReportBundle::new);
    bundle.setReportId(report.getId());
    bundle.setFilename(normalizeFilename(file.getOriginalFilename(), report.getId()));
    bundle.setContentType(normalizeContentType(file.getContentType()));
    // Size and checksum are taken from the validated bytes, not from anything the client declared.
    bundle.setSizeBytes((long) payload.length);
    bundle.setSha256(sha256Hex(payload));
    bundle.setPayload(payload);

    bundle = supportReportBundleRepository.save(bundle);
    supportReportRepository.save(report);
    return toResponse(report, bundle);
  }

  private byte[] buildJsonBundleOnly(SupportReport report) {
    // A null or blank stored JSON is replaced by a fixed placeholder object so the archive is
    // never empty.
    String json = report.getBundleJson() == null || report.getBundleJson().isBlank()
        ? "{\"ok\":false,\"code\":\"EMPTY_BUNDLE\"}"
        : report.getBundleJson();

    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The zip stream is closed before toByteArray is read; closing writes the archive's central
      // directory, without which the bytes would not form a complete zip.
      try (ZipOutputStream zos = new ZipOutputStream(bos)) {
        // Here the JSON sits at the archive root, unlike the merged path, which places it at
        // REPORT_JSON_ENTRY.
        zos.putNextEntry(new ZipEntry("support_bundle.json"));
        zos.write(json.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
      }
      return bos.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to build support bundle zip", e);
    }
  }

  private byte[] mergeUploadedBundle(SupportReport report, SupportReportBundle uploadedBundle) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Duplicates are judged on sanitized names: "a/./b" and "a/b" both become "desktop/a/b", and
      // only the first is kept.
      Set<String> seenEntries = new HashSet<>();
      // Running total of bytes copied across all entries; each copy receives only the budget left,
      // e.g. after a 6 MiB entry the rest may total at most 4 MiB.
      long totalUncompressed = 0;
      try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(uploadedBundle.getPayload()));
           ZipOutputStream zos = new ZipOutputStream(bos)) {
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
          String name = sanitizeUploadedEntryName(entry.getName());
          if (name == null || !seenEntries.add(name)) {
            // Closing the skipped entry advances the input past its data so the next getNextEntry
            // starts at the following entry.
            zis.closeEntry();
            continue;
          }
          zos.putNextEntry(new ZipEntry(name));
          totalUncompressed += copy(zis, zos, MAX_UPLOADED_BUNDLE_BYTES - totalUncompressed);
          zos.closeEntry();
          zis.closeEntry();
        }

        String json = report.getBundleJson() == null || report.getBundleJson().isBlank()
            ? "{\"ok\":false,\"code\":\"EMPTY_BUNDLE\"}"
            : report.getBundleJson();
        zos.putNextEntry(new ZipEntry(REPORT_JSON_ENTRY));
        zos.write(json.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
      }
      return bos.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to merge support bundle zip", e);
    }
  }

  private SupportReport loadMine(UUID userId, UUID reportId) {
    if (reportId == null) throw new IllegalArgumentException("reportId is required");
    // Matching on both id and owner keeps one user from reading another's report through this
    // path.
    return supportReportRepository.findByIdAndUserId(reportId, userId)
        .orElseThrow(() -> new NoSuchElementException("Support report not found"));
  }

  private SupportReport loadAny(UUID reportId) {
    if (reportId == null) throw new IllegalArgumentException("reportId is required");
    return supportReportRepository.findById(reportId)
        .orElseThrow(() -> new NoSuchElementException("Support report not found"));
  }

  private void ensureViewAllowed(UUID userId, UUID itemId, String itemLabel) {
    // EDIT is consulted only when VIEW is denied; holding either right is enough.
    boolean allowed = accessManager.hasPermission(userId.toString(), itemId, AccessRight.VIEW)
        || accessManager.hasPermission(userId.toString(), itemId, AccessRight.EDIT);
    if (!allowed) {
      throw new SecurityException("Access denied to " + itemLabel + ": " + itemId);
    }
  }

  private SupportReportBundle loadBundle(UUID reportId) {
    if (reportId == null) {
      return null;
    }
    return supportReportBundleRepository.findByReportId(reportId).orElse(null);
  }

  private BundleMetadata loadBundleMetadata(UUID reportId) {
    if (reportId == null) {
      return null;
    }
    // Reuses the batch IN query with a one-element set and keeps the first row, or null when no
    // bundle exists.
    return supportReportBundleRepository.findMetadataByReportIdIn(Set.of(reportId)).stream()
        .findFirst()
        .map(BundleMetadata::from)
        .orElse(null);
  }

  /**
   * Reports without an id are skipped, and an empty id set returns an empty map without querying
   * the repository.
   */
  private Map<UUID, BundleMetadata> loadBundleMetadata(List<SupportReport> reports) {
    Set<UUID> reportIds = new HashSet<>();
    for (SupportReport report : reports) {
      if (report.getId() != null) {
        reportIds.add(report.getId());
      }
    }
    if (reportIds.isEmpty()) {
      return Map.of();
    }
    Map<UUID, BundleMetadata> metadataByReportId = new LinkedHashMap<>();
    for (SupportReportBundleRepository.BundleMetadataProjection metadata :
        supportReportBundleRepository.findMetadataByReportIdIn(reportIds)) {
      metadataByReportId.put(metadata.getReportId(), BundleMetadata.from(metadata));
    }
    return metadataByReportId;
  }

  private Map<UUID, User> loadReportUsers(List<SupportReport> reports) {
    Set<UUID> userIds = new HashSet<>();
    for (SupportReport report : reports) {
      if (report.getUserId() != null) {
        userIds.add(report.getUserId());
      }
    }
    if (userIds.isEmpty()) {
      return Map.of();
    }
    Map<UUID, User> usersById = new LinkedHashMap<>();
    // Ids with no stored user are simply absent from the map.
    for (User user : userRepository.findAllById(userIds)) {
      usersById.put(user.getId(), user);
    }
    return usersById;
  }

  private String serializeBundle(
      UUID userId,
      SupportReportCreateRequest request,
      String deviceId,
      String sessionId,
      List<TelemetryEventDTO> telemetryRecent,
      VideoProblemReportDTO videoReport,
      String correlationId,
      int telemetryLimit) {
    // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put
    // here.
    Map<String, Object> bundle = new LinkedHashMap<>();
    bundle.put("generatedAtMs", System.currentTimeMillis());
    bundle.put("userId", userId);
    bundle.put("workspaceId", request.getWorkspaceId());
    bundle.put("pageId", request.getPageId());
    bundle.put("videoId", request.getVideoId());
    // Normalizes again from the raw request; the results equal those computed in create because
    // the same functions run on the same input.
    bundle.put("category", normalizeCategory(request.getCategory()));
    bundle.put("severity", normalizeSeverity(request.getSeverity()));
    bundle.put("message", normalizeMessage(request.getMessage()));
    bundle.put("pageUrl", trimToNull(request.getPageUrl()));
    bundle.put("appVersion", trimToNull(request.getAppVersion()));
    bundle.put("deviceId", trimToNull(deviceId));
    bundle.put("sessionId", trimToNull(sessionId));
    bundle.put("correlationId", trimToNull(correlationId));
    bundle.put("telemetryLimit", telemetryLimit);
    // Copies of client data and telemetry are stored, with empty collections instead of null so
    // the JSON always has these keys.
    bundle.put("clientData", request.getClientData() == null ? Map.of() : new LinkedHashMap<>(request.getClientData()));
    bundle.put("telemetryRecent", telemetryRecent == null ? List.of() : new ArrayList<>(telemetryRecent));
    // The videoProblemReport key is written only when a video report exists; otherwise it is
    // absent rather than null.
    if (videoReport != null) {
      bundle.put("videoProblemReport", videoReport);
    }

    try {
      return objectMapper.writeValueAsString(bundle);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Failed to serialize support bundle", e);
    }
  }

  private String normalizeMessage(String raw) {
    String m = trimToNull(raw);
    if (m == null) {
      throw new IllegalArgumentException("message is required");
    }
    // Length is measured after trimming, so padding whitespace does not count toward the
    // 4000-character limit.
    if (m.length() > MAX_MESSAGE_LEN) {
      throw new IllegalArgumentException("message is too long (max " + MAX_MESSAGE_LEN + ")");
    }
    return m;
  }

  private String normalizeCategory(String raw) {
    String c = trimToNull(raw);
    // Any non-blank category is accepted; only case is normalized, e.g. " bug " becomes "BUG".
    if (c == null) return "GENERAL";
    return c.toUpperCase(Locale.ROOT);
  }

  private String normalizeSeverity(String raw) {
    String s = trimToNull(raw);
    if (s == null) return "MEDIUM";
    String normalized = s.toUpperCase(Locale.ROOT);
    if (!ALLOWED_SEVERITIES.contains(normalized)) {
      // The error echoes the raw input, not the upper-cased form.
      throw new IllegalArgumentException("Unsupported severity: " + raw);
    }
    return normalized;
  }

  private int clampTelemetryLimit(int limit) {
    // Non-positive means "use default": 0 gives 200, and 5000 is cut to 1000.
    if (limit <= 0) return 200;
    return Math.min(limit, 1000);
  }

  private String trimToNull(String raw) {
    if (raw == null) return null;
    String trimmed = raw.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Converts the saved bundle entity to metadata; both two-argument overloads then look up the
   * report's user individually.
   */
  private SupportReportResponse toResponse(SupportReport report, SupportReportBundle bundle) {
    return toResponse(report, BundleMetadata.from(bundle), loadReportUser(report.getUserId()));
  }

  private SupportReportResponse toResponse(SupportReport report, BundleMetadata bundle) {
    return toResponse(report, bundle, loadReportUser(report.getUserId()));
  }

  private SupportReportResponse toResponse(SupportReport report, BundleMetadata bundle, User reportUser) {
    return new SupportReportResponse(
        report.getId(),
        report.getUserId(),
        reportUser != null ? trimToNull(reportUser.getName()) : null,
        reportUser != null ? trimToNull(reportUser.getEmail()) : null,
        report.getWorkspaceId(),
        report.getPageId(),
        report.getVideoId(),
        report.getCategory(),
        report.getSeverity(),
        report.getStatus(),
        report.getMessage(),
        report.getPageUrl(),
        report.getAppVersion(),
        report.getCorrelationId(),
        report.getCreatedAtMs(),
        report.getUpdatedAtMs(),
        bundle != null,
        bundle != null ? bundle.sizeBytes() : null,
        bundle != null ? bundle.sha256() : null,
        bundle != null ? bundle.uploadedAtMs() : null);
  }

  private User loadReportUser(UUID userId) {
    if (userId == null) {
      return null;
    }
    return userRepository.findById(userId).orElse(null);
  }

  private byte[] readValidatedBundlePayload(MultipartFile file) {
    try {
      // The isEmpty guard in the caller already rejects most empty files; this length check
      // repeats it on the bytes actually read.
      byte[] payload = file.getBytes();
      if (payload.length == 0) {
        throw new IllegalArgumentException("bundle file must not be empty");
      }
      // This bounds only the compressed upload; the uncompressed content is bounded later, during
      // merge, by copy.
      if (payload.length > MAX_UPLOADED_BUNDLE_BYTES) {
        throw new IllegalArgumentException("bundle file is too large (max " + MAX_UPLOADED_BUNDLE_BYTES + " bytes)");
      }
      validateZipPayload(payload);
      return payload;
    } catch (IOException e) {
      throw new IllegalStateException("Failed to read support bundle upload", e);
    }
  }

  private void validateZipPayload(byte[] payload) {
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(payload))) {
      // Only the first entry header is read, so an archive with a valid first entry but damage
      // further on passes here and fails later at download time.
      if (zis.getNextEntry() == null) {
        throw new IllegalArgumentException("bundle file must be a non-empty zip archive");
      }
    } catch (IOException e) {
      // Read failures are reported as a client input error rather than a server error.
      throw new IllegalArgumentException("bundle file must be a valid zip archive");
    }
  }

  private String normalizeFilename(String originalFilename, UUID reportId) {
    String fallback = "support_bundle_" + reportId + ".zip";
    if (originalFilename == null || originalFilename.isBlank()) {
      return fallback;
    }
    // Backslashes are unified to slashes so that any path prefix is stripped, e.g.
    // "dir\sub\bundle.zip" becomes "bundle.zip", while "dir/" leaves a blank base and falls back.
    String trimmed = originalFilename.trim().replace("\\", "/");
    String base = trimmed.substring(trimmed.lastIndexOf('/') + 1);
    if (base.isBlank()) {
      return fallback;
    }
    // Overlong names keep their last 255 characters, which preserves the extension.
    return base.length() > 255 ? base.substring(base.length() - 255) : base;
  }

  private String normalizeContentType(String contentType) {
    if (contentType == null || contentType.isBlank()) {
      return DEFAULT_BUNDLE_CONTENT_TYPE;
    }
    return contentType.trim();
  }

  /**
   * SHA-256 yields 32 bytes, so the result is 64 lowercase hex characters.
   */
  private String sha256Hex(byte[] payload) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
      StringBuilder out = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        // %02x on a byte prints its unsigned 8-bit value, so -1 becomes "ff" and 10 becomes "0a".
        out.append(String.format("%02x", b));
      }
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to calculate bundle checksum", e);
    }
  }

  // Drops leading slashes and "." / ".." segments so every entry ends up under "desktop/".
  private String sanitizeUploadedEntryName(String name) {
    if (name == null || name.isBlank()) {
      return null;
    }
    String normalized = name.replace("\\", "/");
    // Example: "\..\etc/x" becomes "/../etc/x", then "../etc/x", and the split drops "..", giving
    // "desktop/etc/x".
    while (normalized.startsWith("/")) {
      normalized = normalized.substring(1);
    }
    if (normalized.isBlank()) {
      return null;
    }
    String[] parts = normalized.split("/");
    List<String> safe = new ArrayList<>();
    for (String part : parts) {
      if (part == null || part.isBlank() || ".".equals(part) || "..".equals(part)) {
        continue;
      }
      safe.add(part);
    }
    // Names made only of dots and slashes, such as "./..", yield null and are skipped by the
    // caller.
    if (safe.isEmpty()) {
      return null;
    }
    return "desktop/" + String.join("/", safe);
  }

  private long copy(InputStream in, ZipOutputStream out, long remaining) throws IOException {
    byte[] buffer = new byte[8192];
    long copied = 0;
    int read;
    // Reads until end of the current entry; ZipInputStream returns -1 at each entry boundary, so
    // only this entry's data is copied.
    while ((read = in.read(buffer)) >= 0) {
      if (read == 0) {
        continue;
      }
      copied += read;
      // The check runs before writing, so the chunk that crosses the limit is never written and
      // the whole merge is aborted.
      if (copied > remaining) {
        throw new IllegalArgumentException("bundle content is too large (max " + MAX_UPLOADED_BUNDLE_BYTES + " bytes)");
      }
      out.write(buffer, 0, read);
    }
    return copied;
  }

  /**
   * Carries only size, checksum and upload time, so list views never need the payload bytes; both
   * factories map null input to null.
   */
  private record BundleMetadata(Long sizeBytes, String sha256, Long uploadedAtMs) {
    static BundleMetadata from(SupportReportBundle bundle) {
      if (bundle == null) {
        return null;
      }
      return new BundleMetadata(bundle.getSizeBytes(), bundle.getSha256(), bundle.getUploadedAtMs());
    }

    static BundleMetadata from(SupportReportBundleRepository.BundleMetadataProjection projection) {
      if (projection == null) {
        return null;
      }
      return new BundleMetadata(
          projection.getSizeBytes(),
          projection.getSha256(),
          projection.getUploadedAtMs());
    }
  }
}
