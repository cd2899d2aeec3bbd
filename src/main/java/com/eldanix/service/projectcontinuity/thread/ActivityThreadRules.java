package com.eldanix.service.projectcontinuity.thread;

import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.service.projectcontinuity.domain.ActivityThreadStatus;
import com.eldanix.service.projectcontinuity.domain.ContinuityReviewStatus;
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * Чистые правила для нитей: статус по числу встреч, видимость, отпечаток названия для дедупа
 * и защита от перезаписи. Без обращения к репозиториям.
 */
public final class ActivityThreadRules {

    /** Со скольких встреч нить считается развивающейся. */
    public static final int MEETINGS_TO_DEVELOP = 2;
    /** Со скольких встреч нить считается активной. */
    public static final int MEETINGS_TO_ESTABLISH = 3;

    private ActivityThreadRules() {}

    /**
     * Статус по фактам: подтверждение человеком важнее расчёта, дальше — по числу встреч.
     *
     * @param meetingCount число встреч на нити
     * @param humanConfirmed человек подтвердил нить
     */
    public static ActivityThreadStatus statusFor(int meetingCount, boolean humanConfirmed) {
        if (humanConfirmed) {
            return ActivityThreadStatus.HUMAN_CONFIRMED;
        }
        // This is checked before the lower threshold because any count of 3 or more also passes
        // that one. So 0 or 1 give EMERGING, 2 gives DEVELOPING, and 3 and up give ACTIVE. Human
        // confirmation overrides any count.
        if (meetingCount >= MEETINGS_TO_ESTABLISH) {
            return ActivityThreadStatus.ACTIVE;
        }
        if (meetingCount >= MEETINGS_TO_DEVELOP) {
            return ActivityThreadStatus.DEVELOPING;
        }
        return ActivityThreadStatus.EMERGING;
    }

    /**
     * Стоит ли показывать нить: не показываются нити без статуса, а также
     * {@code EMERGING}, {@code REJECTED} и {@code SUPERSEDED}.
     */
    public static boolean worthShowing(ActivityProjectThread thread) {
        if (thread == null || thread.getStatus() == null) return false;
        // Status is stored as text and compared to enum names exactly, so a lower-case or padded
        // value counts as worth showing.
        return !ActivityThreadStatus.EMERGING.name().equals(thread.getStatus())
                && !ActivityThreadStatus.REJECTED.name().equals(thread.getStatus())
                && !ActivityThreadStatus.SUPERSEDED.name().equals(thread.getStatus());
    }

    /**
     * Отпечаток названия нити для дедупа — SHA-256 от канонического набора слов.
     * {@code null} для пустого названия.
     *
     * @param workingTitle рабочее название нити
     */
    public static String fingerprintOf(String workingTitle) {
        String words = canonicalWordsOf(workingTitle);
        return words == null ? null : sha256Hex(words);
    }

    /**
     * Каноническая форма названия для дедупа — нижний регистр, только слова (буквы/цифры), сортировано
     * и соединено пробелами. {@code "бронирование номер"} и {@code "номер бронирование"} дают одно и то
     * же. {@code null} для пустого/нулевого.
     */
    public static String canonicalWordsOf(String workingTitle) {
        if (workingTitle == null || workingTitle.isBlank()) return null;
        String normalized = workingTitle
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{Nd}\\s]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // Duplicate words are kept, so "номер номер" and "номер" differ. A title of punctuation
        // only ends up as an empty string, not null, and still gets a fingerprint.
        List<String> words = List.of(normalized.split(" "));
        return String.join(" ", words.stream().sorted().toList());
    }

    /**
     * Защищена ли нить от перезаписи при повторном прогоне: подтверждена человеком,
     * отредактирована вручную или уже заменена другой нитью.
     */
    public static boolean isProtectedFromRerun(ActivityProjectThread thread) {
        if (thread == null) return false;
        // Matches on exact enum names, and the first true condition decides.
        if (HumanConfirmationStatus.CONFIRMED.name().equals(thread.getHumanConfirmationStatus())) return true;
        if (ContinuityReviewStatus.EDITED.name().equals(thread.getReviewStatus())) return true;
        return isSuperseded(thread);
    }

    /**
     * Нить заменена другой (задано {@code supersededBy}).
     */
    public static boolean isSuperseded(ActivityProjectThread thread) {
        return thread != null && thread.getSupersededBy() != null;
    }

    private static String sha256Hex(String value) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // High nibble then low, in lower-case hex: 32 digest bytes give 64 characters.
                out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException("Нет SHA-256 для отпечатка направления", e);
        }
    }
}
