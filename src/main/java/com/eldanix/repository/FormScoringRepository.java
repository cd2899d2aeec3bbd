/*
 * Only inherited CRUD for FormScoring rows keyed by UUID; no queries are declared.
 */
package com.eldanix.repository;

import com.eldanix.model.FormScoring;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FormScoringRepository extends JpaRepository<FormScoring, UUID> {}
