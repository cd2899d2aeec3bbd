/*
 * Manages notes attached to milestones, using soft deletion instead of removing rows. The lookup
 * and per-milestone listing skip notes flagged deleted. Listings map entities to DTOs carrying the
 * parent milestone's name. For one milestone that name comes from the milestone passed in; for a
 * project's recent notes it comes from one batched repository lookup. create validates, trims,
 * timestamps and saves a note, while delete only flags and timestamps it.
 */
package com.eldanix.service;

import com.eldanix.dto.MilestoneNoteDTO;
import com.eldanix.model.Milestone;
import com.eldanix.model.MilestoneNote;
import com.eldanix.repository.MilestoneNoteRepository;
import com.eldanix.repository.MilestoneRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for {@link MilestoneNote}s.
 */
@Service
public class MilestoneNoteService {

    /** Default page size for recent notes when no limit is given. */
    public static final int DEFAULT_RECENT_LIMIT = 5;

    /** Hard ceiling on the recent-notes page size. */
    private static final int MAX_RECENT_LIMIT = 50;

    private final MilestoneNoteRepository milestoneNoteRepository;
    private final MilestoneRepository milestoneRepository;

    public MilestoneNoteService(MilestoneNoteRepository milestoneNoteRepository,
                                MilestoneRepository milestoneRepository) {
        this.milestoneNoteRepository = milestoneNoteRepository;
        this.milestoneRepository = milestoneRepository;
    }

    /**
     * Thrown both for an unknown id and for a soft-deleted note, so callers cannot tell the two
     * apart.
     */
    public static class NoteNotFoundException extends RuntimeException {
        public NoteNotFoundException(UUID id) {
            super("Milestone note not found: " + id);
        }
    }

    /**
     * Extending IllegalArgumentException lets handlers for that type also catch these validation
     * failures.
     */
    public static class NoteValidationException extends IllegalArgumentException {
        public NoteValidationException(String message) {
            super(message);
        }
    }

    // ── Lookup ──────────────────────────────────────────────────────────────

    @Transactional(readOnly = true, noRollbackFor = NoteNotFoundException.class)
    public MilestoneNote findOrThrow(UUID id) {
        // The noRollbackFor on this method keeps a surrounding transaction from being marked
        // rollback-only when the note is absent.
        MilestoneNote note = milestoneNoteRepository.findById(id)
                .orElseThrow(() -> new NoteNotFoundException(id));
        // A soft-deleted note is reported as not found, exactly like a missing row.
        if (note.isDeleted()) {
            throw new NoteNotFoundException(id);
        }
        return note;
    }

    @Transactional(readOnly = true)
    public List<MilestoneNoteDTO> listByMilestone(Milestone milestone) {
        // A null milestone yields an empty immutable list instead of an exception.
        if (milestone == null) return List.of();
        List<MilestoneNote> notes = milestoneNoteRepository
                .findByMilestoneIdAndDeletedFalseOrderByCreatedAtDesc(milestone.getId());
        List<MilestoneNoteDTO> body = new ArrayList<>(notes.size());
        for (MilestoneNote n : notes) {
            // Every row gets the name of the milestone passed in, so no name lookup is needed
            // here.
            body.add(toDto(n, milestone.getName()));
        }
        return body;
    }

    /**
     * Recent notes across the project's milestones. {@code limit} (default
     * {@link #DEFAULT_RECENT_LIMIT}) is clamped to {@link #MAX_RECENT_LIMIT}. Each row
     * carries the parent milestone's name.
     */
    @Transactional(readOnly = true)
    public List<MilestoneNoteDTO> listRecentByProject(UUID projectId, Integer limit) {
        if (projectId == null) return List.of();
        // The request always reads the first page, with the size set by clampLimit. For example, a
        // null or 0 limit gives 5, 20 stays 20, and 200 becomes 50.
        Pageable page = PageRequest.of(0, clampLimit(limit));
        List<MilestoneNote> notes = milestoneNoteRepository.findRecentForProject(projectId, page);
        // Returning early skips the name lookup when there are no notes.
        if (notes.isEmpty()) return List.of();

        // One batched lookup fetches all the milestone names instead of one query per note.
        Map<UUID, String> names = milestoneNames(notes);

        List<MilestoneNoteDTO> body = new ArrayList<>(notes.size());
        for (MilestoneNote n : notes) {
            // The name is null when the note has no milestone id or that milestone was not
            // returned by the lookup.
            body.add(toDto(n, names.get(n.getMilestoneId())));
        }
        return body;
    }

    /** Resolves the parent milestone names for a batch of notes in a single lookup. */
    private Map<UUID, String> milestoneNames(List<MilestoneNote> notes) {
        // The set collapses many notes on the same milestone into one id, and null ids are left
        // out.
        Set<UUID> ids = new LinkedHashSet<>();
        for (MilestoneNote n : notes) {
            if (n.getMilestoneId() != null) ids.add(n.getMilestoneId());
        }
        Map<UUID, String> names = new HashMap<>();
        for (Milestone m : milestoneRepository.findAllById(ids)) {
            names.put(m.getId(), m.getName());
        }
        return names;
    }

    private int clampLimit(Integer limit) {
        // A zero or negative limit is treated like no limit and falls back to the default.
        if (limit == null || limit <= 0) return DEFAULT_RECENT_LIMIT;
        return Math.min(limit, MAX_RECENT_LIMIT);
    }

    // ── Mutators ────────────────────────────────────────────────────────────

    @Transactional(noRollbackFor = NoteValidationException.class)
    public MilestoneNoteDTO create(Milestone milestone, String text, UUID authorId) {
        // These validation failures do not mark the transaction rollback-only, because of the
        // noRollbackFor on this method.
        if (milestone == null) {
            throw new NoteValidationException("milestone is required");
        }
        if (text == null || text.isBlank()) {
            throw new NoteValidationException("note is required");
        }
        MilestoneNote note = new MilestoneNote();
        note.setMilestoneId(milestone.getId());
        note.setProjectId(milestone.getProjectId());
        // The text is stored trimmed; whitespace-only input was rejected above.
        note.setNote(text.trim());
        note.setAuthorId(authorId);
        note.setCreatedAt(new Date());
        // A new note starts with its updated time equal to its created time.
        note.setUpdatedAt(note.getCreatedAt());
        note.setDeleted(false);
        // The instance returned by save is kept, so the DTO carries the saved note's id.
        note = milestoneNoteRepository.save(note);
        return toDto(note, milestone.getName());
    }

    @Transactional
    public void delete(MilestoneNote note) {
        // The row stays in the table and is only flagged. findOrThrow and listByMilestone then
        // treat it as gone, and its updated time becomes the deletion time.
        note.setDeleted(true);
        note.setDeletedAt(new Date());
        note.setUpdatedAt(note.getDeletedAt());
        milestoneNoteRepository.save(note);
    }

    // ── Mapping ─────────────────────────────────────────────────────────────

    private MilestoneNoteDTO toDto(MilestoneNote n, String milestoneName) {
        MilestoneNoteDTO dto = new MilestoneNoteDTO();
        dto.setId(n.getId());
        dto.setMilestoneId(n.getMilestoneId());
        dto.setMilestoneName(milestoneName);
        dto.setProjectId(n.getProjectId());
        dto.setNote(n.getNote());
        dto.setAuthorId(n.getAuthorId());
        dto.setCreatedAt(n.getCreatedAt());
        dto.setUpdatedAt(n.getUpdatedAt());
        return dto;
    }
}
