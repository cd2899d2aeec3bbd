package com.eldanix.service.vod;

import com.eldanix.config.VodPathHelper;
import com.eldanix.repository.AttachmentRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Уборка тяжёлой части нарезки по сроку хранения.
 *
 * <p>По сроку удаляется только лестница и {@code master.m3u8}, а
 * {@code proxy.mp4} и {@code proxy_360.mp4} остаются. Удаляется только
 * нарезка, до которой не доходили чтения и записи дольше срока.
 *
 * <p>Папки с именем-UUID, которого нет среди живых вложений, удаляются
 * целиком, если не менялись дольше {@link #ORPHAN_GRACE}.
 */
@Service
@Profile("server")
@Slf4j
public class VodRetentionService {

    /** Дорожки нарезки, которые удаляются по сроку хранения. */
    private static final List<String> LADDER = List.of("v720", "v480", "v360", "a128");

    private static final String MASTER = "master.m3u8";

    /** Прокси, которые уборка по сроку не трогает. */
    private static final List<String> KEEP = List.of("proxy.mp4", "proxy_360.mp4");

    /** Сколько брошенная папка должна пролежать без изменений, прежде чем её удалят. */
    private static final Duration ORPHAN_GRACE = Duration.ofDays(1);

    private final VodPathHelper paths;
    private final AttachmentRepository attachments;

    @Value("${vod.retention.enabled:false}")
    private boolean enabled;

    @Value("${vod.retention.days:90}")
    private int days;

    public VodRetentionService(VodPathHelper paths, AttachmentRepository attachments) {
        this.paths = paths;
        this.attachments = attachments;
    }

    public record Swept(int folders, long bytes, int skippedWithoutProxy,
                        int orphanFolders, long orphanBytes) {
    }

    public Swept sweep() {
        // Флаг проверяется и здесь, а не только в условии джобы: при выключенном
        // сервис не трогает ни одного файла, кто бы его ни позвал.
        if (!enabled) {
            return new Swept(0, 0, 0, 0, 0);
        }
        Path root = paths.getRoot();
        if (!Files.isDirectory(root)) {
            return new Swept(0, 0, 0, 0, 0);
        }
        // Fewer than one day is raised to one, so 0 or a negative value never makes everything
        // stale; days=90 puts the cutoff 90 days back from now.
        Instant cutoff = Instant.now().minus(Duration.ofDays(Math.max(1, days)));
        int folders = 0;
        long bytes = 0;
        int skipped = 0;
        int orphans = 0;
        long orphanBytes = 0;
        // Computed once before the walk; an empty set switches orphan deletion off for this whole
        // pass.
        Set<String> alive = aliveAttachmentIds(root);
        try (var children = Files.list(root)) {
            for (Path folder : children.filter(Files::isDirectory).toList()) {
                try {
                    // Orphans are checked first and removed whole, so they never reach the ladder
                    // logic and count only in orphans.
                    if (isOrphan(folder, alive)) {
                        long freed = deleteTree(folder);
                        // Only regular-file bytes count, so a removed folder holding only empty
                        // directories is not counted.
                        if (freed > 0) {
                            orphans++;
                            orphanBytes += freed;
                        }
                        continue;
                    }
                    // Continues only for folders with at least one ladder track whose proxies and
                    // master were all last touched before the cutoff.
                    if (!ladderPresent(folder) || !lastReadBefore(folder, cutoff)) {
                        continue;
                    }
                    if (!proxyPresent(folder)) {
                        // Без прокси лестница не удаляется, только учитывается.
                        skipped++;
                        continue;
                    }
                    long freed = removeLadder(folder);
                    if (freed > 0) {
                        folders++;
                        bytes += freed;
                    }
                } catch (IOException unreadable) {
                    log.warn("Не смог прибрать нарезку. folder={} errorType={}",
                            folder.getFileName(), unreadable.getClass().getSimpleName());
                }
            }
        } catch (IOException unreadable) {
            // Per-folder errors are caught inside, so this covers failing to list the root itself.
            log.warn("Хранилище нарезки не читается: {}", unreadable.getClass().getSimpleName());
            return new Swept(folders, bytes, skipped, orphans, orphanBytes);
        }
        if (folders > 0 || skipped > 0 || orphans > 0) {
            log.info("Нарезка убрана по сроку хранения. days={} folders={} freedMb={} "
                            + "skippedWithoutProxy={} orphanFolders={} orphanFreedMb={}",
                    days, folders, bytes / (1024 * 1024), skipped,
                    orphans, orphanBytes / (1024 * 1024));
        }
        return new Swept(folders, bytes, skipped, orphans, orphanBytes);
    }

    /**
     * UUID папок в корне, для которых в базе есть живые вложения.
     *
     * Пустое множество возвращается, если таких папок нет, корень не читается
     * или база недоступна; {@link #isOrphan} в этом случае ничего не считает
     * брошенным.
     */
    private Set<String> aliveAttachmentIds(Path root) {
        // Only names that parse as UUIDs are sent to the repository; others are left out.
        List<UUID> ids = new ArrayList<>();
        try (var children = Files.list(root)) {
            for (Path folder : children.filter(Files::isDirectory).toList()) {
                try {
                    ids.add(UUID.fromString(folder.getFileName().toString()));
                } catch (IllegalArgumentException notOurs) {
                    // имя не UUID — папка не относится к вложениям
                }
            }
        } catch (IOException unreadable) {
            return Set.of();
        }
        if (ids.isEmpty()) {
            return Set.of();
        }
        Set<String> alive = new HashSet<>();
        try {
            for (UUID id : attachments.findAliveIdsIn(ids)) {
                alive.add(id.toString());
            }
            return alive;
        } catch (RuntimeException unavailable) {
            // База недоступна — брошенные папки в этот проход не трогаются.
            log.warn("Не смог спросить базу о вложениях — брошенные папки в этот проход не трогаю: {}",
                    unavailable.getClass().getSimpleName());
            return Set.of();
        }
    }

    /**
     * Папка брошенная, если её имя — UUID, которого нет среди живых, и она не
     * менялась дольше {@link #ORPHAN_GRACE}.
     */
    private boolean isOrphan(Path folder, Set<String> alive) throws IOException {
        // Empty means "unknown", not "nothing alive": without this guard a failed lookup would
        // make every UUID folder an orphan. It also means nothing is removed when no folder has a
        // live attachment.
        if (alive.isEmpty()) {
            return false;
        }
        String name = folder.getFileName().toString();
        try {
            UUID.fromString(name);
        } catch (IllegalArgumentException notOurs) {
            return false;
        }
        if (alive.contains(name)) {
            return false;
        }
        Instant touched = Files.readAttributes(folder, BasicFileAttributes.class)
                .lastModifiedTime().toInstant();
        // Strictly older than the grace: a folder changed 23 hours ago is kept.
        return touched.plus(ORPHAN_GRACE).isBefore(Instant.now());
    }

    private static boolean ladderPresent(Path folder) {
        return LADDER.stream().anyMatch(name -> Files.isDirectory(folder.resolve(name)));
    }

    private static boolean proxyPresent(Path folder) {
        return KEEP.stream().anyMatch(name -> Files.isRegularFile(folder.resolve(name)));
    }

    /**
     * Истина, если последнее чтение или запись прокси и {@code master.m3u8}
     * было раньше {@code cutoff}.
     */
    private static boolean lastReadBefore(Path folder, Instant cutoff) throws IOException {
        // Starts at EPOCH, so a folder with none of the probed files counts as stale.
        Instant latest = Instant.EPOCH;
        List<String> probes = new ArrayList<>(KEEP);
        probes.add(MASTER);
        for (String name : probes) {
            Path file = folder.resolve(name);
            if (!Files.isRegularFile(file)) {
                continue;
            }
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            Instant read = attributes.lastAccessTime().toInstant();
            Instant written = attributes.lastModifiedTime().toInstant();
            // The later of read and write time counts, so a proxy that is only read keeps its
            // ladder.
            Instant touched = read.isAfter(written) ? read : written;
            if (touched.isAfter(latest)) {
                latest = touched;
            }
        }
        return latest.isBefore(cutoff);
    }

    /**
     * Removes the ladder tracks and master.m3u8 only; proxies stay. Returns the bytes of files
     * removed.
     */
    private static long removeLadder(Path folder) throws IOException {
        long freed = 0;
        for (String name : LADDER) {
            Path track = folder.resolve(name);
            if (Files.isDirectory(track)) {
                freed += deleteTree(track);
            }
        }
        Path master = folder.resolve(MASTER);
        if (Files.isRegularFile(master)) {
            // Size is read before deletion, since it cannot be read afterwards.
            freed += Files.size(master);
            Files.delete(master);
        }
        return freed;
    }

    private static long deleteTree(Path root) throws IOException {
        long freed = 0;
        try (var walk = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                if (Files.isRegularFile(path)) {
                    freed += Files.size(path);
                }
                // Tolerates entries that vanish during the walk.
                Files.deleteIfExists(path);
            }
        }
        return freed;
    }
}
