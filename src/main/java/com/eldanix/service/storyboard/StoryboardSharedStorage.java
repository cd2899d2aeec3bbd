package com.eldanix.service.storyboard;

import java.util.UUID;

import org.springframework.core.io.Resource;

/**
 * Read access to the storyboard files of a recording attachment.
 *
 * <p>Probes whether the files are ready and opens each of them as a
 * {@link Resource}.
 */
public interface StoryboardSharedStorage {

    /** Why a ready probe resolved the way it did. */
    enum ReadyOutcome {
        /** This profile has no shared storage. */
        DISABLED,
        /** Every required file is present. */
        READY,
        /** At least one required file is missing. */
        NOT_READY,
        /** The probe failed. */
        ERROR
    }

    /** Result of {@link #probeReady(UUID)}. */
    record ReadyResult(ReadyOutcome outcome) {
        /**
         * Only READY counts as ready. DISABLED, NOT_READY and ERROR all read as false, so callers
         * that need the reason must inspect outcome.
         */
        public boolean ready() { return outcome == ReadyOutcome.READY; }
    }

    /** Result of an {@code open*} call: a streamable Resource or a miss. */
    record OpenResult(OpenOutcome outcome, Resource resource) {
        /**
         * Every factory except found() leaves the resource null.
         */
        public static OpenResult disabled() {
            return new OpenResult(OpenOutcome.DISABLED, null);
        }
        public static OpenResult notFound() {
            return new OpenResult(OpenOutcome.NOT_FOUND, null);
        }
        public static OpenResult error() {
            return new OpenResult(OpenOutcome.ERROR, null);
        }
        /**
         * A null resource is reported as ERROR, so found() never produces FOUND without something
         * to stream.
         */
        public static OpenResult found(Resource r) {
            if (r == null) return error();
            return new OpenResult(OpenOutcome.FOUND, r);
        }
    }

    /** Outcome of opening one artifact. */
    enum OpenOutcome { DISABLED, FOUND, NOT_FOUND, ERROR }

    /** Probe whether the storyboard files for the attachment are ready. */
    ReadyResult probeReady(UUID attachmentId);

    /** Open the storyboard caption file. */
    OpenResult openVtt(UUID attachmentId);

    /** Open the storyboard metadata file. */
    OpenResult openMeta(UUID attachmentId);

    /** Open one storyboard sheet by index. */
    OpenResult openSheet(UUID attachmentId, int sheetIndex);
}
