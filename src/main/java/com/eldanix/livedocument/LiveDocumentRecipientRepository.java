/*
 * Spring Data JPA repository for LiveDocumentRecipient rows keyed by user id, with only the
 * inherited CRUD and paging methods.
 */
package com.eldanix.livedocument;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LiveDocumentRecipientRepository extends JpaRepository<LiveDocumentRecipient, UUID> {
}
