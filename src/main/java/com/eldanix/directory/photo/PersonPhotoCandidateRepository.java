/*
 * Spring Data JPA finder queries for stored photo candidates; the method names derive each query,
 * filtering by person and optionally by the dismissal flag or an exact image URL.
 */
package com.eldanix.directory.photo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PersonPhotoCandidateRepository extends JpaRepository<PersonPhotoCandidateRow, UUID> {

    List<PersonPhotoCandidateRow> findByPersonIdAndDismissedFalseOrderByFoundAtAsc(UUID personId);

    List<PersonPhotoCandidateRow> findByPersonId(UUID personId);

    Optional<PersonPhotoCandidateRow> findByPersonIdAndImageUrl(UUID personId, String imageUrl);
}
