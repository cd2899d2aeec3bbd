/*
 * Turns one gathered source into three views: a model context that splits facts into mandatory and
 * selective lists by kind, a human brief of at most seven lines that need a decision, and a
 * briefing of what to carry into the next conversation. Each view reads the same source lists
 * (facts, conflicts, pending changes, meetings) and copies their fields without rewriting them.
 * Every view also carries the source's project id, version, assembly time and digest. The only
 * field is a constant, so no state passes from one call to the next.
 */
package com.eldanix.service.projectcontinuity.projection;

import com.eldanix.service.projectcontinuity.domain.ProjectStateItemKind;
import com.eldanix.service.projectcontinuity.domain.ProjectStateLifecycle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Builds the projections from one {@link ContinuityProjectionSource}.
 *
 * <p>Pure: the same source always yields the same projections, with no model and
 * no database call in the way. It never invents a fact and never fixes one:
 * everything rendered is already in the source, truth statuses included.
 */
@Component
public class ContinuityProjectionAssembler {

    /**
     * Shared notice, used both as the model context's empty notice and as the human brief's
     * message when the source holds nothing.
     */
    private static final String NOTHING_STORED =
            "по этому проекту пока ничего не сохранено";

    /**
     * Builds the three views from the same source and passes the source itself through alongside
     * them.
     */
    public ContinuityProjections project(ContinuityProjectionSource source) {
        return new ContinuityProjections(
                source,
                modelContext(source),
                humanBrief(source),
                nextConversation(source));
    }

    /* ─────────────────────── model projection ─────────────────────── */

    private OpenAiContinuityContext modelContext(ContinuityProjectionSource source) {
        // Null unless the source is empty, so the model sees this notice only when there is
        // nothing else to read.
        String emptyNotice = source.isEmpty() ? NOTHING_STORED : null;
        // Mandatory part: decisions, constraints, principles, open questions, risks and actions,
        // plus every conflict pair, every pending change and the source's coverage note.
        OpenAiContinuityContext.Mandatory mandatory = new OpenAiContinuityContext.Mandatory(
                entriesOf(source, ProjectStateItemKind.DECISION),
                entriesOf(source, ProjectStateItemKind.CONSTRAINT),
                entriesOf(source, ProjectStateItemKind.PRINCIPLE),
                entriesOf(source, ProjectStateItemKind.OPEN_QUESTION),
                entriesOf(source, ProjectStateItemKind.RISK),
                entriesOf(source, ProjectStateItemKind.ACTION),
                conflictPairs(source),
                pendingChanges(source),
                source.coverageNote());
        // Selective part: requirements, plans, dependencies, observed results and gaps, plus the
        // meeting references.
        OpenAiContinuityContext.Selective selective = new OpenAiContinuityContext.Selective(
                entriesOf(source, ProjectStateItemKind.REQUIREMENT),
                entriesOf(source, ProjectStateItemKind.PLAN),
                entriesOf(source, ProjectStateItemKind.DEPENDENCY),
                entriesOf(source, ProjectStateItemKind.OBSERVED_RESULT),
                entriesOf(source, ProjectStateItemKind.GAP),
                meetingRefs(source));
        // Version, assembly time and digest are copied from the source so the context can be
        // matched to the state it was built from.
        return new OpenAiContinuityContext(source.projectId(), source.stateVersion(),
                source.assembledAt(), source.digest(), mandatory, selective, emptyNotice);
    }

    /**
     * Walks all facts once per kind and keeps those whose kind string equals the enum name
     * exactly, in source order. It is called eleven times, so the cost grows with facts times
     * kinds. A fact whose kind string matches none of those eleven names lands in no list.
     */
    private static List<OpenAiContinuityContext.ContextEntry> entriesOf(
            ContinuityProjectionSource source, ProjectStateItemKind kind) {
        List<OpenAiContinuityContext.ContextEntry> out = new ArrayList<>();
        for (ContinuityProjectionSource.Fact fact : source.facts()) {
            if (kind.name().equals(fact.kind())) {
                out.add(entry(fact));
            }
        }
        // Immutable copy; a kind with no matching facts gives an empty list, not null.
        return List.copyOf(out);
    }

    /**
     * Field-for-field copy of a fact, so lifecycle, provenance, review status and quotes reach the
     * model unchanged.
     */
    private static OpenAiContinuityContext.ContextEntry entry(
            ContinuityProjectionSource.Fact fact) {
        return new OpenAiContinuityContext.ContextEntry(
                fact.id(),
                fact.kind(),
                fact.text(),
                fact.lifecycle(),
                fact.provenance(),
                fact.reviewStatus(),
                fact.ownerText(),
                fact.dueText(),
                fact.importance(),
                fact.quotes());
    }

    /**
     * One pair per stored conflict, with both sides rendered in full; neither side is picked as
     * the winner.
     */
    private static List<OpenAiContinuityContext.ContextPair> conflictPairs(
            ContinuityProjectionSource source) {
        List<OpenAiContinuityContext.ContextPair> out = new ArrayList<>();
        for (ContinuityProjectionSource.Conflict conflict : source.conflicts()) {
            out.add(new OpenAiContinuityContext.ContextPair(
                    entry(conflict.one()), entry(conflict.other())));
        }
        return List.copyOf(out);
    }

    /**
     * Flattens each pending delta and its change items into context records, keeping the source's
     * delta order and each delta's item order.
     */
    private static List<OpenAiContinuityContext.ContextChange> pendingChanges(
            ContinuityProjectionSource source) {
        List<OpenAiContinuityContext.ContextChange> out = new ArrayList<>();
        for (ContinuityProjectionSource.PendingChange change : source.pendingChanges()) {
            List<OpenAiContinuityContext.ContextChangeItem> items = new ArrayList<>();
            for (ContinuityProjectionSource.PendingChange.Change one : change.changes()) {
                items.add(new OpenAiContinuityContext.ContextChangeItem(
                        one.id(),
                        one.operation(),
                        one.itemKind(),
                        one.beforeText(),
                        one.afterText(),
                        one.reason(),
                        one.provenance()));
            }
            // Each delta's item list is copied on its own, so the nested lists are immutable too.
            out.add(new OpenAiContinuityContext.ContextChange(
                    change.deltaId(),
                    change.videoId(),
                    change.contributionSummary(),
                    List.copyOf(items)));
        }
        return List.copyOf(out);
    }

    /**
     * These meeting references keep the reason text; the briefing's meeting references drop it.
     */
    private static List<OpenAiContinuityContext.MeetingRef> meetingRefs(
            ContinuityProjectionSource source) {
        List<OpenAiContinuityContext.MeetingRef> out = new ArrayList<>();
        for (ContinuityProjectionSource.MeetingTrace meeting : source.meetings()) {
            out.add(new OpenAiContinuityContext.MeetingRef(
                    meeting.videoId(),
                    meeting.primaryRole(),
                    meeting.strength(),
                    meeting.reason()));
        }
        return List.copyOf(out);
    }

    /* ─────────────────────── human projection ─────────────────────── */

    private HumanDecisionBrief humanBrief(ContinuityProjectionSource source) {
        // An empty source gives an empty line list, zero hidden lines and the nothing-stored
        // notice, and none of the candidate passes run.
        if (source.isEmpty()) {
            return new HumanDecisionBrief(source.projectId(), source.stateVersion(),
                    source.assembledAt(), source.digest(), List.of(), 0, NOTHING_STORED);
        }

        // Candidates in priority order: contradictions, pending changes, blocked
        // work, open risks (important first), open questions, promises with a due date.
        List<HumanDecisionBrief.BriefLine> candidates = new ArrayList<>();
        // Holds the ids already turned into a line. Because add returns false for a repeat, an
        // item that qualifies for several categories appears once, under the first category in
        // priority order. For example, a blocked risk shows as blocked work, not as a risk.
        Set<UUID> taken = new LinkedHashSet<>();

        // Only the first side of each conflict gets its own line, with the other side's text
        // appended after an arrow. The other side can still appear later under its own category.
        for (ContinuityProjectionSource.Conflict conflict : source.conflicts()) {
            if (taken.add(conflict.one().id())) {
                candidates.add(line(conflict.one(),
                        "стороны противоречат друг другу, спор не сведён",
                        conflict.other().text()));
            }
        }
        for (ContinuityProjectionSource.PendingChange change : source.pendingChanges()) {
            for (ContinuityProjectionSource.PendingChange.Change one : change.changes()) {
                // Change items are deduplicated by their change id, in the same set as the fact
                // ids.
                if (!taken.add(one.id())) {
                    continue;
                }
                // Shows the new text when there is one and the old text otherwise, as for a change
                // that has only beforeText.
                String what = one.afterText() != null ? one.afterText() : one.beforeText();
                candidates.add(new HumanDecisionBrief.BriefLine(
                        one.id(), one.itemKind(), clamp(what),
                        one.provenance(),
                        "изменение предложено и ждёт вашего решения",
                        null));
            }
        }
        for (ContinuityProjectionSource.Fact fact : source.facts()) {
            // A fact of any kind qualifies here, as long as its lifecycle string equals the
            // BLOCKED name.
            if (ProjectStateLifecycle.BLOCKED.name().equals(fact.lifecycle())
                    && taken.add(fact.id())) {
                candidates.add(line(fact, "работа стоит: помечено как заблокированное", null));
            }
        }
        // Takes every RISK fact not already used, in the order importantFirst gives: high or
        // critical first, then the rest.
        for (ContinuityProjectionSource.Fact fact :
                importantFirst(source, ProjectStateItemKind.RISK)) {
            if (taken.add(fact.id())) {
                candidates.add(line(fact, "риск открыт и ничем не снят", null));
            }
        }
        for (ContinuityProjectionSource.Fact fact : source.facts()) {
            if (ProjectStateItemKind.OPEN_QUESTION.name().equals(fact.kind())
                    && taken.add(fact.id())) {
                candidates.add(line(fact, "вопрос задан и остался без ответа", null));
            }
        }
        for (ContinuityProjectionSource.Fact fact : source.facts()) {
            // Only actions with a due text qualify; actions without one never enter the brief.
            if (ProjectStateItemKind.ACTION.name().equals(fact.kind())
                    && fact.dueText() != null && taken.add(fact.id())) {
                candidates.add(line(fact, "обещание с сроком, исполнение не подтверждено", null));
            }
        }

        // At most seven lines are shown and the rest are only counted. Ten candidates give 7 lines
        // and a hidden count of 3; four give 4 lines and 0.
        int cap = 7;
        int total = candidates.size();
        int shown = Math.min(cap, total);
        return new HumanDecisionBrief(source.projectId(), source.stateVersion(),
                source.assembledAt(), source.digest(),
                List.copyOf(candidates.subList(0, shown)),
                total - shown,
                null);
    }

    /** Facts of the given kind, those with high/critical importance first. */
    private static List<ContinuityProjectionSource.Fact> importantFirst(
            ContinuityProjectionSource source, ProjectStateItemKind kind) {
        // Two buckets keep source order within each, so the result is a stable partition. High or
        // critical facts come first, matched case-insensitively. Everything else follows,
        // including facts with null importance, because equalsIgnoreCase(null) is false.
        List<ContinuityProjectionSource.Fact> important = new ArrayList<>();
        List<ContinuityProjectionSource.Fact> rest = new ArrayList<>();
        for (ContinuityProjectionSource.Fact fact : source.facts()) {
            if (!kind.name().equals(fact.kind())) {
                continue;
            }
            String importance = fact.importance();
            if ("HIGH".equalsIgnoreCase(importance) || "CRITICAL".equalsIgnoreCase(importance)) {
                important.add(fact);
            } else {
                rest.add(fact);
            }
        }
        important.addAll(rest);
        return important;
    }

    private static HumanDecisionBrief.BriefLine line(
            ContinuityProjectionSource.Fact fact, String reason, String against) {
        // When the other side is given, both texts are joined with an arrow before clamping, so a
        // long first text can cut off the other side entirely.
        String text = fact.text();
        if (against != null) {
            text = text + " ↔ " + against;
        }
        return new HumanDecisionBrief.BriefLine(fact.id(), fact.kind(), clamp(text),
                fact.provenance(), reason, fact.lifecycle());
    }

    /**
     * Caps text at 180 characters: a 200-character text becomes its first 179 characters plus an
     * ellipsis, 180 in all. Text of 180 characters or fewer is kept as is, and null stays null.
     */
    private static String clamp(String text) {
        if (text == null) {
            return null;
        }
        return text.length() <= 180 ? text : text.substring(0, 179) + "…";
    }

    /* ─────────────────────── what to carry over ─────────────────────── */

    private NextConversationBriefing nextConversation(ContinuityProjectionSource source) {
        // One pass over the facts sorts them into open questions and actions, and other kinds are
        // ignored. Commitments take every action, with or without a due date, and include the
        // owner user id, which the model context does not carry.
        List<NextConversationBriefing.OpenItem> questions = new ArrayList<>();
        List<NextConversationBriefing.Commitment> commitments = new ArrayList<>();
        for (ContinuityProjectionSource.Fact fact : source.facts()) {
            if (ProjectStateItemKind.OPEN_QUESTION.name().equals(fact.kind())) {
                questions.add(openItem(fact));
            } else if (ProjectStateItemKind.ACTION.name().equals(fact.kind())) {
                commitments.add(new NextConversationBriefing.Commitment(
                        fact.id(), fact.ownerText(), fact.ownerUserId(),
                        fact.text(), fact.dueText(), fact.provenance(), fact.lifecycle()));
            }
        }
        List<NextConversationBriefing.Disagreement> disagreements = new ArrayList<>();
        // Both sides of every conflict go in here; the brief gives only the first side its own
        // line.
        for (ContinuityProjectionSource.Conflict conflict : source.conflicts()) {
            disagreements.add(new NextConversationBriefing.Disagreement(
                    openItem(conflict.one()), openItem(conflict.other())));
        }
        List<NextConversationBriefing.PendingDecision> pending = new ArrayList<>();
        // Unlike the brief, this pass neither deduplicates nor clamps. Each change item gives one
        // entry tagged with its delta id and video id.
        for (ContinuityProjectionSource.PendingChange change : source.pendingChanges()) {
            for (ContinuityProjectionSource.PendingChange.Change one : change.changes()) {
                pending.add(new NextConversationBriefing.PendingDecision(
                        change.deltaId(), change.videoId(),
                        one.afterText() != null ? one.afterText() : one.beforeText(),
                        one.reason(), one.provenance()));
            }
        }
        // Meeting references here leave out the reason.
        List<NextConversationBriefing.MeetingRef> from = new ArrayList<>();
        for (ContinuityProjectionSource.MeetingTrace meeting : source.meetings()) {
            from.add(new NextConversationBriefing.MeetingRef(
                    meeting.videoId(), meeting.primaryRole(), meeting.strength()));
        }
        // Meetings do not count, so a source that has only meeting links still gets the
        // nothing-to-carry notice.
        boolean nothingToCarry = questions.isEmpty() && commitments.isEmpty()
                && disagreements.isEmpty() && pending.isEmpty();
        return new NextConversationBriefing(source.projectId(), source.stateVersion(),
                source.assembledAt(), source.digest(),
                List.copyOf(questions), List.copyOf(commitments),
                List.copyOf(disagreements), List.copyOf(pending), List.copyOf(from),
                nothingToCarry
                        ? "нерешённого за прошлые разговоры не осталось"
                        : null);
    }

    /**
     * One open-item form shared by questions and by both sides of a disagreement.
     */
    private static NextConversationBriefing.OpenItem openItem(
            ContinuityProjectionSource.Fact fact) {
        return new NextConversationBriefing.OpenItem(fact.id(), fact.text(),
                fact.provenance(), fact.lifecycle(), fact.reviewStatus());
    }
}
