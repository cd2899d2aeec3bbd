package com.eldanix.guesttemplates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Attachment;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.AttachmentService;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The read of an item's embedding reach for a user with publish rights on it — how often it was
 * opened, edited, downloaded and printed in the last {@link #WINDOW}, in total and per
 * {@code from}. Attachments only.
 *
 * <p>The numbers are not kept anywhere of their own: every counter is computed from the rows the
 * analytics channel already wrote (typed {@code template_view} / {@code edit_started} / the
 * download and print events), filtered by the item's slug.
 */
@RestController
@Profile("server")
@RequestMapping("/v1/embed")
public class EmbedStatsController {

	/** The display window. */
	static final Duration WINDOW = Duration.ofDays(30);
	/** How many "from" breakdown rows to return. */
	static final int MAX_FROM = 50;
	/** event_type → output counter, restricted to the embedding events. */
	static final Map<String, String> COUNTERS = Map.of(
			"template_view", "opened",
			"edit_started", "editStarted",
			"template_download", "downloaded",
			"file_downloaded", "downloaded",
			"file_printed", "printed");

	private final AttachmentService attachments;
	private final AccessManager access;
	private final JdbcTemplate jdbc;
	private final ObjectMapper mapper;
	private final Clock clock;

	@Autowired
	public EmbedStatsController(AttachmentService attachments, AccessManager access,
			JdbcTemplate jdbc, ObjectMapper mapper) {
		this(attachments, access, jdbc, mapper, Clock.systemUTC());
	}

	EmbedStatsController(AttachmentService attachments, AccessManager access, JdbcTemplate jdbc,
			ObjectMapper mapper, Clock clock) {
		this.attachments = attachments;
		this.access = access;
		this.jdbc = jdbc;
		this.mapper = mapper;
		this.clock = clock;
	}

	@GetMapping("/stats")
	@Transactional(readOnly = true)
	public ResponseEntity<Object> stats(@RequestParam("itemId") UUID itemId,
			@CurrentUser UserPrincipal user) {
		if (user == null || user.getId() == null)
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("code", "ERR_UNAUTHORIZED"));
		Optional<Attachment> found = attachments.findAttachmentById(itemId);
		// A missing item and missing rights get the same 404, so the response does not tell them
		// apart.
		if (found.isEmpty() || !mayPublish(user.getId(), found.get()))
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("code", "ERR_NOT_FOUND"));
		// count() relies on this "u-" prefix when it strips it back off for itemId.
		String slug = "u-" + itemId;
		return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(count(slug));
	}

	// Publish on the attachment itself, or on its parent.
	private boolean mayPublish(UUID userId, Attachment att) {
		if (access.hasPermission(userId.toString(), att.getId(), AccessRight.PUBLISH))
			return true;
		return attachments.resolveRealParentForAttachment(att)
				.map(p -> access.hasPermission(userId.toString(), p.getId(), AccessRight.PUBLISH))
				.orElse(false);
	}

	// One scan over the item's embed events of the window, aggregated in Java — the totals plus
	// the per-from matrix.
	Map<String, Object> count(String slug) {
		long since = clock.millis() - WINDOW.toMillis();
		Map<String, Long> total = emptyCounters();
		Map<String, Map<String, Long>> byFrom = new LinkedHashMap<>();
		// itemId is a UUID, so the slug holds no % or _ and needs no escaping inside LIKE.
		String like = "%\"slug\":\"" + slug + "\"%";
		List<String> types = new ArrayList<>(COUNTERS.keySet());
		String placeholders = String.join(",", Collections.nCopies(types.size(), "?"));
		// The bind order must follow the SQL: the event types fill the IN placeholders, then
		// since, then the pattern.
		List<Object> args = new ArrayList<>(types);
		args.add(since);
		args.add(like);
		// The LIKE prefilter only narrows — the slug check below stays authoritative.
		jdbc.query("SELECT event_type, data_json FROM product_analytics_event "
				+ "WHERE event_type IN (" + placeholders + ") AND event_ts_ms >= ? AND data_json LIKE ?",
				(RowCallbackHandler) rs -> {
					String counter = COUNTERS.get(rs.getString(1));
					JsonNode data = parse(rs.getString(2));
					// Rows with an unknown type, unparseable JSON or another slug are skipped.
					if (counter == null || data == null || !slug.equals(data.path("slug").asText()))
						return; // the LIKE prefilter is coarse; the slug is authoritative
					// The flag is compared as text, so both "1" and 1 match.
					if ("1".equals(data.path("automated").asText()))
						return; // automated events are not counted
					// Events without a from are grouped under "".
					String from = data.path("from").asText("");
					// Both download event types merge into the one "downloaded" counter.
					total.merge(counter, 1L, Long::sum);
					byFrom.computeIfAbsent(from, k -> emptyCounters()).merge(counter, 1L, Long::sum);
				}, args.toArray());
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("itemId", slug.substring("u-".length()));
		out.put("slug", slug);
		out.put("days", WINDOW.toDays());
		out.putAll(total);
		List<Map<String, Object>> rows = new ArrayList<>();
		byFrom.forEach((from, counters) -> {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("from", from);
			row.putAll(counters);
			rows.add(row);
		});
		// Every row has "opened" because emptyCounters seeds it. The sort is stable, so ties keep
		// first-seen order.
		rows.sort(Comparator.comparingLong((Map<String, Object> r) -> (long) r.get("opened")).reversed());
		// The cut happens after sorting, so the 50 most-opened sources remain. The totals still
		// include every source.
		out.put("byFrom", rows.size() > MAX_FROM ? rows.subList(0, MAX_FROM) : rows);
		return out;
	}

	/**
	 * Fixed key order, with zeros, so counters without events still appear in the output.
	 */
	private static Map<String, Long> emptyCounters() {
		Map<String, Long> m = new LinkedHashMap<>();
		m.put("opened", 0L);
		m.put("editStarted", 0L);
		m.put("downloaded", 0L);
		m.put("printed", 0L);
		return m;
	}

	/**
	 * Null or malformed JSON yields null, which the caller skips.
	 */
	private JsonNode parse(String json) {
		try {
			return json == null ? null : mapper.readTree(json);
		} catch (Exception e) {
			return null;
		}
	}
}
