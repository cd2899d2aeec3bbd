/*
 * Maps raw provider or pipeline error text to one of a fixed set of failure reasons by
 * case-insensitive substring matching. It also tells, for each reason, a Russian explanation for
 * people, whether the user can act on it, and whether a retry could help. In of, the groups are
 * checked in a fixed order and the first match wins, so the order settles overlaps.
 */
package com.eldanix.service.meetinganalysis;

import java.util.Locale;

public enum ProcessingFailureReason {

    PROVIDER_OUT_OF_CREDIT,
    PROVIDER_ACCESS_DENIED,
    PROVIDER_RATE_LIMITED,
    INPUT_TOO_LARGE,
    MODEL_NOT_CONFIGURED,
    PROVIDER_UNREACHABLE,
    BAD_ANSWER,
    NOT_ENOUGH_MATERIAL,
    TIMED_OUT,
    UNKNOWN;

    /**
     * Null or blank input gives UNKNOWN. Example: "HTTP 429: You exceeded your current quota"
     * matches both the credit and rate-limit groups, but credit is tested first, so it yields
     * PROVIDER_OUT_OF_CREDIT.
     */
    public static ProcessingFailureReason of(String rawError) {
        if (rawError == null || rawError.isBlank()) {
            return UNKNOWN;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so keyword
        // matches behave the same everywhere.
        String text = rawError.toLowerCase(Locale.ROOT);

        if (text.contains("insufficient_quota")
                || text.contains("exceeded your current quota")
                || text.contains("billing")
                || text.contains("out of credit")) {
            return PROVIDER_OUT_OF_CREDIT;
        }
        if (text.contains("rate limit")
                || text.contains("429")
                || text.contains("too many requests")
                || text.contains("toomanyrequests")) {
            return PROVIDER_RATE_LIMITED;
        }
        if (text.contains("401")
                || text.contains("403")
                || text.contains("unauthorized")
                || text.contains("invalid_api_key")
                || text.contains("unsupported_country")
                || text.contains("country, region")) {
            return PROVIDER_ACCESS_DENIED;
        }
        if (text.contains("413")
                || text.contains("too large")
                || text.contains("payload")) {
            return INPUT_TOO_LARGE;
        }
        if (text.contains("not configured")
                || text.contains("stage_not_configured")
                || text.contains("unknown_protocol")) {
            return MODEL_NOT_CONFIGURED;
        }
        // Any text containing "timeout" lands here, so of itself never produces TIMED_OUT.
        if (text.contains("unknownhost")
                || text.contains("connect timed out")
                || text.contains("connection refused")
                || text.contains("timeout")
                || text.contains("unreachable")
                || text.contains("badgateway")
                || text.contains("bad gateway")
                || text.contains("serviceunavailable")
                || text.contains("internalservererror")
                || text.contains("httpservererrorexception")
                || text.contains("service unavailable")
                || text.contains("resourceaccessexception")
                || text.contains("transcription is busy")) {
            return PROVIDER_UNREACHABLE;
        }
        // Runs after the network group, so "connection refused" is already PROVIDER_UNREACHABLE;
        // only other "refus" text, such as a model refusal, reaches BAD_ANSWER.
        if (text.contains("refus")
                || text.contains("incomplete")
                || text.contains("parse")) {
            return BAD_ANSWER;
        }
        // Checked last: "empty response, could not parse" contains "parse" and is therefore
        // BAD_ANSWER, not NOT_ENOUGH_MATERIAL.
        if (text.contains("empty")
                || text.contains("no transcript")
                || text.contains("silence")) {
            return NOT_ENOUGH_MATERIAL;
        }
        return UNKNOWN;
    }

    public String humanText() {
        return switch (this) {
            case PROVIDER_OUT_OF_CREDIT -> "у поставщика модели кончились деньги или квота";
            case PROVIDER_ACCESS_DENIED -> "поставщик отказал в доступе: ключ неверен, отозван или закрыт по географии";
            case PROVIDER_RATE_LIMITED -> "поставщик ограничил частоту обращений";
            case INPUT_TOO_LARGE -> "материал не пролез по размеру";
            case MODEL_NOT_CONFIGURED -> "модель для этого шага не настроена на узле";
            case PROVIDER_UNREACHABLE -> "не дозвонились до поставщика: сеть, геоблокировка или недоступный узел";
            case BAD_ANSWER -> "ответ пришёл, но им нельзя пользоваться: обрыв, отказ модели или мусор";
            case NOT_ENOUGH_MATERIAL -> "материала не хватило: тишина в записи или пустая расшифровка";
            case TIMED_OUT -> "работа не двигалась дольше разумного срока — похоже, её никто не начал";
            case UNKNOWN -> "причина не распознана";
        };
    }

    /**
     * True only for lack of credit and oversized input; every other reason gives false.
     */
    public boolean actionableByUser() {
        return this == PROVIDER_OUT_OF_CREDIT || this == INPUT_TOO_LARGE;
    }

    /**
     * Rate limits, network trouble, unusable answers and stalled work count as retryable; every
     * other reason, UNKNOWN included, does not.
     */
    public boolean worthRetrying() {
        return this == PROVIDER_RATE_LIMITED
                || this == PROVIDER_UNREACHABLE
                || this == BAD_ANSWER
                || this == TIMED_OUT;
    }
}
