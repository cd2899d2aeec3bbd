/*
 * Writes and reads one summary per video through the repository inside transactions, and skips
 * writes that would change nothing.
 */
package com.eldanix.meeting.summary;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeetingSummaryStore {

    private static final Logger log = LoggerFactory.getLogger(MeetingSummaryStore.class);

    private final MeetingSummaryRepository repository;

    public MeetingSummaryStore(MeetingSummaryRepository repository) {
        this.repository = repository;
    }

    @Transactional
    public void remember(UUID videoId, String summary, String pendingText, String source) {
        // Null ids and blank summaries are ignored without an error.
        if (videoId == null || summary == null || summary.isBlank()) return;
        String text = summary.trim();
        // Both sides are trimmed before comparing, so the summary "Done " is not stored when the
        // pending text is " Done".
        if (pendingText != null && text.equals(pendingText.trim())) return;

        MeetingSummary row = repository.findById(videoId).orElse(null);
        Date now = new Date();
        // createdAt is set only on insert, and later updates keep it.
        if (row == null) {
            row = new MeetingSummary();
            row.setVideoId(videoId);
            row.setCreatedAt(now);
        } else if (text.equals(row.getSummary()) && source != null && source.equals(row.getSource())) {
            return;
        }
        // An existing row with the same text and the same non-null source has already returned
        // above, leaving updatedAt untouched. A null source always rewrites the row.
        row.setSummary(text);
        row.setSource(source);
        row.setUpdatedAt(now);
        repository.save(row);
        log.debug("Meeting summary stored. videoId={} source={} length={}", videoId, source, text.length());
    }

    @Transactional(readOnly = true)
    public Optional<String> find(UUID videoId) {
        if (videoId == null) return Optional.empty();
        // A stored summary that is blank is reported as absent.
        return repository.findById(videoId)
                .map(MeetingSummary::getSummary)
                .filter(s -> !s.isBlank());
    }
}
