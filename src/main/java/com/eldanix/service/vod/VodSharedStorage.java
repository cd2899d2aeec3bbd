package com.eldanix.service.vod;

import java.util.UUID;

import org.springframework.core.io.Resource;

/**
 * Доступ к общему хранилищу нарезки.
 *
 * <ul>
 *   <li>{@link #probeReady} — готова ли нарезка вложения</li>
 *   <li>{@link #probe} — есть ли файл</li>
 *   <li>{@link #open} — открыть файл</li>
 * </ul>
 */
public interface VodSharedStorage {

    ReadyResult probeReady(UUID attachmentId);

    OpenResult open(UUID attachmentId, String relativePath);

    ProbeResult probe(UUID attachmentId, String relativePath);

    /**
     * {@link #READY} и {@link #NOT_READY} — окончательный ответ.
     * {@link #ERROR} — хранилище не смогли спросить, и это не ответ.
     */
    enum ReadyOutcome { READY, NOT_READY, DISABLED, ERROR }

    /**
     * Only READY gives true; DISABLED and ERROR are false as well, so callers that must tell them
     * apart read outcome.
     */
    record ReadyResult(ReadyOutcome outcome) {
        public boolean ready() {
            return outcome == ReadyOutcome.READY;
        }
    }

    /**
     * {@link #MISSING} значит «файла там нет», {@link #ERROR} — что спросить
     * не смогли и обратное достоверно неизвестно.
     */
    enum ProbeOutcome { EXISTS, MISSING, DISABLED, ERROR }

    /**
     * Ответ на «открыть файл»: различает «хранилища нет» и «в нём нет такого».
     */
    enum OpenOutcome { FOUND, NOT_FOUND, DISABLED, ERROR }

    record ProbeResult(ProbeOutcome outcome) {
        /**
         * MISSING and ERROR both give false; check outcome before treating false as "no such
         * file".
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

    /**
     * The factories set resource only for FOUND; every other outcome carries null.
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
