/*
 * Contract for reading previews from a shared store: open returns a resource along with an
 * outcome, and probe only reports whether a path is present. Both results carry a four-way
 * outcome, so callers can tell a missing file apart from a disabled store or a failed lookup.
 */
package com.eldanix.service.preview;

import org.springframework.core.io.Resource;

public interface PreviewSharedStorage {

    OpenResult open(String storagePath);

    ProbeResult probe(String storagePath);

    enum ProbeOutcome {
        EXISTS,
        MISSING,
        DISABLED,
        ERROR
    }

    record ProbeResult(ProbeOutcome outcome) {

        /**
         * True only for EXISTS, so DISABLED and ERROR read the same as MISSING here; check outcome
         * itself to tell them apart.
         */
        public boolean exists() {
            return outcome == ProbeOutcome.EXISTS;
        }

        public static ProbeResult existsResult() {
            return new ProbeResult(ProbeOutcome.EXISTS);
        }

        public static ProbeResult missing() {
            return new ProbeResult(ProbeOutcome.MISSING);
        }

        public static ProbeResult disabled() {
            return new ProbeResult(ProbeOutcome.DISABLED);
        }

        public static ProbeResult error() {
            return new ProbeResult(ProbeOutcome.ERROR);
        }
    }

    enum OpenOutcome {
        FOUND,
        NOT_FOUND,
        DISABLED,
        ERROR
    }

    /**
     * Only found() sets a resource; the other factories leave it null, so check outcome before
     * using resource.
     */
    record OpenResult(OpenOutcome outcome, Resource resource) {

        public static OpenResult found(Resource r) {
            return new OpenResult(OpenOutcome.FOUND, r);
        }

        public static OpenResult notFound() {
            return new OpenResult(OpenOutcome.NOT_FOUND, null);
        }

        public static OpenResult disabled() {
            return new OpenResult(OpenOutcome.DISABLED, null);
        }

        public static OpenResult error() {
            return new OpenResult(OpenOutcome.ERROR, null);
        }
    }
}
