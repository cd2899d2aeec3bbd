/*
 * Persists photo candidates found for a person and merges fresh search results with earlier ones,
 * using the image URL as the per-person deduplication key. remember stores URLs it has not seen
 * before, then returns the fresh results minus dismissed URLs, followed by older active rows.
 * saved lists active rows oldest first, and dismiss flags a row so later searches keep hiding it.
 */
package com.eldanix.directory.photo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Хранилище найденных для персоны вариантов фото.
 *
 * <p>Найденное копится здесь и переживает перезагрузку страницы; свежий поиск
 * подмешивает старые варианты к новым.
 */
@Service
@Profile("server")
public class PersonPhotoCandidateStore {

    private static final Logger log = LoggerFactory.getLogger(PersonPhotoCandidateStore.class);

    private final PersonPhotoCandidateRepository rows;

    public PersonPhotoCandidateStore(PersonPhotoCandidateRepository rows) {
        this.rows = rows;
    }

    /** Уже найденные раньше, ещё не отклонённые пользователем варианты. */
    public List<PersonPhotoCandidate> saved(UUID personId) {
        if (personId == null) return List.of();
        return rows.findByPersonIdAndDismissedFalseOrderByFoundAtAsc(personId).stream()
                .map(PersonPhotoCandidateStore::toCandidate)
                .toList();
    }

    /**
     * Запоминает свежий поиск и возвращает полный список вариантов для блока: свежие
     * первыми, к ним — ранее найденные, ещё неотклонённые.
     */
    @Transactional
    public List<PersonPhotoCandidate> remember(UUID personId, List<PersonPhotoCandidate> found) {
        // Without a person nothing is stored; the search results pass through unchanged, or an
        // empty list is returned when there are none.
        if (personId == null) return found == null ? List.of() : found;

        Set<String> dismissed = new LinkedHashSet<>();
        Set<String> known = new LinkedHashSet<>();
        // Loads every row for the person, dismissed ones included, so that known blocks
        // re-inserting any stored URL and dismissed filters the response.
        for (PersonPhotoCandidateRow row : rows.findByPersonId(personId)) {
            known.add(row.getImageUrl());
            if (row.isDismissed()) dismissed.add(row.getImageUrl());
        }

        if (found != null) {
            for (PersonPhotoCandidate candidate : found) {
                if (candidate == null || candidate.imageUrl() == null || candidate.imageUrl().isBlank()) continue;
                if (known.contains(candidate.imageUrl())) continue;
                try {
                    PersonPhotoCandidateRow row = new PersonPhotoCandidateRow();
                    row.setPersonId(personId);
                    row.setImageUrl(candidate.imageUrl());
                    row.setSourceUrl(candidate.sourceUrl());
                    row.setTitle(candidate.title());
                    row.setDescription(candidate.description());
                    row.setSource(candidate.provider());
                    rows.save(row);
                    // Adding the URL after a save keeps a duplicate within the same found list
                    // from being saved twice.
                    known.add(candidate.imageUrl());
                } catch (Exception clash) {
                    // Сохранить не удалось: вариант считается уже отложенным.
                    log.debug("Вариант фото уже отложен: {}", candidate.imageUrl());
                }
            }
        }

        // Example: stored A (active), B (dismissed) and D (active), with found = [B, C, A]. Only C
        // is saved, the fresh part is [C, A], and appending saved rows adds D, giving [C, A, D].
        List<PersonPhotoCandidate> result = new ArrayList<>();
        if (found != null) {
            for (PersonPhotoCandidate candidate : found) {
                // Unlike the save loop, this check does not skip blank URLs, so such candidates
                // still reach the response.
                if (candidate != null && candidate.imageUrl() != null && !dismissed.contains(candidate.imageUrl())) {
                    result.add(candidate);
                }
            }
        }
        Set<String> shown = new LinkedHashSet<>();
        for (PersonPhotoCandidate c : result) shown.add(c.imageUrl());
        // Rows saved above are already in shown, so only older stored variants get appended.
        for (PersonPhotoCandidate old : saved(personId)) {
            if (shown.add(old.imageUrl())) result.add(old);
        }
        return result;
    }

    /** Отзыв варианта: он больше не предлагается ни свежим поиском, ни блоку. */
    @Transactional
    public boolean dismiss(UUID personId, String imageUrl) {
        if (personId == null || imageUrl == null || imageUrl.isBlank()) return false;
        // A URL that was never stored has no row to flag, so the call returns false.
        return rows.findByPersonIdAndImageUrl(personId, imageUrl)
                .map(row -> {
                    row.setDismissed(true);
                    row.setUpdatedAt(new Date());
                    rows.save(row);
                    return true;
                })
                .orElse(false);
    }

    private static PersonPhotoCandidate toCandidate(PersonPhotoCandidateRow row) {
        return new PersonPhotoCandidate(
                row.getImageUrl(), row.getSourceUrl(), row.getTitle(), row.getDescription(),
                row.getSource() == null ? "WEB" : row.getSource(), null);
    }
}
