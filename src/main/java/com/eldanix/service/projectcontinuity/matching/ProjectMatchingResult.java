package com.eldanix.service.projectcontinuity.matching;

import java.util.List;
import java.util.UUID;

/**
 * Разобранный ответ ИИ о проектах, к которым относится заседание.
 */
public record ProjectMatchingResult(List<ProjectLink> projectLinks,
                                    List<UUID> unassignedFindingIds,
                                    List<NewProjectSuggestion> newProjectSuggestions) {

    /**
     * Предложенная связь с одним из проектов рабочей области: основная и дополнительные
     * роли заседания, сила связи, оценка релевантности, причина, подтверждающие выводы
     * и распределение выводов по этой связи.
     */
    public record ProjectLink(UUID projectId,
                              String primaryRole,
                              List<String> secondaryRoles,
                              String strength,
                              Double relevanceScore,
                              String reason,
                              List<UUID> supportFindingIds,
                              List<FindingAllocation> findingAllocations) {
    }

    /**
     * Отнесение одного вывода к проектной связи: его роль, оценка релевантности и причина.
     */
    public record FindingAllocation(UUID findingId,
                                    String contributionRole,
                                    Double relevanceScore,
                                    String reason) {
    }

    /**
     * Предлагаемое рабочее название потенциального нового проекта с причиной
     * и подтверждающими выводами.
     */
    public record NewProjectSuggestion(String workingTitle,
                                       String reason,
                                       List<UUID> supportFindingIds) {
    }
}
