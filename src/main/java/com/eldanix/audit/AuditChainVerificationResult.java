/*
 * Plain data holder with Lombok-generated getters, setters, builder and constructors for a
 * verification outcome: a success flag, a scope, a sequence range, a count and optional diagnostic
 * strings.
 */
package com.eldanix.audit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditChainVerificationResult {
    /**
     * Fields left unset by the builder or the no-args constructor keep Java defaults: false, 0 or
     * null.
     */
    private boolean ok;
    private String scope;
    private long fromSeq;
    private long toSeq;
    private long checked;

    // Si está mal, indica la primera seq rota (si se conoce)
    private Long brokenAtSeq;

    // Diagnóstico
    private String error;
    private String expectedPrevHash;
    private String actualPrevHash;
    private String expectedHash;
    private String actualHash;
}
