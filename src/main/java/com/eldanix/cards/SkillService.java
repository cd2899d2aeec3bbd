/*
 * Runs a behavioural practice dialog between a user and an AI coach persona inside a LiveKit chat
 * room, and tracks a level and a daily streak for each user and skill. start picks a scenario from
 * a classpath JSON file by language and current level, creates a session row and posts the opening
 * message. reply stores the user's text, then asks the AI either for the next in-role line or,
 * once a stop word or the message limit is reached, for a verdict that it hands to finish.
 * conclude forces that verdict early, and finish closes the session and updates SkillState.
 * Prompts are built with render from the scenario plus a shared rules file, and the AI history is
 * rebuilt each turn from the room's stored chat messages.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.carecall.SystemMamaService;
import com.eldanix.livekit.LiveKitEventBus;
import com.eldanix.model.User;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.service.LiveKitService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/** Поведенческие навыки: диалог с ИИ-«тренером» в LiveKit-чате. */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class SkillService {

  /**
   * When the user has no stored state for a skill, list fills in level 1, streak 0 and a null
   * lastResult.
   */
  public record SkillView(String id, String name, int level, int streakDays, String lastResult) {}
  public record Started(UUID sessionId, UUID roomId) {}
  /**
   * verdict is set only on a turn that closes the session; typingDelayMs is computed in reply, and
   * conclude always returns 0.
   */
  public record Reply(String text, boolean finished, Finished verdict, int typingDelayMs) {}
  public record Finished(boolean convinced, int level, int streakDays) {}

  /**
   * These are the only accepted skill ids, and their order is the order of list's output. Each id
   * maps to the classpath file cards/skills/<id>.json.
   */
  private static final List<String> IDS =
      List.of("sales", "interview", "first-message", "say-no", "antifraud");

  private final SkillStateRepository states;
  private final SkillSessionRepository sessions;
  private final SystemMamaService personas;
  private final ObjectMapper json;
  private final CardAnalytics analytics;
  private final LiveKitService liveKit;
  private final LiveKitChatMessageRepository messages;
  private final CardAi ai;
  private final LiveKitEventBus eventBus;

  public SkillService(SkillStateRepository states, SkillSessionRepository sessions,
                      SystemMamaService personas, ObjectMapper json, CardAnalytics analytics,
                      LiveKitService liveKit, LiveKitChatMessageRepository messages,
                      CardAi ai, LiveKitEventBus eventBus) {
    this.states = states;
    this.sessions = sessions;
    this.personas = personas;
    this.json = json;
    this.analytics = analytics;
    this.liveKit = liveKit;
    this.messages = messages;
    this.ai = ai;
    this.eventBus = eventBus;
  }

  /** Разрешённые сферы навыков на ноде (через запятую). "*" или пусто = любые. */
  private Set<String> spheres = Set.of("*");

  /**
   * Splits the property on commas, trims each entry and drops blank ones, so "dating, sales" gives
   * {dating, sales}. If nothing is left, as with " , ", it falls back to the wildcard so that
   * every sphere stays allowed.
   */
  @Value("${layers.cards.personal-spheres:*}")
  void setSpheres(String value) {
    var out = new HashSet<String>();
    if (value != null) for (String s : value.split(",")) if (!s.isBlank()) out.add(s.trim());
    spheres = out.isEmpty() ? Set.of("*") : Set.copyOf(out);
  }

  // ── Состояние (уровни, серии) ────────────────────────────────────────

  @Transactional(readOnly = true)
  public List<SkillView> list(UUID userId, String lang) {
    // Loads all of the user's state rows once and matches them to each id in memory, so skills
    // that were never played still appear with defaults.
    var rows = states.findByUserId(userId);
    var out = new ArrayList<SkillView>();
    for (String id : IDS) {
      var row = rows.stream().filter(r -> id.equals(r.getSkillId())).findFirst().orElse(null);
      // The display name comes from names.<lang> in the skill file and falls back to the raw id.
      // scenario() reads and parses the file again for each skill on every call.
      out.add(new SkillView(id, scenario(id).path("names").path(language(lang)).asText(id),
          row == null ? 1 : row.getLevel(), row == null ? 0 : row.getStreakDays(),
          row == null ? null : row.getLastResult()));
    }
    return out;
  }

  // ── Диалог ───────────────────────────────────────────────────────────

  @Transactional
  public Started start(UUID userId, String skillId, String lang) {
    // An unknown skillId throws NoSuchElementException here, before anything is written.
    var def = scenario(skillId);
    // A missing state is created at level 1 and saved further down, so the first start also
    // creates the state row.
    var state = states.findById(new SkillStateId(userId, skillId))
        .orElseGet(() -> {
          SkillState s = new SkillState();
          s.setUserId(userId);
          s.setSkillId(skillId);
          s.setLevel(1);
          return s;
        });
    String language = language(lang);
    // Levels 1–3 map to easy, 4–6 to medium, and 7 and above to hard; for example, level 5 gives
    // medium.
    String level = state.getLevel() <= 3 ? "easy" : state.getLevel() <= 6 ? "medium" : "hard";
    // If no scenario matches the level, another scenario in the same language may be chosen. If
    // none is allowed, this throws 404.
    JsonNode scenario = selectScenario(def, language, level);
    // Only the scenario id is stored on the session, and later turns look it up again with
    // findScenario, so ids in the JSON file must stay stable while sessions are active.
    String scenarioId = scenario.path("id").asText();

    User trainer = persona(skillId);
    var room = personas.room(trainer.getId(), userId);
    var session = new SkillSession();
    session.setId(UUID.randomUUID());
    session.setUserId(userId);
    session.setSkillId(skillId);
    session.setScenarioId(scenarioId);
    session.setRoomId(room.getId());
    session.setStatus("active");
    // createdAt is the cutoff that conversation() uses to ignore older messages in the same room.
    session.setCreatedAt(new Date());
    sessions.save(session);
    states.save(state);

    // интро + (если тренер начинает диалог) первая реплика — одним сообщением в чат
    String opening = scenario.path("waitsForUser").asBoolean(false)
        ? scenario.path("coachIntro").asText()
        : scenario.path("coachIntro").asText() + "\n\n" + scenario.path("firstLine").asText();
    // When waitsForUser is false, the intro and the first line are joined with a blank line into a
    // single chat message.
    liveKit.saveMessage(room.getId(), trainer.getId(), trainer.getName(), opening,
        "TEXT", null, null, null, "skill:" + session.getId() + ":first");
    analytics.record(userId, "skill_session_started", java.util.Map.of("skillId", skillId));
    return new Started(session.getId(), room.getId());
  }

  // Пользователь отвечает текстом → тренер продолжает роль. Стоп-слово пользователя или
  // достижение лимита сообщений закрывает сессию: вердикт голосом тренера в чат + finish().
  @Transactional
  public Reply reply(UUID userId, UUID sessionId, String message) {
    // An unknown session id throws NoSuchElementException. A wrong owner or a session that is not
    // active both give the same 404.
    var session = sessions.findById(sessionId).orElseThrow();
    if (!userId.equals(session.getUserId()) || !"active".equals(session.getStatus()))
      throw new ResponseStatusException(HttpStatus.NOT_FOUND);

    // A null, empty or whitespace-only message is rejected with 400.
    String text = message == null ? "" : message.trim();
    if (text.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "text required");

    User trainer = persona(session.getSkillId());
    // The key uses count + 1, taken before the increment below, so the first user message is
    // numbered 1.
    liveKit.saveMessage(session.getRoomId(), userId, null, text, "TEXT",
        null, null, null, "skill:" + sessionId + ":user:" + (session.getMessageCount() + 1));
    // The stored count is capped at 12 whatever maxMessages the rules file sets.
    session.setMessageCount(Math.min(12, session.getMessageCount() + 1));
    sessions.save(session);

    JsonNode def = scenario(session.getSkillId());
    JsonNode scenario = findScenario(def, session.getScenarioId());
    JsonNode common = common(session.getSkillId());

    // The session ends when the whole trimmed, lower-cased message equals a stop word in the
    // scenario's language, or when the count reaches maxMessages (default 12). With the default,
    // the 12th user message triggers the verdict.
    boolean terminal = isStop(common, scenario.path("lang").asText("ru"), text)
        || session.getMessageCount() >= common.path("maxMessages").asInt(12);
    String answer = null;
    Finished verdict = null;
    // тренер «печатает», пока ждём ответ ИИ
    publishTyping(session, trainer);
    if (terminal) {
        // пора закрывать: вердикт (won → convinced)
        JsonNode v = askAi(userId, verdictPrompt(common, scenario), conversation(session, trainer.getId()));
        boolean convinced = "won".equalsIgnoreCase(v.path("result").asText());
        // If the AI returned plain text, these paths are missing and answer becomes just "\n".
        // That is blank, so the 503 below is thrown, and as a runtime exception it rolls back this
        // transaction, including the work done by finish.
        answer = v.path("worked").asText() + "\n" + v.path("tryInstead").asText();
        verdict = finish(userId, sessionId, convinced, session.getMessageCount());
    } else {
        JsonNode reply = askAi(userId, rolePrompt(common, scenario), conversation(session, trainer.getId()));
        // The reply prefers the "text" field. If askAi had to wrap a non-JSON reply as a text
        // node, asText returns that raw text instead.
        answer = reply.path("text").asText(reply.asText());
    }
    if (answer == null || answer.isBlank())
      throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Skill AI returned no text");

    // The coach's message key uses the current capped count, so it pairs with the user message of
    // the same number.
    liveKit.saveMessage(session.getRoomId(), trainer.getId(), trainer.getName(), answer,
        "TEXT", null, null, null, "skill:" + sessionId + ":assistant:" + session.getMessageCount());
    // Человеческая задержка 2–6 с: детерминированный jitter по сессии и номеру сообщения.
    int delay = 2000 + Math.floorMod((sessionId.toString() + session.getMessageCount()).hashCode(), 4001);
    return new Reply(answer, terminal, verdict, delay);
  }

  /**
   * The event is addressed to the session's user and room, and names the coach as the one typing;
   * only typing=true is ever sent.
   */
  private void publishTyping(SkillSession session, User trainer) {
    eventBus.publish(new LiveKitEventBus.Event("chat_typing", null, session.getUserId(), session.getRoomId(),
        new LinkedHashMap<>(Map.of(
            "roomId", session.getRoomId().toString(), "userId", trainer.getId().toString(),
            "name", trainer.getName(), "typing", true))));
  }

  /**
   * Явное завершение: тренер выносит вердикт и закрывает сессию.
   * Для уже закрытой сессии возвращает сохранённый итог.
   */
  @Transactional
  public Reply conclude(UUID userId, UUID sessionId) {
    var session = sessions.findById(sessionId).orElseThrow();
    // Only ownership is checked here; status is handled separately below.
    if (!userId.equals(session.getUserId())) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    // For a closed session, finish takes its non-active branch and returns the stored result, so
    // the false passed here has no effect.
    if (!"active".equals(session.getStatus())) {
        var done = finish(userId, sessionId, false, session.getMessageCount());
        return new Reply("", true, done, 0);
    }
    User trainer = persona(session.getSkillId());
    JsonNode scenario = findScenario(scenario(session.getSkillId()), session.getScenarioId());
    JsonNode v = askAi(userId, verdictPrompt(common(session.getSkillId()), scenario),
        conversation(session, trainer.getId()));
    // Unlike reply, a blank verdict does not fail: the session is still finished, and empty text
    // is returned without posting a chat message.
    boolean convinced = "won".equalsIgnoreCase(v.path("result").asText());
    String answer = v.path("worked").asText() + "\n" + v.path("tryInstead").asText();
    var verdict = finish(userId, sessionId, convinced, session.getMessageCount());
    if (!answer.isBlank())
      liveKit.saveMessage(session.getRoomId(), trainer.getId(), trainer.getName(), answer.trim(),
          "TEXT", null, null, null, "skill:" + sessionId + ":verdict");
    return new Reply(answer.trim(), true, verdict, 0);
  }

  /**
   * Public, and also called by reply and conclude inside their own transactions.
   */
  @Transactional
  public Finished finish(UUID userId, UUID sessionId, boolean convinced, int messageCount) {
    var session = sessions.findById(sessionId).orElseThrow();
    if (!userId.equals(session.getUserId())) throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    // Идемпотентность: повторный finish не должен продвинуть level дважды.
    if (!"active".equals(session.getStatus())) {
        // A closed session is expected to have a state row, because the closing call saved one; if
        // it is missing, orElseThrow throws.
        var cur = states.findById(new SkillStateId(userId, session.getSkillId())).orElseThrow();
        return new Finished("convinced".equals(session.getResult()), cur.getLevel(), cur.getStreakDays());
    }
    // The messageCount argument is clamped to 0..12 and replaces the stored count.
    session.setMessageCount(Math.min(12, Math.max(0, messageCount)));
    session.setStatus("finished");
    session.setResult(convinced ? "convinced" : "not_convinced");
    session.setFinishedAt(new Date());
    sessions.save(session);

    var state = states.findById(new SkillStateId(userId, session.getSkillId()))
        .orElseGet(() -> {
          SkillState s = new SkillState();
          s.setUserId(userId);
          s.setSkillId(session.getSkillId());
          s.setLevel(1);
          return s;
        });
    // Only a win raises the level, by one and up to 10, and a stored level below 1 counts as 1. So
    // 3 becomes 4 and 10 stays 10, and a loss never lowers the level.
    if (convinced) state.setLevel(Math.min(10, Math.max(1, state.getLevel()) + 1));

    // The streak is counted in UTC calendar days. A last session yesterday adds one; one before
    // yesterday, or none at all, resets the streak to 1. For example, after day 4, a finish on day
    // 5 gives streak + 1, while a finish on day 7 gives 1.
    LocalDate today = LocalDate.now(ZoneId.of("UTC"));
    LocalDate last = state.getLastSessionAt() == null ? null
        : state.getLastSessionAt().toInstant().atZone(ZoneId.of("UTC")).toLocalDate();
    if (last == null || last.isBefore(today.minusDays(1))) state.setStreakDays(1);
    else if (last.equals(today.minusDays(1))) state.setStreakDays(state.getStreakDays() + 1);
    // иначе сегодня уже учились — серию не трогаем

    state.setLastResult(session.getResult());
    // The timestamp is updated only after the comparison, so the next day's finish compares
    // against today.
    state.setLastSessionAt(new Date());
    states.save(state);
    analytics.record(userId, "skill_session_finished",
        java.util.Map.of("skillId", session.getSkillId(), "result", session.getResult(), "level", state.getLevel()));
    return new Finished(convinced, state.getLevel(), state.getStreakDays());
  }

  /**
   * Returns true and records now at most once per UTC day for each user and skill; a second call
   * on the same UTC day returns false without saving. A missing state row is created at level 1.
   */
  @Transactional
  public boolean markInvitation(UUID userId, String skillId, Instant now) {
    var state = states.findById(new SkillStateId(userId, skillId))
        .orElseGet(() -> {
          SkillState s = new SkillState();
          s.setUserId(userId);
          s.setSkillId(skillId);
          s.setLevel(1);
          return s;
        });
    if (state.getLastInvitedAt() != null
        && state.getLastInvitedAt().toInstant().atZone(ZoneId.of("UTC")).toLocalDate()
            .equals(now.atZone(ZoneId.of("UTC")).toLocalDate())) return false;
    state.setLastInvitedAt(Date.from(now));
    states.save(state);
    return true;
  }

  private User persona(String skillId) {
    // The antifraud skill uses the grandpa persona; every other skill uses the trainer.
    return "antifraud".equals(skillId) ? personas.grandpa() : personas.trainer();
  }

  /**
   * The file is read and parsed on every call, with no caching. A read or parse failure becomes
   * IllegalStateException.
   */
  private JsonNode scenario(String id) {
    if (!IDS.contains(id)) throw new NoSuchElementException("Unknown skill");
    try (var in = new ClassPathResource("cards/skills/" + id + ".json").getInputStream()) {
      return json.readTree(in);
    } catch (Exception e) {
      throw new IllegalStateException("Bad skill scenario " + id, e);
    }
  }

  private JsonNode common(String skillId) {
    // Antifraud has its own common rules file; all other skills share cards/skills-common.json.
    try (var in = new ClassPathResource(
        "antifraud".equals(skillId) ? "cards/antifraud/antifraud-common.json" : "cards/skills-common.json")
        .getInputStream()) {
      return json.readTree(in);
    } catch (Exception e) {
      throw new IllegalStateException("Bad common skill rules", e);
    }
  }

  /**
   * Returns the first scenario that matches the language, the node's spheres and the level.
   * Failing that, it returns the first allowed scenario in the language at any level; for example,
   * "hard" with only easy and medium ru scenarios gives the first of those.
   */
  private JsonNode selectScenario(JsonNode def, String lang, String level) {
    JsonNode anyLang = null;
    for (JsonNode s : def.path("scenarios")) {
      if (!lang.equals(s.path("lang").asText()) || !allowedOnNode(s)) continue;
      if (level.equals(s.path("level").asText())) return s;
      if (anyLang == null) anyLang = s;
    }
    if (anyLang != null) return anyLang;
    throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No scenario for this node");
  }

  /** Сценарий с тегом "dating" доступен на ноде, только если эта сфера явно включена. */
  boolean allowedOnNode(JsonNode scenario) {
      // The wildcard allows every scenario. Otherwise only the "dating" tag is checked, and other
      // tags never block a scenario.
      if (spheres.contains("*")) return true;
      for (JsonNode t : scenario.path("tags")) if ("dating".equals(t.asText()) && !spheres.contains("dating")) return false;
      return true;
  }

  private JsonNode findScenario(JsonNode def, String id) {
    // Matches on id alone, whatever the scenario's language.
    for (JsonNode s : def.path("scenarios")) if (id.equals(s.path("id").asText())) return s;
    throw new IllegalStateException("Missing scenario " + id);
  }

  private boolean isStop(JsonNode common, String lang, String text) {
    // Only an exact match counts, and entries are compared as written in the file, so only
    // lower-case stop words can match. "Stop" matches "stop" but "stop please" does not.
    String normalized = text.trim().toLowerCase(Locale.ROOT);
    for (JsonNode word : common.path("endWords").path(lang))
      if (normalized.equals(word.asText())) return true;
    return false;
  }

  private List<Map<String, String>> conversation(SkillSession session, UUID trainerId) {
    // Takes the 24 newest non-deleted messages in the room, of any type, and flips them to oldest
    // first. It then keeps text messages with content from this session's start on; messages
    // without a timestamp are kept. The coach's messages become "assistant" and all others "user".
    var recent = new ArrayList<>(messages.findByRoomIdAndDeletedFalseOrderByCreatedAtDesc(
        session.getRoomId(), PageRequest.of(0, 24)));
    Collections.reverse(recent);
    Date started = session.getCreatedAt();
    return recent.stream()
        .filter(m -> "TEXT".equals(m.getMessageType()))
        .filter(m -> started == null || m.getCreatedAt() == null || !m.getCreatedAt().before(started))
        .filter(m -> m.getMessage() != null)
        .map(m -> Map.of("role", trainerId.equals(m.getSenderId()) ? "assistant" : "user",
            "content", m.getMessage()))
        .toList();
  }

  /**
   * The system prompt goes first, then the history, with temperature 0.6. Content that is not JSON
   * is returned as a text node, and any other failure in the call becomes 503.
   */
  private JsonNode askAi(UUID userId, String system, List<Map<String, String>> history) {
    try {
      var messages = new ArrayList<Map<String, String>>();
      messages.add(Map.of("role", "system", "content", system));
      messages.addAll(history);
      var response = ai.complete(AiFeature.CARDS_SKILLS, userId, messages, 0.6);
      String content = CardAi.content(response);
      try {
        return json.readTree(content);
      } catch (Exception parseError) {
        return json.getNodeFactory().textNode(content);
      }
    } catch (Exception e) {
      throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Skill AI unavailable");
    }
  }

  // ── Промпты ──────────────────────────────────────────────────────────

  private String rolePrompt(JsonNode common, JsonNode scenario) {
    // Asks for a JSON object with a "text" field, which is the field reply reads.
    return render(common.path("systemPromptTemplate").asText(), common, scenario)
        + "\nReturn JSON only: {\"text\":\"your next chat message\"}.";
  }

  private String verdictPrompt(JsonNode common, JsonNode scenario) {
    // Appends the forbidden-rules list for the scenario's language, with ru as the default.
    return render(common.path("verdictPromptTemplate").asText(), common, scenario)
        + "\nThe debrief follows the same rules: "
        + joined(common.path("globalForbidden").path(scenario.path("lang").asText("ru")))
        + "\nReturn the requested JSON only.";
  }

  /**
   * Replaces {key} placeholders made of letters and dots. globalForbidden and lang are handled
   * specially. Any other key becomes a JSON pointer, so {persona.name} becomes /persona/name, and
   * is looked up in the scenario first, then in common, where a per-language object yields that
   * language's entry. An unknown key becomes "".
   */
  static String render(String template, JsonNode common, JsonNode scenario) {
    String lang = scenario.path("lang").asText("ru");
    Matcher matcher = Pattern.compile("\\{([A-Za-z.]+)}").matcher(template);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      String key = matcher.group(1);
      String value = switch (key) {
        case "globalForbidden" -> joined(common.path("globalForbidden").path(lang));
        case "lang" -> "en".equals(lang) ? "English" : "es".equals(lang) ? "Spanish" : "Russian";
        default -> {
          String path = "/" + key.replace('.', '/');
          JsonNode own = scenario.at(path);
          JsonNode shared = common.at(path);
          if (shared.isObject() && shared.has(lang)) shared = shared.path(lang);
          yield joined(own.isMissingNode() ? shared : own);
        }
      };
      // quoteReplacement keeps any $ or \ in a value literal.
      matcher.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  /**
   * Array items are joined with "; ", while a missing or null node gives "".
   */
  private static String joined(JsonNode node) {
    if (node == null || node.isMissingNode() || node.isNull()) return "";
    if (node.isArray()) {
      List<String> values = new ArrayList<>();
      node.forEach(item -> values.add(item.asText()));
      return String.join("; ", values);
    }
    return node.asText();
  }

  private static String language(String lang) {
    // Any tag that starts with "en" or "es" maps to that language, and everything else, including
    // null, maps to ru; so "en-US" gives en and "de" gives ru.
    return lang != null && lang.startsWith("en") ? "en"
        : lang != null && lang.startsWith("es") ? "es" : "ru";
  }
}
