/*
 * Checks a parsed matching result against the projects and findings the model was given, returning
 * a list of Problems instead of throwing. validate reports each out-of-scope project, each foreign
 * finding id in the support, allocation and unassigned lists, and each link without a role.
 * lostFindings returns the known findings that no part of the result mentions. Null lists are read
 * as empty through safe, and null entries are skipped.
 */
package com.eldanix.service.projectcontinuity.matching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A model must not attribute to a project anything it could not see.
 */
public final class ProjectMatchingValidator {

  private ProjectMatchingValidator() {
  }

  /**
   * field names the result section at fault, and reason carries the offending id or a short
   * explanation.
   */
  public record Problem(String field, String reason) {
  }

  /**
   * @param allowedProjectIds every real project in the space
   * @param knownFindingIds   every finding identifier handed to the model
   */
  public static List<Problem> validate(ProjectMatchingResult result,
      Collection<UUID> allowedProjectIds, Collection<UUID> knownFindingIds) {

    // A null result yields exactly one problem and returns; otherwise an empty list means the
    // result passed.
    List<Problem> problems = new ArrayList<>();
    if (result == null) {
      problems.add(new Problem("matching", "ответа нет"));
      return problems;
    }

    // A null allowed or known collection becomes an empty set, so every link or finding id is then
    // reported rather than skipped.
    Set<UUID> allowed = allowedProjectIds == null ? Set.of() : new LinkedHashSet<>(allowedProjectIds);
    Set<UUID> known = knownFindingIds == null ? Set.of() : new LinkedHashSet<>(knownFindingIds);

    for (var link : safe(result.projectLinks())) {
      if (link == null) {
        continue;
      }
      // A null projectId is reported too, and the reason text then ends in "null".
      if (link.projectId() == null || !allowed.contains(link.projectId())) {
        problems.add(new Problem("projectLinks", "проект вне доступных: " + link.projectId()));
      }
      // Produces one problem per foreign id, so a duplicated id is reported once for each
      // occurrence; null ids are ignored.
      for (UUID finding : safe(link.supportFindingIds())) {
        if (finding != null && !known.contains(finding)) {
          problems.add(new Problem("supportFindingIds", "находка не из этого разбора: " + finding));
        }
      }
      for (var allocation : safe(link.findingAllocations())) {
        if (allocation != null && allocation.findingId() != null && !known.contains(allocation.findingId())) {
          problems.add(new Problem("findingAllocations", "находка не из этого разбора: " + allocation.findingId()));
        }
      }
      // The role is checked independently of the id checks, so a single link can produce several
      // problems.
      if (link.primaryRole() == null || link.primaryRole().isBlank()) {
        problems.add(new Problem("primaryRole", "связь без роли"));
      }
    }

    for (UUID finding : safe(result.unassignedFindingIds())) {
      if (finding != null && !known.contains(finding)) {
        problems.add(new Problem("unassignedFindingIds", "находка не из этого разбора: " + finding));
      }
    }
    return problems;
  }

  /** Which findings ended up connected to nothing. */
  public static List<UUID> lostFindings(ProjectMatchingResult result, Collection<UUID> knownFindingIds) {
    // accounted collects every finding mentioned anywhere in the result; for example, known [A, B,
    // C], a link supporting A and unassigned [B] give lost [C].
    Set<UUID> accounted = new LinkedHashSet<>();
    if (result != null) {
      for (var link : safe(result.projectLinks())) {
        if (link == null) {
          continue;
        }
        accounted.addAll(safe(link.supportFindingIds()));
        for (var alloc : safe(link.findingAllocations())) {
          if (alloc != null && alloc.findingId() != null) {
            accounted.add(alloc.findingId());
          }
        }
      }
      accounted.addAll(safe(result.unassignedFindingIds()));
    }
    // A null result leaves accounted empty, so every non-null known finding is returned, in the
    // order of knownFindingIds.
    List<UUID> lost = new ArrayList<>();
    for (UUID finding : knownFindingIds == null ? List.<UUID>of() : knownFindingIds) {
      if (finding != null && !accounted.contains(finding)) {
        lost.add(finding);
      }
    }
    return lost;
  }

  /**
   * Returns the list itself rather than a copy when it is not null.
   */
  private static <T> List<T> safe(List<T> list) {
    return list == null ? List.of() : list;
  }
}
