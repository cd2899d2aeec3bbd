package com.eldanix.talks;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.service.LiveKitService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Сервис опросов чата (talks_poll/talks_poll_option/talks_poll_vote). */
@Service
@Profile("!desktop")
public class TalksPollService {
  static final String EVENT = "talks_poll_update";
  static final long EVENT_WINDOW_MS = 1500;
  /** Лимит вариантов ответа. */
  static final int MAX_OPTIONS = 10;

  private final TalksPollRepository polls;
  private final TalksPollOptionRepository options;
  private final LiveKitService liveKitService;
  private final TalksEventPublisher talksEvents;
  private final JdbcTemplate jdbc;
  /**
   * This is one daemon thread, so sends run one at a time and never keep the JVM alive.
   * shutdownNow on destroy drops any events still waiting.
   */
  private final ScheduledExecutorService timer = java.util.concurrent.Executors
      .newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "talks-poll-update");
        t.setDaemon(true);
        return t;
      });
  /**
   * Holds the message ids that already have an event scheduled. Request threads add to it while
   * the timer thread removes from it.
   */
  private final java.util.Set<UUID> pendingEvents = java.util.concurrent.ConcurrentHashMap.newKeySet();

  public TalksPollService(TalksPollRepository polls, TalksPollOptionRepository options,
      LiveKitService liveKitService, TalksEventPublisher talksEvents, JdbcTemplate jdbc) {
    this.polls = polls;
    this.options = options;
    this.liveKitService = liveKitService;
    this.talksEvents = talksEvents;
    this.jdbc = jdbc;
  }

  @jakarta.annotation.PreDestroy
  void shutdown() { timer.shutdownNow(); }

  /** Plain-text вариант опроса: вопрос и варианты построчно. */
  static String fallbackText(String question, List<String> optionTexts) {
    StringBuilder sb = new StringBuilder("📊 Опрос: ").append(question);
    for (String o : optionTexts) sb.append("\n— ").append(o);
    return sb.toString();
  }

  /** Нормализованный текст варианта для дедупа: NFKC → lower → схлоп пробелов → trim → 100. */
  static String norm(String text) {
    // A null input becomes an empty string. For example, "  Yes\t NO " becomes "yes no". The
    // 100-character cut matches the norm_text column length that the unique key is built on.
    String t = java.text.Normalizer.normalize(text == null ? "" : text, java.text.Normalizer.Form.NFKC);
    t = t.toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ").strip();
    return t.length() > 100 ? t.substring(0, 100) : t;
  }

  /**
   * DTO списка опросов. Счётчики не отдаются, пока включено hideResults и опрос активен, —
   * вместо них отдаётся факт скрытия (countsHidden). {@code myOptionIds} — варианты,
   * за которые голосовал {@code me}.
   */
  public List<Map<String, Object>> dtos(Collection<TalksPoll> list, UUID me) {
    List<Map<String, Object>> out = new ArrayList<>();
    // An empty list returns before any query runs.
    if (list.isEmpty()) return out;
    List<UUID> ids = list.stream().map(TalksPoll::getMessageId).toList();
    Map<UUID, List<TalksPollOption>> optsByPoll = new HashMap<>();
    for (TalksPollOption o : options.findByMessageIdInOrderByPositionAsc(ids))
      optsByPoll.computeIfAbsent(o.getMessageId(), k -> new ArrayList<>()).add(o);
    Map<UUID, Long> counts = optionCounts(ids);
    Map<UUID, Long> voters = voterCounts(ids);
    Map<UUID, Set<UUID>> mine = myVotes(ids, me);
    // Один момент времени на все опросы, чтобы статус закрытия считался согласованно.
    long now = System.currentTimeMillis();
    for (TalksPoll p : list) {
      out.add(dto(p, optsByPoll.getOrDefault(p.getMessageId(), List.of()), counts,
          voters.getOrDefault(p.getMessageId(), 0L), mine.getOrDefault(p.getMessageId(), Set.of()),
          now));
    }
    return out;
  }

  /** DTO одного опроса по уже загруженным вариантам и счётчикам. */
  Map<String, Object> dto(TalksPoll p, List<TalksPollOption> opts, Map<UUID, Long> counts,
      long totalVoters, Set<UUID> myOptionIds, long now) {
    boolean closed = p.isClosedAt(now);
    boolean voted = !myOptionIds.isEmpty();
    // Скрытие распространяется на голоса участников, не на собственный выбор:
    // голосующий всегда видит, за что он проголосовал.
    boolean showCounts = !p.isHideResults() || closed;
    // Квиз: ключ и комментарий к ответу раскрываются, когда участник проголосовал
    // или когда опрос закрыт. Для обычных опросов ключа нет.
    boolean quiz = p.getQuizCorrectOptionId() != null;
    Map<String, Object> d = new java.util.LinkedHashMap<>();
    d.put("messageId", p.getMessageId().toString());
    d.put("roomId", p.getRoomId().toString());
    d.put("authorId", p.getAuthorId().toString());
    d.put("question", p.getQuestion());
    d.put("anonymous", p.isAnonymous());
    d.put("multiple", p.isMultiple());
    d.put("quiz", quiz);
    boolean reveal = quiz && (voted || closed);
    d.put("correctOptionId", reveal ? p.getQuizCorrectOptionId().toString() : null);
    d.put("explanation", reveal ? p.getQuizExplanation() : null);
    d.put("addOptions", p.isAddOptions());
    // Revote is never reported for quizzes. The key is revealed after the first vote, so a changed
    // vote could simply follow it.
    d.put("revote", p.isRevote() && !quiz);
    d.put("shuffle", p.isShuffle());
    d.put("hideResults", p.isHideResults());
    d.put("closesAt", p.getClosesAt());
    // A poll past closesAt that closeExpired has not reached yet reports closesAt as its close
    // time.
    d.put("closedAt", p.getClosedAt() != null ? p.getClosedAt()
        : closed ? p.getClosesAt() : null);
    d.put("closed", closed);
    List<Map<String, Object>> os = new ArrayList<>();
    for (TalksPollOption option : opts) {
      Map<String, Object> od = new java.util.LinkedHashMap<>();
      od.put("id", option.getId().toString());
      od.put("text", option.getText());
      od.put("position", option.getPosition());
      od.put("authorId", option.getAuthorId() != null ? option.getAuthorId().toString() : null);
      // While results are hidden, the count key is left out rather than sent as 0, so hidden and
      // zero stay distinguishable.
      if (showCounts) od.put("count", counts.getOrDefault(option.getId(), 0L));
      os.add(od);
    }
    d.put("options", os);
    d.put("countsHidden", !showCounts);
    // totalVoters отдаётся и при скрытых счётчиках: число само по себе
    // не раскрывает, как проголосовали.
    d.put("totalVoters", totalVoters);
    d.put("myOptionIds", myOptionIds.stream().map(UUID::toString).toList());
    return d;
  }

  /**
   * Отложенное событие talks_poll_update с актуальным снимком. Повторные вызовы в пределах
   * EVENT_WINDOW_MS схлопываются в одно событие; запросы выполняются в таймере.
   * Сбои отправки проглатываются.
   */
  public void publishUpdate(UUID messageId) {
    // add() returns false while an event for this poll is already queued, so a burst of changes
    // yields one send. For example, votes at 0 ms and 1000 ms give one event at 1500 ms that
    // carries the state at that moment.
    if (!pendingEvents.add(messageId)) return; // событие уже запланировано
    timer.schedule(() -> {
      // This is removed before sending, not after. A change that arrives during the send then
      // queues a fresh event instead of being lost.
      pendingEvents.remove(messageId); // последующие изменения запланируют новое событие
      try {
        sendUpdate(messageId);
      } catch (RuntimeException ignored) {
      }
    }, EVENT_WINDOW_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /** Собственно отправка события (в таймере). */
  void sendUpdate(UUID messageId) {
    TalksPoll p = polls.findById(messageId).orElse(null);
    // If the poll or its room is gone by the time the timer fires, nothing is sent.
    if (p == null) return;
    LiveKitRoom room = liveKitService.findRoomById(p.getRoomId()).orElse(null);
    if (room == null) return;
    talksEvents.toRoom(EVENT, room, updatePayload(p));
  }

  /**
   * Тело события talks_poll_update: roomId + messageId + счётчики вариантов + число
   * уникальных проголосовавших + closedAt при закрытии. Счётчики не шлём, пока результаты
   * скрыты и голосование активно.
   */
  Map<String, Object> updatePayload(TalksPoll p) {
    List<UUID> ids = List.of(p.getMessageId());
    boolean closed = p.isClosedAt(System.currentTimeMillis());
    Map<String, Object> data = new java.util.LinkedHashMap<>();
    data.put("roomId", p.getRoomId().toString());
    data.put("messageId", p.getMessageId().toString());
    if (!p.isHideResults() || closed) {
      Map<String, Object> counts = new java.util.LinkedHashMap<>();
      // Only options with at least one vote appear here. An option with no votes is absent,
      // whereas dto reports it as 0.
      optionCounts(ids).forEach((k, v) -> counts.put(k.toString(), v));
      data.put("counts", counts);
    }
    data.put("totalVoters", voterCounts(ids).getOrDefault(p.getMessageId(), 0L));
    if (closed) data.put("closedAt", p.getClosedAt() != null ? p.getClosedAt() : p.getClosesAt());
    return data;
  }

  /**
   * Автозакрытие просроченных опросов (до 100 за вызов): проставляет closed_at = closesAt
   * и шлёт обновление. Возвращает число закрытых.
   */
  public int closeExpired() {
    Date now = new Date();
    // If this returns 100, more polls may still be due.
    List<TalksPoll> due = polls.findTop100ByClosedAtIsNullAndClosesAtLessThanEqual(now);
    for (TalksPoll p : due) {
      // closedAt is set to the deadline, not to now. The stored value then matches what dto and
      // updatePayload already reported for a due poll that was not yet closed.
      p.setClosedAt(p.getClosesAt());
      polls.save(p);
      publishUpdate(p.getMessageId());
    }
    return due.size();
  }

  /** true, если сообщение опроса удалено или отсутствует. */
  public boolean messageDeleted(UUID messageId) {
    List<Boolean> rows = jdbc.query(
        "SELECT deleted FROM livekit_chat_messages WHERE id = ?",
        (rs, i) -> rs.getBoolean(1), messageId.toString());
    // A missing row counts as deleted. A NULL deleted column reads as false, so that message
    // counts as present.
    return rows.isEmpty() || Boolean.TRUE.equals(rows.get(0));
  }

  /** option_id → число голосов — один агрегат. */
  Map<UUID, Long> optionCounts(List<UUID> pollIds) {
    Map<UUID, Long> out = new HashMap<>();
    if (pollIds.isEmpty()) return out;
    jdbc.query(
        "SELECT option_id, COUNT(*) FROM talks_poll_vote WHERE message_id IN ("
            + TalksChatRowsService.placeholders(pollIds.size()) + ") GROUP BY option_id",
        rs -> {
          // Rows whose id uuidOrNull rejects are skipped.
          UUID id = TalksCallInfoService.uuidOrNull(rs.getString(1));
          if (id != null) {
            out.put(id, rs.getLong(2));
          }
        },
        pollIds.stream().map(UUID::toString).toArray());
    return out;
  }

  /** message_id → число уникальных проголосовавших — один агрегат (каждый участник считается один раз). */
  Map<UUID, Long> voterCounts(List<UUID> pollIds) {
    Map<UUID, Long> out = new HashMap<>();
    if (pollIds.isEmpty()) return out;
    jdbc.query(
        "SELECT message_id, COUNT(DISTINCT user_id) FROM talks_poll_vote WHERE message_id IN ("
            + TalksChatRowsService.placeholders(pollIds.size()) + ") GROUP BY message_id",
        rs -> {
          UUID id = TalksCallInfoService.uuidOrNull(rs.getString(1));
          if (id != null) {
            out.put(id, rs.getLong(2));
          }
        },
        pollIds.stream().map(UUID::toString).toArray());
    return out;
  }

  /** message_id → вариант(ы), за которые {@code me} голосует (его голос — PK option×user). */
  Map<UUID, Set<UUID>> myVotes(List<UUID> pollIds, UUID me) {
    Map<UUID, Set<UUID>> out = new HashMap<>();
    if (pollIds.isEmpty() || me == null) return out;
    java.util.List<Object> args = new java.util.ArrayList<>();
    // me goes first to match user_id = ? ahead of the IN placeholders.
    args.add(me.toString());
    pollIds.forEach(id -> args.add(id.toString()));
    jdbc.query(
        "SELECT message_id, option_id FROM talks_poll_vote WHERE user_id = ? AND message_id IN ("
            + TalksChatRowsService.placeholders(pollIds.size()) + ")",
        rs -> {
          UUID pid = TalksCallInfoService.uuidOrNull(rs.getString(1));
          UUID oid = TalksCallInfoService.uuidOrNull(rs.getString(2));
          if (pid != null && oid != null) {
            out.computeIfAbsent(pid, k -> new java.util.HashSet<>()).add(oid);
          }
        },
        args.toArray());
    return out;
  }
}
