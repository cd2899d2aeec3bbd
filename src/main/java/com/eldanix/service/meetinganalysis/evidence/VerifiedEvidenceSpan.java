package com.eldanix.service.meetinganalysis.evidence;

import com.eldanix.service.meetinganalysis.domain.MeetingVerificationStatus;

import java.util.UUID;

/**
 * Диапазон, привязанный к стенограмме встречи.
 *
 * @param startOrdinal       включительно
 * @param endOrdinal         включительно
 * @param startMs            <pre>start_ms</pre> первого сегмента диапазона
 * @param endMs              <pre>end_ms</pre> последнего сегмента диапазона
 * @param quote              текст сегментов диапазона из стенограммы, а не цитата модели
 * @param verificationStatus каким сопоставлением подтверждён диапазон
 * @param similarity         степень совпадения; выше означает лучше
 */
public record VerifiedEvidenceSpan(
        UUID startSegmentId,
        UUID endSegmentId,
        int startOrdinal,
        int endOrdinal,
        long startMs,
        long endMs,
        String quote,
        MeetingVerificationStatus verificationStatus,
        Double similarity,
        String rejectionReason) {

    /** Фабрика для отклонённых диапазонов, которые не удалось привязать к стенограмме. */
    public static VerifiedEvidenceSpan rejected(int startOrdinal, int endOrdinal, String reason) {
        // A rejected span keeps only the ordinals as proposed and the reason. It has no segment
        // ids, no text and no similarity, and both times are 0.
        return new VerifiedEvidenceSpan(null, null, startOrdinal, endOrdinal, 0L, 0L,
                null, MeetingVerificationStatus.REJECTED, null, reason);
    }

    public boolean isVerified() {
        // A null status counts as not verified.
        return verificationStatus != null && verificationStatus.isVerified();
    }
}
