/*
 * Indexes stored pages for search in the background, spreading one full pass over several
 * scheduled runs. Each run resumes at the repository page number saved in a progress file under
 * the user's home directory and reads at most `pagesPerTick` pages. It indexes every non-deleted
 * item that has an id. If the data, or the `maxItems` cap, has not yet been exhausted, the run
 * saves the next page number. Otherwise it writes a marker file and deletes the progress file, and
 * once the marker exists every later run returns at once. An `AtomicBoolean` stops two runs from
 * overlapping.
 */
package com.eldanix.desktop.search;

import com.eldanix.log.LoggingService;
import com.eldanix.model.Page;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PageRepository;
import com.eldanix.service.IndexingService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopSearchReindexService {

    private final PageRepository pageRepository;
    private final IndexingService indexingService;
    private final EntityManager entityManager;
    private final LoggingService loggingService;

    @Value("${desktop.search.reindex.enabled:true}")
    private boolean reindexEnabled;

    @Value("${desktop.search.reindex.page-size:200}")
    private int pageSize;

    @Value("${desktop.search.reindex.max-items:20000}")
    private int maxItems;

    @Value("${desktop.search.reindex.pages-per-tick:5}")
    private int pagesPerTick;

    /**
     * Set only through `compareAndSet` at the start of a run and always cleared in the finally
     * block, so a failed run never leaves the job locked.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Scheduled(
            initialDelayString = "${desktop.search.reindex.initial-delay-ms:90000}",
            fixedDelayString = "${desktop.search.reindex.interval-ms:60000}"
    )
    public void reindexMirroredContentOnce() {
        if (!reindexEnabled) return;
        // The marker is written only after a finished pass, so its presence stops all further
        // reindexing until the file is removed.
        if (markerPresent()) return;
        if (!running.compareAndSet(false, true)) return;

        try {
            // Clamps the configured page size into 20..500; for example 1000 becomes 500 and 5
            // becomes 20.
            int size = Math.min(Math.max(20, pageSize), 500);
            int chunk = Math.max(1, pagesPerTick);
            // Resumes from the saved page; a missing, blank, unparsable or negative value restarts
            // at page 0.
            int page = readProgressPage();

            boolean finished = false;
            int indexed = 0;
            for (int i = 0; i < chunk; i++) {
                // Ends the pass once the page offset reaches `maxItems`. With size 200 and
                // `maxItems` 20000, page 100 gives 20000, so at most 100 pages are ever read. The
                // long casts keep the product from overflowing int.
                if ((long) page * (long) size >= (long) maxItems) { finished = true; break; }
                Pageable pageable = PageRequest.of(page, size);
                List<Page> batch;
                try {
                    batch = pageRepository.findAll(pageable).getContent();
                } catch (Exception e) {
                    loggingService.logException(e);
                    // A repository failure ends this run without setting `finished`, so the
                    // current page is saved and retried on the next tick.
                    break;
                }
                if (batch == null || batch.isEmpty()) { finished = true; break; }

                for (Page item : batch) {
                    if (item == null || item.getId() == null) continue;
                    if (item.isDeleted()) continue;
                    try {
                        // Failures on single items are logged and skipped, so one bad item does
                        // not stop its batch; `indexed` counts only successes.
                        indexingService.indexWorkspaceItem(item, entityManager.findTopWorkspaceIdForItem(item));
                        indexed++;
                    } catch (Exception e) {
                        loggingService.logException(e);
                    }
                }

                // Advanced before the short-batch check so the saved page always points past the
                // batch just indexed.
                page++;
                // A batch shorter than `size` is the last one, so the pass finishes without
                // querying an empty page.
                if (batch.size() < size) { finished = true; break; }
            }

            if (finished) {
                writeMarker();
                clearProgress();
                loggingService.logInfo("[SEARCH-REINDEX] mirrored content indexed. lastChunk=" + indexed);
            } else {
                // Reached when the chunk limit ran out or a fetch failed; the next tick continues
                // from `page`.
                writeProgressPage(page);
                loggingService.logInfo("[SEARCH-REINDEX] chunk queued. items=" + indexed + " nextPage=" + page);
            }
        } catch (Exception e) {
            loggingService.logException(e);
        } finally {
            running.set(false);
        }
    }

    private Path progressPath() {
        return Path.of(System.getProperty("user.home"), ".layers", "search-reindex-v1.progress");
    }

    private int readProgressPage() {
        try {
            Path p = progressPath();
            if (!Files.exists(p)) return 0;
            String raw = Files.readString(p).trim();
            if (raw.isEmpty()) return 0;
            int parsed = Integer.parseInt(raw);
            return Math.max(0, parsed);
        } catch (Exception e) {
            return 0;
        }
    }

    private void writeProgressPage(int page) {
        try {
            Path p = progressPath();
            Files.createDirectories(p.getParent());
            Files.writeString(p, String.valueOf(page));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }

    private void clearProgress() {
        try { Files.deleteIfExists(progressPath()); } catch (Exception e) { loggingService.logException(e); }
    }

    private Path markerPath() {
        return Path.of(System.getProperty("user.home"), ".layers", "search-reindex-v1");
    }

    private boolean markerPresent() {
        try { return Files.exists(markerPath()); } catch (Exception ignored) { return false; }
    }

    private void writeMarker() {
        try {
            Path marker = markerPath();
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            loggingService.logException(e);
        }
    }
}
