package com.eldanix.service.projectcontinuity.projection;

import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;

import java.util.List;
import java.util.UUID;

// Бриф к следующему разговору: что перенести из прошлых встреч.
public record NextConversationBriefing(
        UUID projectId,
        long stateVersion,
        String assembledAt,
        String sourceDigest,
        List<OpenItem> openQuestions,
        List<Commitment> commitments,
        List<Disagreement> disagreements,
        List<PendingDecision> pendingDecisions,
        List<MeetingRef> carriedOverFrom,
        String nothingStoredNote) {

    // Открытый пункт, который переносится в следующий разговор.
    public record OpenItem(UUID id, String text, ContinuityProvenance provenance,
                           String lifecycle, String reviewStatus) {
    }

    // Обещание: кто, что и к какому сроку.
    public record Commitment(UUID id, String who, UUID whoUserId, String what, String due,
                             ContinuityProvenance provenance, String lifecycle) {
    }

    // Два расходящихся пункта, которые предстоит свести.
    public record Disagreement(OpenItem one, OpenItem other) {
    }

    // Предложенное изменение, которое ещё ждёт решения.
    public record PendingDecision(UUID deltaId, UUID videoId, String what,
                                  String reason, ContinuityProvenance provenance) {
    }

    // Встреча, из которой перенесены пункты.
    public record MeetingRef(UUID videoId, String primaryRole, String strength) {
    }

    /**
     * Emptiness is decided by nothingStoredNote alone, and the lists are not consulted. The note
     * must stay null whenever any list has items, or the briefing reports empty despite its
     * content.
     */
    public boolean isEmpty() {
        return nothingStoredNote != null;
    }
}
