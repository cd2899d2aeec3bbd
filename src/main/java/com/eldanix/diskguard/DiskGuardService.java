/*
 * Scores each file change by one actor as suspicious or not, stores it as a mutation, and opens an
 * incident once enough distinct files change within a sliding time window and a large enough share
 * of them look damaged. recordMutation drives detection: it classifies content with a header check
 * and Shannon entropy, checks the window, and for a new incident publishes an audit entry, member
 * notifications and an SIEM export. While an incident stays unresolved, later changes by that
 * actor join it, and a frozen incident makes assertWritable reject the actor. unfreeze resolves an
 * incident, rollback restores the affected files from stored versions with detection off on the
 * calling thread, and a scheduled job purges old mutation records.
 */
package com.eldanix.diskguard;

import com.eldanix.config.AdminOpsAuditService;
import com.eldanix.dto.NotificationCreateRequest;
import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.model.NotificationType;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.AttachmentVersionService;
import com.eldanix.service.NotificationService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Detects mass encryption-like damage to files by a single actor within a time window
 * and raises incidents that can alert, freeze the actor, and be rolled back.
 */
@Slf4j
@Service
public class DiskGuardService {

    /**
     * A rename counts as suspicious only when the extension changes to one outside this set; names
     * are compared in lower case.
     */
    private static final Set<String> KNOWN_EXTENSIONS = Set.of(
            "", "doc", "docx", "docm", "dot", "dotx", "xls", "xlsx", "xlsm", "xlsb", "xlt", "xltx",
            "ppt", "pptx", "pptm", "pps", "ppsx", "pot", "potx", "odt", "ods", "odp", "odg",
            "rtf", "pdf", "txt", "md", "csv", "tsv", "json", "xml", "html", "htm", "yaml", "yml", "log",
            "zip", "7z", "rar", "gz", "tgz", "tar", "bz2", "xz",
            "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "webp", "heic", "heif", "svg",
            "psd", "ai", "eps", "dwg", "dxf",
            "mp3", "wav", "ogg", "m4a", "flac", "aac", "mp4", "m4v", "mov", "avi", "mkv", "webm",
            "eml", "msg", "vsd", "vsdx", "xps", "epub", "djvu", "sig", "p7s", "xmind", "drawio",
            "tmp", "bak", "old", "orig", "backup", "part", "crdownload");
    /**
     * Entropy is measured on at most the first 1 MiB of content, so the cost of scoring stays
     * bounded for large files.
     */
    private static final int ENTROPY_SAMPLE_BYTES = 1024 * 1024;

    private final DiskGuardIncidentRepository incidents;
    private final DiskGuardMutationRepository mutations;
    private final AttachmentRepository attachments;
    private final AttachmentVersionService versions;
    private final ObjectProvider<AttachmentService> attachmentServices;
    private final UserWorkspaceMembershipRepository memberships;
    private final NotificationService notifications;
    private final AdminOpsAuditService audit;
    private final DiskGuardSiemExporter siem;

    private final boolean enabled;
    private final String mode;
    private final int windowSeconds;
    private final int fileThreshold;
    private final double suspiciousRatio;
    private final double entropyThreshold;
    private final long inspectMaxBytes;
    private final int retentionDays;

    /**
     * Per-thread flag that is true only while rollback runs; it makes isEnabled return false on
     * that thread, so any recordMutation, assertWritable or needsPreviousBytes call made there
     * during restoration does nothing.
     */
    private final ThreadLocal<Boolean> rollback = ThreadLocal.withInitial(() -> false);

    public DiskGuardService(DiskGuardIncidentRepository incidents, DiskGuardMutationRepository mutations,
                            AttachmentRepository attachments, AttachmentVersionService versions,
                            ObjectProvider<AttachmentService> attachmentServices,
                            UserWorkspaceMembershipRepository memberships, NotificationService notifications,
                            AdminOpsAuditService audit, DiskGuardSiemExporter siem,
                            @Value("${layers.disk.guard.enabled:true}") boolean enabled,
                            @Value("${layers.disk.guard.mode:alert}") String mode,
                            @Value("${layers.disk.guard.window-seconds:60}") int windowSeconds,
                            @Value("${layers.disk.guard.file-threshold:30}") int fileThreshold,
                            @Value("${layers.disk.guard.suspicious-ratio:0.5}") double suspiciousRatio,
                            @Value("${layers.disk.guard.entropy-threshold:7.5}") double entropyThreshold,
                            @Value("${layers.disk.guard.inspect-max-bytes:67108864}") long inspectMaxBytes,
                            @Value("${layers.disk.guard.retention-days:90}") int retentionDays) {
        this.incidents = incidents;
        this.mutations = mutations;
        this.attachments = attachments;
        this.versions = versions;
        this.attachmentServices = attachmentServices;
        this.memberships = memberships;
        this.notifications = notifications;
        this.audit = audit;
        this.siem = siem;
        this.enabled = enabled;
        // Mode is trimmed and lower-cased; only the value freeze creates frozen incidents, and any
        // other value only alerts.
        this.mode = mode == null ? "alert" : mode.trim().toLowerCase(Locale.ROOT);
        // Window, file threshold and retention are forced to at least 1 and the suspicious ratio
        // into 0..1; the entropy threshold and inspection limit are used as given.
        this.windowSeconds = Math.max(1, windowSeconds);
        this.fileThreshold = Math.max(1, fileThreshold);
        this.suspiciousRatio = Math.max(0.0, Math.min(1.0, suspiciousRatio));
        this.entropyThreshold = entropyThreshold;
        this.inspectMaxBytes = inspectMaxBytes;
        this.retentionDays = Math.max(1, retentionDays);
    }

    public boolean isEnabled() { return enabled && !Boolean.TRUE.equals(rollback.get()); }

    /**
     * Lets a caller skip loading the old content unless it will matter: the new bytes must already
     * look like ciphertext and the previous size must lie in 1..inspectMaxBytes (64 MiB by
     * default).
     */
    public boolean needsPreviousBytes(byte[] currentBytes, long previousSize) {
        return isEnabled() && currentBytes != null && previousSize > 0
                && previousSize <= inspectMaxBytes && looksLikeCiphertext(currentBytes);
    }

    /**
     * Throws DiskGuardFrozenException when the actor's most recent unresolved incident is frozen;
     * with no actor, no open incident or an alert-only incident it returns normally.
     */
    public void assertWritable(UUID actorId, UUID sourceId) {
        if (!isEnabled() || actorId == null) return;
        incidents.findFirstByActorIdAndResolvedAtIsNullOrderByDetectedAtDesc(actorId)
                .filter(DiskGuardIncident::isFrozen).ifPresent(i -> { throw new DiskGuardFrozenException(); });
    }

    /**
     * The change is saved first, so it counts in the window query below; a missing timestamp
     * defaults to now and a missing operation is stored as UPDATE. Returns the incident the change
     * belongs to, or empty when detection is off, the actor or attachment is null, or the
     * thresholds are not met.
     */
    @Transactional
    public Optional<DiskGuardIncident> recordMutation(UUID attachmentId, UUID workspaceId, UUID actorId, UUID sourceId,
                                                      String operation, Long previousVersion, String previousName,
                                                      String currentName, byte[] previousBytes, byte[] currentBytes,
                                                      Instant now) {
        if (!isEnabled() || actorId == null || attachmentId == null) return Optional.empty();
        Instant occurredAt = now == null ? Instant.now() : now;
        // Changes are attributed to the session when one is given, otherwise to the user.
        String source = source(actorId, sourceId);
        boolean suspicious = suspicious(operation, previousName, currentName, previousBytes, currentBytes);
        DiskGuardMutation mutation = mutations.save(DiskGuardMutation.builder()
                .attachmentId(attachmentId).workspaceId(workspaceId).actorId(actorId).sourceId(source)
                .operation(operation == null ? "UPDATE" : operation.toUpperCase(Locale.ROOT))
                .previousVersion(previousVersion).previousName(previousName).currentName(currentName)
                .suspicious(suspicious).occurredAt(occurredAt).build());

        // While the actor already has an unresolved incident, the change is attached to it and no
        // new evaluation runs, so one burst yields one incident rather than one per file.
        Optional<DiskGuardIncident> open = incidents
                .findFirstByActorIdAndResolvedAtIsNullOrderByDetectedAtDesc(actorId);
        if (open.isPresent()) {
            mutation.setIncidentId(open.get().getId()); mutations.save(mutation); return open;
        }
        // The window reaches back windowSeconds from this change and includes it, since it was
        // saved above.
        Instant since = occurredAt.minusSeconds(windowSeconds);
        List<DiskGuardMutation> window = mutations.findByActorIdAndOccurredAtAfterOrderByOccurredAtAsc(actorId, since);
        // Both counts are of distinct attachments, so repeated edits to one file count once; a
        // file is suspect if any of its changes in the window was.
        long files = window.stream().map(DiskGuardMutation::getAttachmentId).distinct().count();
        long suspect = window.stream().filter(DiskGuardMutation::isSuspicious)
                .map(DiskGuardMutation::getAttachmentId).distinct().count();
        // Example with the defaults (threshold 30, ratio 0.5): 30 distinct files need at least
        // ceil(15) = 15 suspect files, 31 files need ceil(15.5) = 16, and fewer than 30 files
        // never trigger.
        if (files < fileThreshold || suspect < Math.ceil(files * suspiciousRatio)) return Optional.empty();
        // The incident is frozen only in freeze mode; its window start becomes the default
        // rollback cutoff.
        DiskGuardIncident incident = incidents.save(DiskGuardIncident.builder()
                .workspaceId(workspaceId).actorId(actorId).sourceId(source).detectedAt(occurredAt)
                .windowStartedAt(since).fileCount(Math.toIntExact(files))
                .suspiciousCount(Math.toIntExact(suspect)).frozen("freeze".equals(mode)).build());
        // Every mutation in the window, including earlier ones, is linked to the incident so
        // rollback can find them.
        window.forEach(value -> value.setIncidentId(incident.getId()));
        mutations.saveAll(window);
        // Publishing swallows its own runtime failures, so a notification or export problem does
        // not undo the saved incident.
        publish(incident);
        return Optional.of(incident);
    }

    public List<DiskGuardIncident> active(UUID workspaceId) {
        return incidents.findByWorkspaceIdAndResolvedAtIsNullOrderByDetectedAtDesc(workspaceId);
    }

    @Transactional
    public void unfreeze(UUID incidentId, UUID adminId) {
        // An unknown id throws NoSuchElementException. Unfreezing also resolves the incident, so
        // the actor's next change is evaluated afresh instead of joining it.
        DiskGuardIncident incident = incidents.findById(incidentId).orElseThrow();
        incident.setFrozen(false); incident.setResolvedAt(Instant.now()); incident.setResolvedBy(adminId);
        incidents.save(incident);
        audit.log(String.valueOf(adminId), "DISK_GUARD_UNFREEZE", "DISK_GUARD_INCIDENT", incidentId.toString(),
                "SUCCESS", null, null, null, Map.of(), null, null);
    }

    /**
     * Restores each file the incident touched at or after the cutoff, one file at a time, and
     * reports restored, skipped and failed files. After a run with no failures, later calls return
     * an empty report flagged alreadyCompleted.
     */
    public RollbackReport rollback(UUID incidentId, Instant since, UUID adminId) {
        DiskGuardIncident incident = incidents.findById(incidentId).orElseThrow();
        if (incident.getRollbackCompletedAt() != null) return new RollbackReport(0, 0, List.of(), true);
        // Without an explicit since, the cutoff is the start of the detection window; mutations
        // exactly at the cutoff are included.
        Instant cutoff = since == null ? incident.getWindowStartedAt() : since;
        // Mutations are grouped per file in time order; the LinkedHashMap keeps files in the order
        // of their first change.
        LinkedHashMap<UUID, List<DiskGuardMutation>> byFile = new LinkedHashMap<>();
        mutations.findByIncidentIdOrderByOccurredAtAsc(incidentId).stream()
                .filter(value -> !value.getOccurredAt().isBefore(cutoff))
                .forEach(value -> byFile.computeIfAbsent(value.getAttachmentId(), ignored -> new ArrayList<>()).add(value));
        int restored = 0, skipped = 0; List<String> failures = new ArrayList<>();
        // Set before any restoring call and removed in finally, so the flag never stays on a
        // pooled thread, even when a file fails.
        rollback.set(true);
        try {
            for (var entry : byFile.entrySet()) {
                UUID attachmentId = entry.getKey(); List<DiskGuardMutation> changes = entry.getValue();
                // A file that another actor changed after the cutoff is left alone and counted as
                // skipped, so rollback does not overwrite their later work.
                if (mutations.existsByAttachmentIdAndOccurredAtAfterAndActorIdNot(attachmentId, cutoff, incident.getActorId())) {
                    skipped++; continue;
                }
                try {
                    AttachmentService service = attachmentServices.getObject();
                    Attachment current = attachments.findById(attachmentId).orElseThrow();
                    // The file is undeleted only if the incident deleted it and it is still
                    // deleted; if undelete returns null, the loaded entity is kept.
                    boolean deleted = changes.stream().anyMatch(value -> "DELETE".equals(value.getOperation()));
                    if (deleted && current.isDeleted()) {
                        Attachment undeleted = service.undeleteAttachment(current);
                        if (undeleted != null) current = undeleted;
                    }
                    // The earliest recorded previous version is the state before the incident's
                    // first change to this file; its content is written back with the file's
                    // current content type.
                    Long previousVersion = changes.stream().map(DiskGuardMutation::getPreviousVersion)
                            .filter(Objects::nonNull).findFirst().orElse(null);
                    if (previousVersion != null) {
                        AttachmentVersion version = versions.require(attachmentId, previousVersion);
                        byte[] bytes = versions.content(version);
                        service.replaceAttachmentContent(attachmentId, bytes, current.getContentType(), adminId, null);
                    }
                    // Likewise the name before the first change is restored, and only when it
                    // differs from the current name.
                    String previousName = changes.get(0).getPreviousName();
                    if (previousName != null && !previousName.equals(current.getOriginalFileName())) {
                        service.renameAttachment(attachmentId, previousName, adminId, null, false);
                    }
                    restored++;
                } catch (Exception error) {
                    // Any failure is recorded as id and message, and the loop goes on with the
                    // next file.
                    failures.add(attachmentId + ": " + error.getMessage());
                }
            }
        } finally {
            rollback.remove();
        }
        // Completion is stamped only when every file was restored or skipped, so a partial run can
        // be repeated; a repeat processes all of the incident's files again.
        if (failures.isEmpty()) {
            incident.setRollbackCompletedAt(Instant.now()); incidents.save(incident);
        }
        RollbackReport report = new RollbackReport(restored, skipped, failures, false);
        // The audit entry marks the run PARTIAL when any file failed and records the cutoff used.
        audit.log(String.valueOf(adminId), "DISK_GUARD_ROLLBACK", "DISK_GUARD_INCIDENT", incidentId.toString(),
                failures.isEmpty() ? "SUCCESS" : "PARTIAL", null, null, report, Map.of("since", cutoff.toString()), null, null);
        return report;
    }

    /**
     * Runs daily at 03:17 by default and checks the configured flag directly rather than
     * isEnabled. It removes mutations older than retentionDays through deleteUnattachedBefore in
     * batches of 5000, looping until a batch comes back smaller.
     */
    @Scheduled(cron = "${layers.disk.guard.cleanup-cron:0 17 3 * * *}")
    public void purgeExpiredMutations() {
        if (!enabled) return;
        Instant before = Instant.now().minus(Duration.ofDays(retentionDays));
        int removed;
        do { removed = mutations.deleteUnattachedBefore(before, 5000); } while (removed >= 5000);
    }

    /**
     * Rename: suspicious when the extension changes to one not in KNOWN_EXTENSIONS; for example,
     * report.docx renamed to report.docx.locked goes from docx to locked. Content change: both
     * versions must be present and the new one must look like ciphertext.
     */
    private boolean suspicious(String operation, String previousName, String currentName,
                               byte[] previousBytes, byte[] currentBytes) {
        if ("RENAME".equalsIgnoreCase(operation)) {
            String before = extension(previousName), after = extension(currentName);
            return !before.equals(after) && !KNOWN_EXTENSIONS.contains(after);
        }
        if (currentBytes == null || previousBytes == null) return false;
        if (!looksLikeCiphertext(currentBytes)) return false;
        // The old content must have looked ordinary, with a recognized header or entropy at most
        // the threshold, so a file that was already high-entropy and unrecognized is not counted
        // when it changes again.
        return knownFormat(previousBytes) || entropy(sample(previousBytes)) <= entropyThreshold;
    }

    /**
     * Content counts as ciphertext when it is at least 512 bytes long, has no recognized header,
     * and its sampled entropy is above the threshold (7.5 bits per byte by default).
     */
    boolean looksLikeCiphertext(byte[] bytes) {
        return bytes != null && bytes.length >= 512 && !knownFormat(bytes)
                && entropy(sample(bytes)) > entropyThreshold;
    }

    /**
     * Compares the leading bytes, and one pattern at offset 4, against a fixed list of signatures;
     * input shorter than 4 bytes never matches. A match overrides high entropy in
     * looksLikeCiphertext.
     */
    static boolean knownFormat(byte[] b) {
        if (b == null || b.length < 4) return false;
        return startsWith(b, 0, 0x50, 0x4b, 0x03, 0x04)
                || startsWith(b, 0, 0x50, 0x4b, 0x05, 0x06)
                || startsWith(b, 0, 0xd0, 0xcf, 0x11, 0xe0)
                || startsWith(b, 0, '%', 'P', 'D', 'F')
                || startsWith(b, 0, 0xff, 0xd8, 0xff)
                || startsWith(b, 0, 0x89, 'P', 'N', 'G')
                || startsWith(b, 0, 'G', 'I', 'F', '8')
                || startsWith(b, 0, 'R', 'I', 'F', 'F')
                || startsWith(b, 0, 'I', 'I', '*', 0)
                || startsWith(b, 0, 'M', 'M', 0, '*')
                || startsWith(b, 0, 0x37, 0x7a, 0xbc, 0xaf)
                || startsWith(b, 0, 'R', 'a', 'r', '!')
                || startsWith(b, 0, 0x1f, 0x8b)
                || startsWith(b, 0, 'B', 'Z', 'h')
                || startsWith(b, 0, 0xfd, '7', 'z', 'X')
                || startsWith(b, 0, 'I', 'D', '3')
                || startsWith(b, 0, 'O', 'g', 'g', 'S')
                || startsWith(b, 0, 'f', 'L', 'a', 'C')
                || startsWith(b, 0, 0x1a, 0x45, 0xdf, 0xa3)
                || startsWith(b, 0, '8', 'B', 'P', 'S')
                || startsWith(b, 0, 0x30, 0x82)
                || startsWith(b, 4, 'f', 't', 'y', 'p')
                || ((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0);
    }

    /**
     * Bytes are masked to 0..255 before comparing, so signatures are written as unsigned values;
     * input that is too short simply fails.
     */
    private static boolean startsWith(byte[] bytes, int offset, int... values) {
        if (bytes.length < offset + values.length) return false;
        for (int i = 0; i < values.length; i++) if ((bytes[offset + i] & 0xff) != values[i]) return false;
        return true;
    }

    /**
     * Returns the array itself when it is small enough, otherwise a copy of its first
     * ENTROPY_SAMPLE_BYTES.
     */
    private static byte[] sample(byte[] bytes) {
        return bytes.length <= ENTROPY_SAMPLE_BYTES ? bytes : Arrays.copyOf(bytes, ENTROPY_SAMPLE_BYTES);
    }

    /**
     * Shannon entropy in bits per byte, from 0 to 8: one repeated byte scores 0, half 0x00 and
     * half 0xFF scores 1, and an even spread over all 256 values scores 8. Null or empty input
     * scores 0.
     */
    static double entropy(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return 0.0;
        int[] counts = new int[256];
        for (byte b : bytes) counts[b & 0xff]++;
        double result = 0.0;
        for (int count : counts) if (count != 0) {
            double possibility = (double) count / bytes.length;
            result -= possibility * (Math.log(possibility) / Math.log(2.0));
        }
        return result;
    }

    /**
     * Alerting and export run independently: a runtime failure in one is logged and the other
     * still runs.
     */
    private void publish(DiskGuardIncident incident) {
        try { notifyAdministrators(incident); }
        catch (RuntimeException error) { log.warn("Disk Guard could not notify about incident {}: {}", incident.getId(), error.toString()); }
        try { siem.send(incident); }
        catch (RuntimeException error) { log.warn("Disk Guard could not export incident {}: {}", incident.getId(), error.toString()); }
    }

    /**
     * Always writes an audit alert with the file and suspicious counts; member notifications go
     * out only when the incident has a workspace.
     */
    private void notifyAdministrators(DiskGuardIncident incident) {
        audit.log(String.valueOf(incident.getActorId()), "DISK_GUARD_ALERT", "DISK_GUARD_INCIDENT", incident.getId().toString(),
                "ALERT", "mass_file_damage", null, null, Map.of(
                "files", incident.getFileCount(), "suspicious", incident.getSuspiciousCount()), null, null);
        if (incident.getWorkspaceId() == null) return;
        // Each non-deleted member whose role type is one of the three listed gets a notification
        // linking to the incident; a user holding several such memberships is notified once.
        memberships.findByWorkspaceIdAndDeletedFalse(incident.getWorkspaceId()).stream()
                .filter(value -> Set.of("mO", "mSO", "mA").contains(value.getRoleType()))
                .map(UserWorkspaceMembership::getUserId).filter(Objects::nonNull).distinct()
                .forEach(admin -> notifications.addNotification(new NotificationCreateRequest(
                        admin, incident.getActorId(), incident.getWorkspaceId(),
                        NotificationType.DISK_GUARD_ALERT, "Подозрительная массовая порча файлов",
                        "Изменено файлов: " + incident.getFileCount(),
                        incidentLink(incident.getId()), incident.getId(), "Disk Guard", false,
                        Map.of("incidentId", incident.getId().toString()))));
    }

    static String incidentLink(UUID incidentId) { return "/cloud?diskGuardIncident=" + incidentId; }

    /**
     * For example, a change without a session is stored as user: followed by the actor id.
     */
    private static String source(UUID actorId, UUID sourceId) {
        return sourceId == null ? "user:" + actorId : "session:" + sourceId;
    }

    /**
     * Returns the lower-cased text after the last dot, for example gz for archive.tar.gz; a null
     * or dotless name yields an empty string.
     */
    private static String extension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * alreadyCompleted is true only for an incident that was already rolled back; each failure
     * reads "id: message".
     */
    public record RollbackReport(int restored, int skipped, List<String> failures, boolean alreadyCompleted) {}
}
