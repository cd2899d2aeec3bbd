/*
 * Turns a flat list of state transitions into continuity lines. build drops unusable edges, sorts
 * the rest by time and id, and splits them into connected groups with a union-find over item ids,
 * one line per group. Inside a group, order computes a Kahn-style topological order of items, with
 * ties broken by earliest time and then id text, and steps sorts the group's edges by the
 * positions of their ends in that order. Cycles do not lose items, because unreached nodes are
 * appended by time.
 */
package com.eldanix.service.projectcontinuity.state;

import com.eldanix.model.projectcontinuity.ProjectStateTransition;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Собирает переходы в линии продолжения: связные группы переходов, упорядоченные
 * топологически, а при равенстве — по времени и id.
 */
public final class ContinuityLineBuilder {

    /**
     * Only static methods exist here, so the class cannot be instantiated.
     */
    private ContinuityLineBuilder() {
    }

    /**
     * @param projectId   проект линий
     * @param transitions переходы; пустые, без концов и петли отбрасываются
     * @param textsById   тексты позиций по id
     */
    public static List<ContinuityLine> build(UUID projectId,
                                             List<ProjectStateTransition> transitions,
                                             Map<UUID, String> textsById) {
        // Null transitions, those missing either end and self-loops are dropped, so every
        // remaining edge joins two distinct items.
        List<ProjectStateTransition> edges = new java.util.ArrayList<>();
        for (ProjectStateTransition transition : transitions == null ? List.<ProjectStateTransition>of() : transitions) {
            if (transition == null || transition.getPredecessorItemId() == null
                    || transition.getSuccessorItemId() == null
                    || transition.getPredecessorItemId().equals(transition.getSuccessorItemId())) {
                continue;
            }
            edges.add(transition);
        }
        // With nothing usable the result is an immutable empty list.
        if (edges.isEmpty()) {
            return List.of();
        }

        // Переходы группируются по компонентам связности; каждая компонента — одна линия.
        List<ProjectStateTransition> ordered = new java.util.ArrayList<>(edges);
        // Edges are sorted by time, then id text. A null id sorts as an empty string, ahead of any
        // id with the same time.
        ordered.sort(java.util.Comparator
                .comparing(ContinuityLineBuilder::when)
                .thenComparing(t -> t.getId() == null ? "" : t.getId().toString()));

        Map<UUID, UUID> componentByNode = components(ordered);
        // A LinkedHashMap fed in time order puts the lines in the order of each group's earliest
        // transition.
        Map<UUID, List<ProjectStateTransition>> stories = new java.util.LinkedHashMap<>();
        for (ProjectStateTransition transition : ordered) {
            // The predecessor's root is enough, because after union both ends of every edge share
            // one root.
            UUID component = componentByNode.get(transition.getPredecessorItemId());
            stories.computeIfAbsent(component, key -> new java.util.ArrayList<>()).add(transition);
        }

        List<ContinuityLine> lines = new java.util.ArrayList<>();
        for (List<ProjectStateTransition> story : stories.values()) {
            List<UUID> order = order(story);
            // The line takes the first non-null thread id in the group's time order, or null if
            // none has one.
            lines.add(new ContinuityLine(projectId, threadOf(story), steps(order, story, textsById)));
        }
        return lines;
    }

    /** Компоненты связности (объединение-поиск): узел → корень компоненты. */
    private static Map<UUID, UUID> components(List<ProjectStateTransition> edges) {
        // Each node first points to itself; a node whose parent is itself is a root.
        Map<UUID, UUID> parent = new java.util.LinkedHashMap<>();
        for (ProjectStateTransition edge : edges) {
            parent.putIfAbsent(edge.getPredecessorItemId(), edge.getPredecessorItemId());
            parent.putIfAbsent(edge.getSuccessorItemId(), edge.getSuccessorItemId());
        }
        for (ProjectStateTransition edge : edges) {
            union(parent, edge.getPredecessorItemId(), edge.getSuccessorItemId());
        }
        Map<UUID, UUID> out = new java.util.LinkedHashMap<>();
        // Every node is mapped to its final root, so the caller compares roots directly.
        for (UUID node : parent.keySet()) {
            out.put(node, find(parent, node));
        }
        return out;
    }

    /**
     * Follows parent links until a self-parented node is reached. Without path compression, each
     * call walks the full chain.
     */
    private static UUID find(Map<UUID, UUID> parent, UUID node) {
        UUID current = node;
        while (!current.equals(parent.get(current))) {
            current = parent.get(current);
        }
        return current;
    }

    private static void union(Map<UUID, UUID> parent, UUID a, UUID b) {
        UUID ra = find(parent, a);
        UUID rb = find(parent, b);
        // The UUIDs are compared as strings. Example: roots with text starting "1…" and "a…" keep
        // the "1…" one as root, so the result does not depend on edge order.
        if (!ra.equals(rb)) {
            // детерминированно: меньший id — корень
            if (ra.toString().compareTo(rb.toString()) <= 0) {
                parent.put(rb, ra);
            } else {
                parent.put(ra, rb);
            }
        }
    }

    /** Топологический порядок: от истока к преемнику, по времени, стабильно. */
    private static List<UUID> order(List<ProjectStateTransition> edges) {
        // Children are kept as a set, so a repeated edge between the same pair raises the
        // successor's in-degree only once.
        Map<UUID, java.util.Set<UUID>> children = new java.util.LinkedHashMap<>();
        Map<UUID, Integer> incoming = new java.util.LinkedHashMap<>();
        Map<UUID, Date> firstSeenAt = new java.util.LinkedHashMap<>();
        for (ProjectStateTransition edge : edges) {
            UUID predecessor = edge.getPredecessorItemId();
            UUID successor = edge.getSuccessorItemId();
            incoming.putIfAbsent(predecessor, 0);
            incoming.putIfAbsent(successor, 0);
            if (children.computeIfAbsent(predecessor, key -> new java.util.LinkedHashSet<>()).add(successor)) {
                incoming.merge(successor, 1, Integer::sum);
            }
            Date at = when(edge);
            // firstSeenAt keeps the earliest time of any edge that touches the node, as
            // predecessor or successor.
            firstSeenAt.merge(predecessor, at, (a, b) -> a.before(b) ? a : b);
            firstSeenAt.merge(successor, at, (a, b) -> a.before(b) ? a : b);
        }
        // Ties are broken by earliest time, then UUID text.
        java.util.Comparator<UUID> byTimeThenId = java.util.Comparator
                .comparing((UUID n) -> firstSeenAt.getOrDefault(n, new Date(0L)))
                .thenComparing(java.util.UUID::toString);

        // Sources are items with no incoming edge, sorted so the earliest comes first.
        List<UUID> ready = new java.util.ArrayList<>();
        for (Map.Entry<UUID, Integer> e : incoming.entrySet()) {
            if (e.getValue() == 0) {
                ready.add(e.getKey());
            }
        }
        ready.sort(byTimeThenId);

        List<UUID> result = new java.util.ArrayList<>();
        // The frontier is a FIFO queue, so released children join after nodes already waiting.
        // Example: A→B and A→C, with C earlier than B, gives A, C, B.
        java.util.Deque<UUID> frontier = new java.util.ArrayDeque<>(ready);
        Map<UUID, Integer> remaining = new java.util.LinkedHashMap<>(incoming);
        while (!frontier.isEmpty()) {
            UUID node = frontier.poll();
            result.add(node);
            List<UUID> downstream = new java.util.ArrayList<>();
            for (UUID child : children.getOrDefault(node, java.util.Set.of())) {
                remaining.merge(child, -1, Integer::sum);
                // A child is released only when all its predecessors have been emitted.
                if (remaining.get(child) == 0) {
                    downstream.add(child);
                }
            }
            downstream.sort(byTimeThenId);
            for (UUID child : downstream) {
                frontier.add(child);
            }
        }
        // Узлы, недостижимые из-за циклов в данных, добираются по времени, чтобы линия не теряла участок.
        if (result.size() < incoming.size()) {
            // Cycle members never reach in-degree zero. Example: A→B and B→A leave no source, so
            // both are appended here sorted by time.
            List<UUID> leftover = new java.util.ArrayList<>();
            for (UUID node : incoming.keySet()) {
                if (!result.contains(node)) {
                    leftover.add(node);
                }
            }
            leftover.sort(byTimeThenId);
            result.addAll(leftover);
        }
        return result;
    }

    private static List<ContinuityLine.Step> steps(List<UUID> order,
                                                   List<ProjectStateTransition> edges,
                                                   Map<UUID, String> textsById) {
        // layerOf holds each item's index in the topological order, not a depth.
        Map<UUID, Integer> layerOf = new java.util.LinkedHashMap<>();
        for (int i = 0; i < order.size(); i++) {
            layerOf.put(order.get(i), i);
        }
        List<ProjectStateTransition> sorted = new java.util.ArrayList<>(edges);
        // Edges sort by predecessor position, then successor position, then id. Example: order [A,
        // C, B] puts A→C before A→B.
        sorted.sort(java.util.Comparator
                .comparing((ProjectStateTransition t) -> layerOf.getOrDefault(t.getPredecessorItemId(), Integer.MAX_VALUE))
                .thenComparing(t -> layerOf.getOrDefault(t.getSuccessorItemId(), Integer.MAX_VALUE))
                .thenComparing(t -> t.getId() == null ? "" : t.getId().toString()));
        List<ContinuityLine.Step> steps = new java.util.ArrayList<>();
        // A missing text map, or an item absent from it, leaves that step's text null.
        Map<UUID, String> texts = textsById == null ? Map.of() : textsById;
        for (ProjectStateTransition edge : sorted) {
            steps.add(new ContinuityLine.Step(
                    edge.getId(),
                    edge.getPredecessorItemId(),
                    texts.get(edge.getPredecessorItemId()),
                    edge.getRelation(),
                    edge.getSuccessorItemId(),
                    texts.get(edge.getSuccessorItemId()),
                    edge.getGround(),
                    edge.getGroundingText(),
                    edge.getSharedObject(),
                    edge.getSharedPurpose(),
                    edge.getVideoId(),
                    edge.getOccurredAt(),
                    edge.getReviewStatus()));
        }
        return steps;
    }

    private static UUID threadOf(List<ProjectStateTransition> edges) {
        for (ProjectStateTransition edge : edges) {
            if (edge.getActivityThreadId() != null) {
                return edge.getActivityThreadId();
            }
        }
        return null;
    }

    /**
     * Falls back from occurredAt to createdAt and then to the epoch, so an edge with neither sorts
     * before any dated one.
     */
    private static Date when(ProjectStateTransition edge) {
        if (edge.getOccurredAt() != null) {
            return edge.getOccurredAt();
        }
        return edge.getCreatedAt() == null ? new Date(0L) : edge.getCreatedAt();
    }
}
