/*
 * Builds JPA Criteria specifications that select ProjectTask rows by visibility to a user,
 * excluded ids, parent, text search, field values and empty fields. The public factories return
 * lambdas that Spring Data runs when it builds the query. byFilters and dateRange parse the raw
 * string values at once, so bad input throws IllegalArgumentException before any query exists.
 * byFiltersAndEmpty splits the requested fields into value filters and empty checks, then ANDs
 * them, except that a field asked for both ways gets an OR. Specs that join a collection set
 * distinct, because the join repeats a task once for each matching element.
 */
package com.eldanix.repository.spec;

import com.eldanix.model.ProjectTask;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.domain.Specification;

public class TaskSpecs {

	/**
	 * A task matches if the user is its author, its single performerId, or one of the string
	 * entries in performerIds. The LEFT join keeps tasks whose performerIds collection is empty,
	 * so the first two tests can still match them.
	 */
	public static Specification<ProjectTask> visibleForUser(UUID userId) {
		return (root, q, cb) -> {
			List<Predicate> ors = new ArrayList<>();
			ors.add(cb.equal(root.get("authorId"), userId));
			ors.add(cb.equal(root.get("performerId"), userId));
			Join<ProjectTask, String> performers = root.join("performerIds", JoinType.LEFT);
			ors.add(cb.equal(performers, userId.toString()));
			q.distinct(true);
			return cb.or(ors.toArray(new Predicate[0]));
		};
	}

	public static Specification<ProjectTask> notIn(Collection<UUID> ids) {
		return (root, q, cb) -> {
			// A null or empty collection excludes nothing and returns an always-true predicate.
			if (ids == null || ids.isEmpty()) return cb.conjunction();
			return cb.not(root.get("id").in(ids));
		};
	}

	public static Specification<ProjectTask> byParent(Integer parentType, UUID parentId) {
		return (root, q, cb) -> cb.and(
				cb.equal(root.get("parentType"), parentType),
				cb.equal(root.get("parentId"), parentId)
		);
	}

	/**
	 * The match is a case-insensitive substring test on key or title. query must not be null, and
	 * it is trimmed and lowercased before use. For example, " Ab " becomes the pattern "%ab%".
	 */
	public static Specification<ProjectTask> matchesQuery(String query) {
		return (root, q, cb) -> {
			String like = "%" + query.trim().toLowerCase() + "%";
			jakarta.persistence.criteria.Expression<String> keyLower = cb.lower(root.get("key"));
			jakarta.persistence.criteria.Expression<String> titleLower = cb.lower(root.get("title"));
			return cb.or(
					cb.like(keyLower, like),
					cb.like(titleLower, like)
			);
		};
	}

	/**
	 * Each known key adds one AND term, and the values under a key are ORed through IN. Keys must
	 * match exactly, in camelCase or all-lowercase form. Unknown keys, and keys whose value list
	 * is null or empty, are skipped.
	 */
	public static Specification<ProjectTask> byFilters(Map<String, List<String>> map) {
		Specification<ProjectTask> spec = Specification.unrestricted();
		if (map == null || map.isEmpty()) return spec;
		for (Map.Entry<String, List<String>> e : map.entrySet()) {
			String k = e.getKey();
			List<String> vals = e.getValue();
			if (vals == null || vals.isEmpty()) continue;
			switch (k) {
				case "status" -> spec = spec.and(inList("status", parseUuidList(vals, "status")));
				case "priority" -> spec = spec.and(inList("priority", parseUuidList(vals, "priority")));
				case "typeId" -> spec = spec.and(inList("typeId", parseUuidList(vals, "typeId")));
				// Both spellings go to performerIn, and parse errors name the filter
				// "performerIds".
				case "performerId", "performerIds" -> spec = spec.and(performerIn(parseUuidList(vals, "performerIds")));
				case "authorId" -> spec = spec.and(inList("authorId", parseUuidList(vals, "authorId")));
				case "milestoneId" -> spec = spec.and(inList("milestoneId", parseUuidList(vals, "milestoneId")));
				case "tags" -> spec = spec.and(tagsIn(parseUuidList(vals, "tags")));
				// For date keys the first value is the lower bound and the second is the upper
				// bound. See dateRange.
				case "startDate", "startdate" -> spec = spec.and(dateRange("startDate", vals, "startDate"));
				case "dueDate", "duedate" -> spec = spec.and(dateRange("dueDate", vals, "dueDate"));
				case "createdAt", "createdat" -> spec = spec.and(dateRange("createdAt", vals, "createdAt"));
				case "updatedAt", "updatedat" -> spec = spec.and(dateRange("updatedAt", vals, "updatedAt"));
				case "actualResourceHours", "actualresourcehours" -> spec = spec.and(inLongList("actualResourceHours", parseLongList(vals, "actualResourceHours")));
				default -> { }
			}
		}
		return spec;
	}

	/**
	 * Keys are trimmed and lowercased, so "DueDate " works. Keys not listed here add nothing.
	 */
	public static Specification<ProjectTask> emptyFields(List<String> fields) {
		Specification<ProjectTask> spec = Specification.unrestricted();
		if (fields == null || fields.isEmpty()) return spec;
		for (String raw : fields) {
			if (raw == null || raw.isBlank()) continue;
			String key = raw.trim().toLowerCase(Locale.ROOT);
			switch (key) {
				case "status" -> spec = spec.and(isNull("status"));
				case "priority" -> spec = spec.and(isNull("priority"));
				case "startdate" -> spec = spec.and(isNull("startDate"));
				case "duedate" -> spec = spec.and(isNull("dueDate"));
				case "typeid" -> spec = spec.and(isNull("typeId"));
				case "milestoneid" -> spec = spec.and(isNull("milestoneId"));
				case "performerid", "performerids" -> spec = spec.and(performerEmpty());
				case "tags" -> spec = spec.and(tagsEmpty());
				case "actualresourcehours" -> spec = spec.and(isNull("actualResourceHours"));
				
				default -> { }
			}
		}
		return spec;
	}

	/**
	 * When only one of the two inputs has entries, the matching builder is returned directly. The
	 * split below is needed only when both are present.
	 */
	public static Specification<ProjectTask> byFiltersAndEmpty(Map<String, List<String>> filters, List<String> emptyFilters) {
		boolean hasFilters = filters != null && !filters.isEmpty();
		boolean hasEmpty = emptyFilters != null && !emptyFilters.isEmpty();
		if (!hasFilters && !hasEmpty) return Specification.unrestricted();
		if (!hasEmpty) return byFilters(filters);
		if (!hasFilters) return emptyFields(emptyFilters);

		// Keys are normalised so that performerId and performerIds count as the same field.
		Set<String> emptyNormalized = new HashSet<>();
		for (String raw : emptyFilters) {
			if (raw == null || raw.isBlank()) continue;
			emptyNormalized.add(normalizeFilterKey(raw.trim().toLowerCase(Locale.ROOT)));
		}

		Map<String, List<String>> overlapping = new HashMap<>();
		Map<String, List<String>> nonOverlapping = new HashMap<>();
		for (Map.Entry<String, List<String>> e : filters.entrySet()) {
			String k = e.getKey();
			if (emptyNormalized.contains(normalizeFilterKey(k.toLowerCase(Locale.ROOT)))) {
				overlapping.put(k, e.getValue());
			} else {
				nonOverlapping.put(k, e.getValue());
			}
		}

		// Empty requests for fields that have no value filter are kept in their raw form, because
		// emptyFields lowercases them itself.
		List<String> emptyNonOverlapping = new ArrayList<>();
		Set<String> filterNormalized = new HashSet<>();
		for (String k : filters.keySet()) {
			filterNormalized.add(normalizeFilterKey(k.toLowerCase(Locale.ROOT)));
		}
		for (String raw : emptyFilters) {
			if (raw == null || raw.isBlank()) continue;
			if (!filterNormalized.contains(normalizeFilterKey(raw.trim().toLowerCase(Locale.ROOT)))) {
				emptyNonOverlapping.add(raw);
			}
		}

		Specification<ProjectTask> spec = Specification.unrestricted();
		if (!nonOverlapping.isEmpty()) {
			spec = spec.and(byFilters(nonOverlapping));
		}
		if (!emptyNonOverlapping.isEmpty()) {
			spec = spec.and(emptyFields(emptyNonOverlapping));
		}

		// A field that is both filtered and requested empty matches either condition
		Set<String> handledFields = new HashSet<>();
		// A second filter key that normalises to an already handled field, such as performerId
		// after performerIds, is skipped.
		for (Map.Entry<String, List<String>> e : overlapping.entrySet()) {
			String normalized = normalizeFilterKey(e.getKey().toLowerCase(Locale.ROOT));
			if (handledFields.contains(normalized)) continue;
			handledFields.add(normalized);
			Specification<ProjectTask> filterSpec = byFilters(Map.of(e.getKey(), e.getValue()));
			// The normalised key matches emptyFields' lowercase cases. For example, filters
			// {status:[A]} with empty ["Status"] give "status IN (A) OR status IS NULL".
			Specification<ProjectTask> emptySpec = emptyFields(List.of(normalized));
			spec = spec.and(Specification.where(filterSpec).or(emptySpec));
		}
		return spec;
	}

	/**
	 * Callers pass keys that are already lowercased. The only merge is of the two performer
	 * aliases into "performerids", and every other key comes back unchanged.
	 */
	private static String normalizeFilterKey(String key) {
		return switch (key.toLowerCase(Locale.ROOT)) {
			case "performerid", "performerids" -> "performerids";
			case "typeid" -> "typeid";
			case "startdate" -> "startdate";
			case "duedate" -> "duedate";
			case "createdat" -> "createdat";
			case "updatedat" -> "updatedat";
			default -> key.toLowerCase(Locale.ROOT);
		};
	}

	/**
	 * When called from byFilters the list is never empty, since an empty value list is skipped and
	 * a blank value throws.
	 */
	private static Specification<ProjectTask> inList(String field, List<UUID> vals) {
		return (root, q, cb) -> root.get(field).in(vals);
	}

	private static Specification<ProjectTask> inLongList(String field, List<java.lang.Long> vals) {
		return (root, q, cb) -> root.get(field).in(vals);
	}

	/**
	 * Matches either the single performerId column or any string entry in the performerIds
	 * collection.
	 */
	private static Specification<ProjectTask> performerIn(List<UUID> vals) {
		return (root, q, cb) -> {
			if (vals == null || vals.isEmpty()) return cb.conjunction();
			List<String> asStrings = vals.stream().filter(Objects::nonNull).map(UUID::toString).toList();
			if (asStrings.isEmpty()) return cb.conjunction();
			Join<ProjectTask, String> performers = root.join("performerIds", JoinType.LEFT);
			q.distinct(true);
			return cb.or(root.get("performerId").in(vals), performers.in(asStrings));
		};
	}

	/**
	 * The INNER join drops tasks that have no tags. Tags are stored as UUID strings, so the ids
	 * are converted before the IN test.
	 */
	private static Specification<ProjectTask> tagsIn(List<UUID> vals) {
		return (root, q, cb) -> {
			List<String> asStrings = vals.stream().filter(Objects::nonNull).map(UUID::toString).toList();
			if (asStrings.isEmpty()) return cb.conjunction();
			Join<ProjectTask, String> tags = root.join("tags", JoinType.INNER);
			q.distinct(true);
			return tags.in(asStrings);
		};
	}

	/**
	 * A single value D gives the half-open range from D 00:00 UTC up to, but not including, D+1
	 * 00:00 UTC. Bounds given in reverse order are swapped. A blank first value leaves only an
	 * upper bound. With two values, a blank second value leaves only a lower bound.
	 */
	private static Specification<ProjectTask> dateRange(String field, List<String> vals, String filterName) {
		LocalDate parsedFrom = !vals.isEmpty() ? parseLocalDate(vals.get(0), filterName) : null;
		LocalDate parsedTo = vals.size() >= 2 ? parseLocalDate(vals.get(1), filterName) : parsedFrom;
		if (parsedFrom != null && parsedTo != null && parsedTo.isBefore(parsedFrom)) {
			LocalDate tmp = parsedFrom;
			parsedFrom = parsedTo;
			parsedTo = tmp;
		}
		final LocalDate from = parsedFrom;
		final LocalDate to = parsedTo;
		return (root, q, cb) -> {
			if (from == null && to == null) return cb.conjunction();
			List<Predicate> predicates = new ArrayList<>();
			if (from != null) {
				predicates.add(cb.greaterThanOrEqualTo(root.get(field), java.util.Date.from(from.atStartOfDay(ZoneOffset.UTC).toInstant())));
			}
			if (to != null) {
				// Using less-than on the next day's midnight includes every moment of the
				// upper-bound day.
				predicates.add(cb.lessThan(root.get(field), java.util.Date.from(to.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant())));
			}
			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}

	/**
	 * A blank entry throws instead of being skipped, so a list such as ["", id] is rejected. Parse
	 * failures are rethrown with the filter name in the message.
	 */
	private static List<UUID> parseUuidList(List<String> rawVals, String filterName) {
		if (rawVals == null || rawVals.isEmpty()) return List.of();
		List<UUID> out = new ArrayList<>();
		for (String raw : rawVals) {
			if (raw == null || raw.isBlank()) {
				throw new IllegalArgumentException("Empty value for filter '" + filterName + "': expected a UUID");
			}
			try {
				out.add(UUID.fromString(raw.trim()));
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("Invalid UUID for filter '" + filterName + "': " + raw.trim());
			}
		}
		return out;
	}

	/**
	 * Behaves like parseUuidList, but for longs. A value outside the long range fails parseLong
	 * and gets the same error message.
	 */
	private static List<java.lang.Long> parseLongList(List<String> rawVals, String filterName) {
		if (rawVals == null || rawVals.isEmpty()) return List.of();
		List<java.lang.Long> out = new ArrayList<>();
		for (String raw : rawVals) {
			if (raw == null || raw.isBlank()) {
				throw new IllegalArgumentException("Empty value for filter '" + filterName + "': expected a number");
			}
			try {
				out.add(java.lang.Long.parseLong(raw.trim()));
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Invalid numeric value for filter '" + filterName + "': " + raw.trim());
			}
		}
		return out;
	}

	/**
	 * A blank value returns null, which leaves that bound of the date range open. A plain
	 * yyyy-MM-dd value is tried first, then the moment formats.
	 */
	private static LocalDate parseLocalDate(String raw, String filterName) {
		if (raw == null || raw.isBlank()) return null;
		String value = raw.trim();
		try {
			return LocalDate.parse(value);
		} catch (DateTimeParseException ignored) {
		}
		LocalDate fromMoment = parseMoment(value);
		if (fromMoment != null) return fromMoment;
		throw new IllegalArgumentException("Invalid date for filter '" + filterName + "': " + value + " (expected yyyy-MM-dd or an ISO-8601 moment)");
	}

	/**
	 * A value with an offset is moved to UTC before the date is taken. For example, 23:00 at
	 * -02:00 falls on the next UTC day. A value without an offset simply drops its time. Null
	 * means neither format parsed.
	 */
	private static LocalDate parseMoment(String value) {
		try {
			return OffsetDateTime.parse(value).atZoneSameInstant(ZoneOffset.UTC).toLocalDate();
		} catch (DateTimeParseException ignored) {
		}
		try {
			return LocalDateTime.parse(value).toLocalDate();
		} catch (DateTimeParseException ignored) {
		}
		return null;
	}

	private static Specification<ProjectTask> isNull(String field) {
		return (root, q, cb) -> cb.isNull(root.get(field));
	}

	/**
	 * A task counts as having no performer only when the single column is null and the collection
	 * is empty.
	 */
	private static Specification<ProjectTask> performerEmpty() {
		return (root, q, cb) -> cb.and(
				cb.isNull(root.get("performerId")),
				cb.isEmpty(root.get("performerIds"))
		);
	}

	private static Specification<ProjectTask> tagsEmpty() {
		return (root, q, cb) -> cb.isEmpty(root.get("tags"));
	}
	
	/**
	 * Matches rows whose deleted flag is false.
	 */
	public static Specification<ProjectTask> notDeleted() {
		return (root, q, cb) -> cb.isFalse(root.get("deleted"));
	}

}
