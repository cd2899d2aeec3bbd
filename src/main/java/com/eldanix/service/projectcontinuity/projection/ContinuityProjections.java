package com.eldanix.service.projectcontinuity.projection;

// Снимок памяти проекта и построенные по нему проекции.
public record ContinuityProjections(
        ContinuityProjectionSource source,
        OpenAiContinuityContext modelContext,
        HumanDecisionBrief humanBrief,
        NextConversationBriefing nextConversation) {
}
