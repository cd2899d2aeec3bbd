/*
 * Provides the standard CRUD operations for submitted data records, whose ids are Long.
 */
package com.eldanix.repository;

import com.eldanix.model.SubmittedData;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SubmittedDataRepository extends JpaRepository<SubmittedData, Long> {}
