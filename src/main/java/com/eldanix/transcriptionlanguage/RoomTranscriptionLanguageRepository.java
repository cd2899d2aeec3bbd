/*
 * Spring Data JPA repository for room language rows, keyed by room id.
 */
package com.eldanix.transcriptionlanguage;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoomTranscriptionLanguageRepository extends JpaRepository<RoomTranscriptionLanguage, UUID> {
}
