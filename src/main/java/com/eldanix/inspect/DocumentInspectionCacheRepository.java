/*
 * Stores and finds cached inspection rows by their content-hash key.
 */
package com.eldanix.inspect;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentInspectionCacheRepository extends JpaRepository<DocumentInspectionCache, String> {
}
