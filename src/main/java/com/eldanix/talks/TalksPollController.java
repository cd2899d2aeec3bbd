/*
 * Serves REST endpoints for polls attached to group chat messages. Creation sends an ordinary
 * message through LiveKitController.sendMessage with a fallback text, then stores the options and
 * the poll under the returned message id. The other endpoints list poll states, vote, take a vote
 * back, add options, close a poll and page through an option's voters. Every endpoint that
 * addresses one poll by message or option id loads it through accessible(). Each change that
 * writes or deletes rows is followed by service.publishUpdate. Every endpoint answers 503 first
 * when LiveKit is not configured.
 */
package com.eldanix.talks;

import com.eldanix.config.ExternalConfig;
import com.eldanix.controller.LiveKitController;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Talks polls: a normal message with fallback text plus the poll beside it, with optional quiz
 * mode, multiple answers, own options, revoting, shuffle, hidden results and closing. The message
 * itself is sent through {@link LiveKitController#sendMessage}; this controller creates the poll
 * rows under the created message id and serves the poll state.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit/chats")
@Tag(name = "LiveKit", description = "Talks: polls")
public class TalksPollController {

	private final LiveKitService liveKitService;
	private final LiveKitController liveKitController;
	private final TalksPollRepository polls;
	private final TalksPollOptionRepository options;
	private final TalksPollVoteRepository votes;
	private final TalksPollService service;
	private final UserRepository userRepository;
	/**
	 * Used only by voters, for the keyset query over talks_poll_vote.
	 */
	private final JdbcTemplate jdbc;
	private final ExternalConfig config;

	public TalksPollController(LiveKitService liveKitService, LiveKitController liveKitController,
							   TalksPollRepository polls, TalksPollOptionRepository options,
							   TalksPollVoteRepository votes, TalksPollService service,
							   UserRepository userRepository, JdbcTemplate jdbc, ExternalConfig config) {
		this.liveKitService = liveKitService;
		this.liveKitController = liveKitController;
		this.polls = polls;
		this.options = options;
		this.votes = votes;
		this.service = service;
		this.userRepository = userRepository;
		this.jdbc = jdbc;
		this.config = config;
	}

	// Input limits
	static final int MAX_QUESTION = 255;
	/**
	 * Applies both to options given at creation and to options added later through addOption.
	 */
	static final int MAX_OPTION = 100;
	/**
	 * A longer quiz explanation is truncated to this length, not rejected.
	 */
	static final int MAX_EXPLANATION = 200;
	/**
	 * Caps how many message ids one list call may ask for.
	 */
	static final int MAX_IDS = 100;

	/** Create a poll: the send of LiveKitController.sendMessage, plus the poll and its options. */
	@SuppressWarnings("unchecked")
	@PostMapping("/{roomId}/polls")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Create a poll: a normal message with fallback text plus the poll beside it")
	public ResponseEntity<Object> create(@PathVariable UUID roomId,
										 @RequestBody(required = false) Map<String, Object> req,
										 @CurrentUser UserPrincipal currentUser) {
		// Checked before anything is read, so a disabled setup never touches rooms or polls.
		if (!config.isLivekitConfigured()) return disabled();

		UUID me = currentUser.getId();
		Optional<LiveKitRoom> roomOpt = liveKitService.findRoomById(roomId);
		// A missing, deleted or inaccessible room all give the same 404, so the caller cannot tell
		// them apart.
		if (roomOpt.isEmpty() || roomOpt.get().isDeleted() || !liveKitService.canAccessRoom(me, roomOpt.get())) {
			return error(HttpStatus.NOT_FOUND, "Room not found", "ROOM_NOT_FOUND");
		}
		LiveKitRoom room = roomOpt.get();
		if (room.getType() != LiveKitRoomType.GROUP) {
			return error(HttpStatus.BAD_REQUEST, "Polls are for groups", "poll.groups_only");
		}
		// Computed before the publish check; later it forces anonymity and turns off own options
		// for channel polls.
		boolean channel = liveKitService.isBroadcastChannel(roomId);
		if (!liveKitService.canPublishInRoom(room, me)) {
			return error(HttpStatus.FORBIDDEN, "Not allowed to post here", "right_required");
		}

		// A null body yields an empty question and a 400 at the next check, so req is non-null
		// from here on.
		String question = req != null && req.get("question") instanceof String q ? q.strip() : "";
		if (question.isEmpty() || question.length() > MAX_QUESTION) {
			return error(HttpStatus.BAD_REQUEST, "Question is required", "poll.question");
		}
		// unique options, in order (first writing wins)
		List<String> texts = new ArrayList<>();
		// Keys are TalksPollService.norm values, so later entries with the same normalized text
		// are dropped silently and the first spelling is kept; blank and non-string entries are
		// skipped.
		Set<String> seen = new HashSet<>();
		if (req.get("options") instanceof List<?> raw) {
			for (Object o : raw) {
				if (!(o instanceof String s) || s.isBlank()) continue;
				String text = s.strip();
				// The length check runs before deduplication, so an over-long duplicate still
				// rejects the whole request.
				if (text.length() > MAX_OPTION) {
					return error(HttpStatus.BAD_REQUEST, "Option is too long", "poll.option_too_long");
				}
				if (seen.add(TalksPollService.norm(text))) texts.add(text);
			}
		}
		// Counted after deduplication: ["Yes", "Yes", "No"] keeps two entries and passes, while
		// ["Yes", "Yes"] keeps one and fails.
		if (texts.size() < 2) {
			return error(HttpStatus.BAD_REQUEST, "At least two options", "poll.two_options");
		}
		if (texts.size() > 10) {
			return error(HttpStatus.BAD_REQUEST, "Too many options", "poll.option_limit");
		}

		// settings: a quiz (correctIndex) never allows multiple answers
		Map<String, Object> st = req.get("settings") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
		// Any JSON number is accepted and truncated by intValue, so 1.7 becomes 1; the index
		// refers to the deduplicated list.
		Integer correctIndex = st.get("correctIndex") instanceof Number n ? n.intValue() : null;
		boolean quiz = correctIndex != null;
		if (quiz && (correctIndex < 0 || correctIndex >= texts.size())) {
			return error(HttpStatus.BAD_REQUEST, "Pick the right answer", "poll.correct_required");
		}
		// Only a literal boolean true turns multiple answers on; strings such as "true" are
		// ignored.
		boolean multiple = !quiz && Boolean.TRUE.equals(st.get("multiple"));
		Date closesAt = null;
		// Zero, negative or non-numeric values mean no deadline; larger values are clamped to 31
		// days (2,678,400 s), e.g. 3600 gives now plus 3,600,000 ms.
		if (st.get("closesInSec") instanceof Number n && n.longValue() > 0) {
			closesAt = new Date(System.currentTimeMillis() + Math.min(n.longValue(), 31 * 86400L) * 1000L);
		}
		// Ignored unless the poll is a quiz.
		String explanation = quiz && st.get("explanation") instanceof String e && !e.isBlank()
				? e.strip() : null;
		if (explanation != null && explanation.length() > MAX_EXPLANATION) {
			explanation = explanation.substring(0, MAX_EXPLANATION); // cut, don't decline
		}

		// reuse the full send; only clientMessageId and channelAction are passed through
		Map<String, Object> sendBody = new LinkedHashMap<>();
		// The message body is built from the question and options, so the chat message carries the
		// poll's content as text.
		sendBody.put("message", TalksPollService.fallbackText(question, texts));
		sendBody.put("messageType", "MESSAGE"); // a poll is always a plain message, whatever arrived
		if (req.get("clientMessageId") instanceof String cid) sendBody.put("clientMessageId", cid);
		if (req.get("channelAction") != null) sendBody.put("channelAction", req.get("channelAction"));

		// Poll rows are written only after this send succeeds and returns a map body; any other
		// response is handed back unchanged.
		ResponseEntity<Object> sent = liveKitController.sendMessage(roomId, sendBody, currentUser);
		if (!sent.getStatusCode().is2xxSuccessful()
				|| !(sent.getBody() instanceof Map<?, ?> dto)) {
			return sent; // send declined — nothing to attach
		}
		// An id that is missing or does not parse as a UUID leaves the message sent with no poll
		// stored.
		UUID messageId = TalksChatStateController.parseUuid(dto.get("id"));
		if (messageId == null) return sent;

		// The poll is keyed by the message id, so when the send resolves to a message that already
		// has a poll, the stored poll is returned and this request's options and settings are not
		// applied.
		TalksPoll poll = polls.findById(messageId).orElse(null);
		if (poll == null) { // first delivery (not a client retry)
			List<TalksPollOption> rows = new ArrayList<>();
			// Positions run 0..n-1 in deduplicated order, which is why correctIndex can index rows
			// directly below.
			for (int i = 0; i < texts.size(); i++) {
				rows.add(TalksPollOption.builder()
						.id(UUID.randomUUID()).messageId(messageId).position(i)
						.text(texts.get(i)).authorId(me).normText(TalksPollService.norm(texts.get(i)))
						.build());
			}
			options.saveAll(rows);
			// Anonymous is on unless settings carry a literal false; own options are off in
			// channels and quizzes, revote is off in quizzes, and shuffle is allowed for every
			// poll.
			poll = polls.save(TalksPoll.builder()
					.messageId(messageId).roomId(roomId).authorId(me).question(question)
					// a channel poll is always anonymous
					.anonymous(channel || !Boolean.FALSE.equals(st.get("anonymous")))
					.multiple(multiple)
					.quizCorrectOptionId(quiz ? rows.get(correctIndex).getId() : null)
					.quizExplanation(explanation)
					.addOptions(!channel && !quiz && Boolean.TRUE.equals(st.get("addOptions")))
					.revote(!quiz && Boolean.TRUE.equals(st.get("revote")))
					.shuffle(Boolean.TRUE.equals(st.get("shuffle")))
					// «hide results until closed» needs closesAt — without a deadline the results
					// would stay hidden forever, so the flag is dropped
					.hideResults(closesAt != null && Boolean.TRUE.equals(st.get("hideResults")))
					.closesAt(closesAt).createdAt(new Date())
					.build());
		}
		// Runs on the retry path as well, so listeners receive the current state either way.
		service.publishUpdate(messageId);

		Map<String, Object> out = new LinkedHashMap<>();
		out.put("message", dto);
		// dtos receives the caller's id, so the returned poll state is built for this user.
		out.put("poll", service.dtos(List.of(poll), me).get(0));
		return ResponseEntity.ok(out);
	}

	/** Poll states for a set of messages (one round trip per list load). Hidden while «hide until closed». */
	@GetMapping("/{roomId}/polls")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Polls of these messages, with my choice; counts hidden while «hide results»")
	public ResponseEntity<Object> list(@PathVariable UUID roomId,
									   @RequestParam(value = "messageIds", required = false) List<String> idsParam,
									   @CurrentUser UserPrincipal currentUser) {
		if (!config.isLivekitConfigured()) return disabled();
		UUID me = currentUser.getId();
		Optional<LiveKitRoom> room = liveKitService.findRoomById(roomId);
		if (room.isEmpty() || room.get().isDeleted() || !liveKitService.canAccessRoom(me, room.get())) {
			return error(HttpStatus.NOT_FOUND, "Room not found", "ROOM_NOT_FOUND");
		}
		Set<UUID> ids = TalksCallsController.parseIds(idsParam);
		// The cap is applied after parsing, so it counts the resulting set of ids.
		if (ids.size() > MAX_IDS) {
			return error(HttpStatus.BAD_REQUEST, "Too many", "TOO_MANY");
		}
		// Restricting the query to roomId drops ids of polls in other rooms silently; an empty set
		// skips the query entirely.
		List<TalksPoll> found = ids.isEmpty() ? List.of() :
				polls.findByRoomIdAndMessageIdIn(roomId, ids);
		return ResponseEntity.ok(Map.of("items", service.dtos(found, me)));
	}

	/** Vote: replace my set of options with the given ones. Same ids again = already voted. */
	@PostMapping("/polls/{messageId}/vote")
	@PreAuthorize("isAuthenticated()")
	@Transactional
	@Operation(summary = "Vote; repeating the same vote changes nothing")
	public ResponseEntity<Object> vote(@PathVariable UUID messageId,
									   @RequestBody(required = false) Map<String, Object> req,
									   @CurrentUser UserPrincipal currentUser) {
		if (!config.isLivekitConfigured()) return disabled();
		UUID me = currentUser.getId();
		TalksPoll poll = accessible(messageId, me);
		if (poll == null) return pollNotFound();
		// Closing is evaluated against the current time, so a poll whose deadline has passed
		// refuses votes without anyone calling close.
		if (poll.isClosedAt(System.currentTimeMillis())) {
			return error(HttpStatus.CONFLICT, "Poll is closed", "poll.closed");
		}

		// Unparsable entries are dropped and repeats collapse, so ["x", a, a] becomes {a}.
		Set<UUID> chosen = new LinkedHashSet<>();
		if (req != null && req.get("optionIds") instanceof List<?> raw) {
			for (Object o : raw) {
				UUID id = TalksChatStateController.parseUuid(o);
				if (id != null) chosen.add(id);
			}
		}
		// every chosen option must belong to THIS poll
		Set<UUID> valid = new HashSet<>();
		for (TalksPollOption o : options.findByMessageIdOrderByPositionAsc(messageId)) valid.add(o.getId());
		// An empty choice is rejected too; clearing a vote goes through unvote instead.
		if (chosen.isEmpty() || !valid.containsAll(chosen)) {
			return error(HttpStatus.BAD_REQUEST, "Unknown option", "poll.bad_option");
		}
		// Checked after deduplication, so [a, a] counts as a single answer in a single-answer
		// poll.
		if (!poll.isMultiple() && chosen.size() > 1) {
			return error(HttpStatus.BAD_REQUEST, "One answer only", "poll.single");
		}
		List<TalksPollVote> current = votes.findByMessageIdAndUserId(messageId, me);
		Set<UUID> currentIds = new HashSet<>();
		current.forEach(v -> currentIds.add(v.getOptionId()));
		// Because the test above rejected an empty choice, the set compared here is non-empty, and
		// the set comparison ignores order.
		if (!current.isEmpty()) {
			// Returns 200 without writing or publishing anything.
			if (currentIds.equals(chosen)) return ResponseEntity.ok(onePoll(poll, me)); // already voted
			// a quiz is one-shot: revoting only applies to regular polls
			boolean canRevote = poll.isRevote() && poll.getQuizCorrectOptionId() == null;
			if (!canRevote) {
				return error(HttpStatus.CONFLICT, "Already voted", "poll.already_voted");
			}
			// Old rows are deleted before the new ones are inserted, both inside this transaction.
			votes.deleteMine(messageId, me);
		}
		Date now = new Date();
		List<TalksPollVote> rows = new ArrayList<>();
		// All rows of one vote share a single timestamp, which the voters paging orders by
		// together with the user id.
		for (UUID optionId : chosen) rows.add(new TalksPollVote(optionId, me, messageId, now));
		votes.saveAll(rows);

		service.publishUpdate(messageId);
		return ResponseEntity.ok(onePoll(poll, me));
	}

	/** Take my vote back — only when revoting is allowed (never in a quiz). */
	@DeleteMapping("/polls/{messageId}/vote")
	@PreAuthorize("isAuthenticated()")
	@Transactional
	@Operation(summary = "Take my vote back (only when revoting is allowed)")
	public ResponseEntity<Object> unvote(@PathVariable UUID messageId,
										 @CurrentUser UserPrincipal currentUser) {
		if (!config.isLivekitConfigured()) return disabled();
		UUID me = currentUser.getId();
		TalksPoll poll = accessible(messageId, me);
		if (poll == null) return pollNotFound();
		if (poll.isClosedAt(System.currentTimeMillis())) {
			return error(HttpStatus.CONFLICT, "Poll is closed", "poll.closed");
		}
		// Same rule as canRevote in vote: revote must be on and the poll must not be a quiz.
		if (!poll.isRevote() || poll.getQuizCorrectOptionId() != null) {
			return error(HttpStatus.CONFLICT, "Revote is off", "poll.revote_off");
		}
		// Publishes only when a row was actually removed; with no vote to remove it still answers
		// 200 with the poll.
		if (votes.deleteMine(messageId, me) > 0) service.publishUpdate(messageId);
		return ResponseEntity.ok(onePoll(poll, me));
	}

	/** Add my own option — up to ten total, no repeats. */
	@PostMapping("/polls/{messageId}/options")
	@PreAuthorize("isAuthenticated()")
	@Transactional
	@Operation(summary = "Add my own option (up to ten, no repeats)")
	public ResponseEntity<Object> addOption(@PathVariable UUID messageId,
											@RequestBody(required = false) Map<String, Object> req,
											@CurrentUser UserPrincipal currentUser) {
		if (!config.isLivekitConfigured()) return disabled();
		UUID me = currentUser.getId();
		TalksPoll poll = accessible(messageId, me);
		if (poll == null) return pollNotFound();
		// readers of a broadcast channel can't add options
		if (liveKitService.isChannelReader(poll.getRoomId(), me)
				&& liveKitService.isBroadcastChannel(poll.getRoomId())) {
			return error(HttpStatus.FORBIDDEN, "Only the channel author can do this",
					"ERR_CHANNEL_READ_ONLY");
		}
		if (poll.isClosedAt(System.currentTimeMillis())) {
			return error(HttpStatus.CONFLICT, "Poll is closed", "poll.closed");
		}
		if (!poll.isAddOptions()) {
			return error(HttpStatus.FORBIDDEN, "Own options are off", "poll.add_options_off");
		}
		String text = req != null && req.get("text") instanceof String s ? s.strip() : "";
		if (text.isEmpty() || text.length() > MAX_OPTION) {
			return error(HttpStatus.BAD_REQUEST, "Bad option", "poll.bad_option");
		}
		List<TalksPollOption> existing = options.findByMessageIdOrderByPositionAsc(messageId);
		// The limit of ten counts the creator's options as well as added ones.
		if (existing.size() >= 10) {
			return error(HttpStatus.CONFLICT, "Too many options", "poll.option_limit");
		}
		String norm = TalksPollService.norm(text);
		// Compared against the stored normalized text, the same form used for deduplication at
		// creation.
		if (existing.stream().anyMatch(o -> norm.equals(o.getNormText()))) {
			return error(HttpStatus.CONFLICT, "Already there", "poll.duplicate_option");
		}
		// Position existing.size() appends after the last option, continuing the 0..n-1 sequence
		// written at creation.
		options.save(TalksPollOption.builder()
				.id(UUID.randomUUID()).messageId(messageId).position(existing.size())
				.text(text).authorId(me).normText(norm).build());

		service.publishUpdate(messageId);
		return ResponseEntity.ok(onePoll(poll, me));
	}

	/** The author closes the poll now — nobody else can. */
	@PostMapping("/polls/{messageId}/close")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Close the poll now (author only)")
	public ResponseEntity<Object> close(@PathVariable UUID messageId,
										@CurrentUser UserPrincipal currentUser) {
		if (!config.isLivekitConfigured()) return disabled();
		UUID me = currentUser.getId();
		TalksPoll poll = accessible(messageId, me);
		if (poll == null) return pollNotFound();
		// Checked after accessible, so someone without room access gets 404, not 403.
		if (!me.equals(poll.getAuthorId())) {
			return error(HttpStatus.FORBIDDEN, "Only the author closes", "poll.author_only");
		}
		// Closing twice keeps the first closedAt and skips the save and the update.
		if (poll.getClosedAt() == null) {
			poll.setClosedAt(new Date());
			polls.save(poll);
			service.publishUpdate(messageId);
		}
		return ResponseEntity.ok(onePoll(poll, me));
	}

	/**
	 * Who voted for an option — per option, keyset-paginated by (vote time, user id). Anonymous
	 * polls have nobody to show; «hide results until closed» also hides the names until the end.
	 */
	@GetMapping("/polls/options/{optionId}/voters")
	@PreAuthorize("isAuthenticated()")
	@Operation(summary = "Who voted for an option — open polls only, paged")
	public ResponseEntity<Object> voters(@PathVariable UUID optionId,
										 @RequestParam(value = "cursor", required = false) String cursor,
										 @RequestParam(value = "limit", defaultValue = "50") int limit,
										 @CurrentUser UserPrincipal currentUser) {
		if (!config.isLivekitConfigured()) return disabled();
		UUID me = currentUser.getId();
		TalksPollOption option = options.findById(optionId).orElse(null);
		// An unknown option gives the same 404 as an unknown poll.
		if (option == null) return pollNotFound();
		TalksPoll poll = accessible(option.getMessageId(), me);
		if (poll == null) return pollNotFound();
		// readers of a broadcast channel don't see the voters
		if (liveKitService.isChannelReader(poll.getRoomId(), me)
				&& liveKitService.isBroadcastChannel(poll.getRoomId())) {
			return error(HttpStatus.FORBIDDEN, "Only the channel author can do this",
					"ERR_CHANNEL_READ_ONLY");
		}
		// Checked before the hidden-results test, so an anonymous poll answers poll.anonymous even
		// after it closes.
		if (poll.isAnonymous()) {
			return error(HttpStatus.FORBIDDEN, "Anonymous poll", "poll.anonymous");
		}
		if (poll.isHideResults() && !poll.isClosedAt(System.currentTimeMillis())) {
			return error(HttpStatus.FORBIDDEN, "Results come at the end", "poll.results_hidden");
		}

		// Clamps the page size to 1..100: 0 becomes 1 and 500 becomes 100.
		int size = Math.min(Math.max(limit, 1), 100);
		// Without a cursor these defaults start at the epoch with an empty user id, so the query
		// begins at the first vote.
		long afterAt = 0;
		String afterUser = "";
		if (cursor != null && !cursor.isBlank()) {
			try {
				// The cursor is URL-safe Base64 of "millis|userId", e.g. "1000|" followed by the
				// user id; bad Base64, a missing separator or a non-numeric time all throw a
				// RuntimeException and give 400.
				String[] parts = new String(Base64.getUrlDecoder().decode(cursor),
						StandardCharsets.UTF_8).split("\\|");
				afterAt = Long.parseLong(parts[0]);
				afterUser = parts[1];
			} catch (RuntimeException e) {
				return error(HttpStatus.BAD_REQUEST, "Bad cursor", "BAD_CURSOR");
			}
		}
		// trim the user id so the cursor and the later user lookup see the plain uuid
		List<Object[]> rows = jdbc.query(
				"SELECT user_id, at FROM talks_poll_vote "
						+ "WHERE option_id = ? AND (at > ? OR (at = ? AND user_id > ?)) "
						+ "ORDER BY at ASC, user_id ASC LIMIT ?",
				(rs, i) -> new Object[]{rs.getString(1).trim(), rs.getTimestamp(2)},
				optionId.toString(), new Timestamp(afterAt), new Timestamp(afterAt), afterUser, size + 1);
		boolean hasMore = rows.size() > size;
		if (hasMore) rows = rows.subList(0, size);

		List<UUID> userIds = new ArrayList<>();
		for (Object[] r : rows) userIds.add(UUID.fromString((String) r[0]));
		Map<UUID, User> users = new HashMap<>();
		// One batch lookup for the whole page instead of one query per voter.
		for (User u : userRepository.findAllById(userIds)) users.put(u.getId(), u);

		List<Map<String, Object>> items = new ArrayList<>();
		for (Object[] r : rows) {
			UUID uid = UUID.fromString((String) r[0]);
			User u = users.get(uid);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("userId", uid.toString());
			// A voter whose user row is not found is still listed, with a null name.
			item.put("name", u != null ? u.getName() : null);
			// a deleted or disabled account has no photo
			item.put("avatar", u != null && !u.isDeletedOrAccessDisabled()
					? UserAvatarUrl.of(u) : null);
			item.put("at", r[1]);
			items.add(item);
		}
		String next = null;
		// The next cursor is built from the last row kept on this page, so the following page
		// starts right after it.
		if (hasMore && !rows.isEmpty()) {
			Object[] last = rows.get(rows.size() - 1);
			next = Base64.getUrlEncoder().withoutPadding().encodeToString(
					(((Timestamp) last[1]).getTime() + "|" + last[0]).getBytes(StandardCharsets.UTF_8));
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("items", items);
		out.put("nextCursor", next);
		out.put("hasMore", hasMore);
		return ResponseEntity.ok(out);
	}

	/** The poll under a room message, but only to somebody who can see that room (and the message lives). */
	TalksPoll accessible(UUID messageId, UUID me) {
		TalksPoll poll = polls.findById(messageId).orElse(null);
		if (poll == null) return null;
		LiveKitRoom room = liveKitService.findRoomById(poll.getRoomId()).orElse(null);
		if (room == null || room.isDeleted() || !liveKitService.canAccessRoom(me, room)) return null;
		if (service.messageDeleted(messageId)) return null;
		return poll;
	}

	/**
	 * Builds the caller's view of one poll, as returned after each change.
	 */
	private Map<String, Object> onePoll(TalksPoll poll, UUID me) {
		return service.dtos(List.of(poll), me).get(0);
	}

	private static ResponseEntity<Object> pollNotFound() {
		return error(HttpStatus.NOT_FOUND, "Poll not found", "poll.not_found");
	}

	private static ResponseEntity<Object> error(HttpStatus status, String message, String code) {
		// Every error uses the same body shape, with false as the first constructor argument plus
		// a message and a code for the client.
		return ResponseEntity.status(status).body(new ApiErrorResponse(false, message, code));
	}

	private static ResponseEntity<Object> disabled() {
		return error(HttpStatus.SERVICE_UNAVAILABLE, "LiveKit is not configured", "LIVEKIT_DISABLED");
	}
}
