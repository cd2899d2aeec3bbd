/*
 * Spring Data JPA repository giving standard CRUD for these settings rows by their UUID key.
 */
package com.eldanix.talks;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TalksGroupSettingsRepository extends JpaRepository<TalksGroupSettings, UUID> {
}
