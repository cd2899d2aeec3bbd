/*
 * Persists one inspection result per content hash: the risk level as text, the findings list as
 * JSON and the time the row was written. The 64-character key fits a hex SHA-256 digest, and the
 * service rebuilds a result by parsing the JSON back into findings.
 */
package com.eldanix.inspect;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "document_inspection_cache")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentInspectionCache {

    @Id
    @Column(name = "sha256", length = 64, nullable = false)
    private String sha256;

    @Column(name = "risk_level", length = 16, nullable = false)
    private String riskLevel;

    @Column(name = "findings_json", nullable = false, columnDefinition = "TEXT")
    private String findingsJson;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;
}
