/*
 * Spring service that turns group rooms into public or private channels. It covers creating a
 * channel (a group, a channel record and group settings in one transaction), public read-only
 * views with recent posts, and subscribing by joining the group. It also runs a draft workflow:
 * drafts are added, edited, rejected, and published as ordinary group messages, optionally with a
 * page. Reports, activity telemetry and SEO edits on published posts are handled here too.
 * Publishing holds a claim on the draft through ChannelPostingGuard's store and releases it on
 * every failed path. The rate limiters are in-memory fields shared by all calls, and
 * setter-injected collaborators may stay null when no bean exists.
 */
package com.eldanix.channels;

import com.fasterxml.jackson.core.type.TypeReference;
import com.eldanix.config.RateLimiter;
import com.eldanix.controller.LiveKitController;
import com.eldanix.controller.PageController;
import com.eldanix.guesttemplates.TemplateSlides;
import com.eldanix.livekit.ChatMessagePlaceholders;
import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.payload.request.CreatePageRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.UserRepository;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.ChatPageShareService;
import com.eldanix.service.FeatureFlagService;
import com.eldanix.service.LiveKitService;
import com.eldanix.talks.TalksGroupSettings;
import com.eldanix.talks.TalksGroupSettingsRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Каналы поверх групповых комнат: публичный вид, подписка, черновики, публикация, модерация.
 */
@Profile("!desktop")
@Service
public class ChannelService {

  // коды ошибок API
  public static final String ERR_NOT_FOUND = "ERR_CHANNEL_NOT_FOUND";
  /**
   * Error codes put into error bodies through err; publishBatch copies them into its per-id
   * results when the body is an ApiErrorResponse.
   */
  public static final String ERR_FORBIDDEN = "ERR_CHANNEL_FORBIDDEN";
  public static final String ERR_HANDLE_TAKEN = "ERR_CHANNEL_HANDLE_TAKEN";
  public static final String ERR_BAD_REQUEST = "ERR_BAD_REQUEST";
  public static final String ERR_RATE_LIMITED = "ERR_RATE_LIMITED";
  public static final String ERR_DRAFT_NOT_FOUND = "ERR_CHANNEL_DRAFT_NOT_FOUND";
  public static final String ERR_DRAFT_DECIDED = "ERR_CHANNEL_DRAFT_DECIDED";
  public static final String ERR_DRAFT_EXPIRED = "ERR_CHANNEL_DRAFT_EXPIRED";
  public static final String ERR_NO_WORKSPACE = "ERR_CHANNEL_NO_WORKSPACE";
  public static final String ERR_PAGE = "ERR_CHANNEL_PAGE";
  public static final String ERR_POST_NOT_FOUND = "ERR_CHANNEL_POST_NOT_FOUND";
  public static final String ERR_BANNED = "ERR_CHANNEL_BANNED";
  public static final String ERR_SEO = "ERR_CHANNEL_SEO";

  /**
   * Accepted subscription source labels; join records any missing or unknown source as "direct".
   */
  static final Set<String> SOURCES =
      Set.of("page", "download", "doc", "dev-page", "direct", "save", "store", "app");
  /** Телеметрия активности поста: тип события. */
  static final Set<String> ACTIVITY = Set.of("opened", "action_clicked", "action_done");

  /**
   * How many of the newest posts publicChannel loads before dropping missing or deleted messages,
   * so the feed can hold fewer than this.
   */
  static final int PREVIEW_POSTS = 20;
  static final int BACKFILL_PAGES = 50;
  /**
   * Draft text limit, measured with String.length, that is UTF-16 units, in both addDraft and
   * editDraft.
   */
  static final int MAX_TEXT = 4_000;
  /**
   * Largest number of ids publishBatch accepts in one request, counted before duplicates are
   * removed.
   */
  static final int MAX_BATCH = 20;

  /**
   * One leading letter or digit, then 2 to 63 characters that may include '-', so 3 to 64 in
   * total: "ab-1" matches, "ab" and "-abc" do not. Callers lowercase the handle first, so
   * uppercase input still passes.
   */
  private static final Pattern HANDLE = Pattern.compile("^[a-z0-9][a-z0-9-]{2,63}$");
  /**
   * Primary language subtag of 2–3 lowercase letters with at most one extra subtag of 2–8
   * alphanumerics: "es-MX" matches, "EN" and "en-US-x" do not, because create does not change the
   * case of lang.
   */
  private static final Pattern LANG = Pattern.compile("^[a-z]{2,3}(-[A-Za-z0-9]{2,8})?$");
  /**
   * Two uppercase letters; create uppercases the input first, so "mx" is accepted as "MX".
   */
  private static final Pattern COUNTRY = Pattern.compile("^[A-Z]{2}$");
  /**
   * 1 to 32 characters, starting with a lowercase letter; create lowercases the topic before
   * matching.
   */
  private static final Pattern TOPIC = Pattern.compile("^[a-z][a-z0-9-]{0,31}$");
  /**
   * In join a ref that fails this pattern is silently dropped to null instead of rejecting the
   * subscription.
   */
  static final Pattern REF_PATTERN = Pattern.compile("^[A-Za-z0-9_.-]{1,64}$");

  private final ChannelRoomRepository channels;
  private final ChannelDraftRepository drafts;
  private final ChannelPostRepository posts;
  private final ChannelPostReportRepository reports;
  private final ChannelSubscriptionSourceRepository sources;
  private final ChannelBanRepository bans;

  /**
   * Performs the conditional draft transitions (claim, unclaim, rejectPending, editPending).
   * Wherever a boolean result is false, this class answers with 409 ERR_CHANNEL_DRAFT_DECIDED.
   */
  private final ChannelPostStore store;
  private final ChannelPageAccess pageAccess;
  private final TalksGroupSettingsRepository groupSettings;
  private final ChannelPostingGuard guard;
  private final ChannelEvents events;
  private final ChannelPostStats postStats;
  private final LiveKitService liveKit;
  // публикация идёт обычным путём отправки сообщения в группу
  private final LiveKitController liveKitController;
  // страница поста — обычная страница Layers
  private final PageController pageController;
  private final ChatPageShareService pageShare;
  private final UserRepository users;
  private final AccessManager access;
  /**
   * Immutable set of account ids parsed from configuration. Membership unlocks creation without
   * flag or role, SEO editing and the auto-calendar publish mode.
   */
  private final Set<UUID> serviceAuthors;

  /** Лимит подписок с одного IP. */
  private final RateLimiter joinsByIp = new RateLimiter(120, 3600);

  // необязательный учёт подписок из стора
  @Autowired(required = false)
  private ChannelInstallLinks installLinks;

  /** Лимит подписок одного пользователя. */
  private final RateLimiter joinsByUser = new RateLimiter(20, 3600);

  /** Лимит жалоб одного пользователя. */
  private final RateLimiter reportsByUser = new RateLimiter(30, 3600);

  /**
   * Optional source for document slides, handed to ChannelDocSlides.enrich when a draft is added;
   * stays null when no bean is present.
   */
  private TemplateSlides slides;

  // необязательное оформление действий постов
  private ChannelActionPresentation actionPresentation;

  // необязательные счётчики просмотров постов
  private ChannelPostViews postViews;

  /**
   * With required=false Spring skips this setter when no bean exists, leaving the field null.
   */
  @Autowired(required = false)
  void setSlides(TemplateSlides slides) {
    this.slides = slides;
  }

  @Autowired(required = false)
  void setActionPresentation(ChannelActionPresentation actionPresentation) {
    this.actionPresentation = actionPresentation;
  }

  @Autowired(required = false)
  void setPostViews(ChannelPostViews postViews) {
    this.postViews = postViews;
  }

  /**
   * The service-authors property is a comma-separated list of account ids. For "id1, x," the valid
   * id is kept (uuid trims spaces), "x" is logged and skipped, and the trailing blank piece is
   * skipped silently. The empty default yields an empty set.
   */
  public ChannelService(
      ChannelRoomRepository channels,
      ChannelDraftRepository drafts,
      ChannelPostRepository posts,
      ChannelPostReportRepository reports,
      ChannelSubscriptionSourceRepository sources,
      ChannelBanRepository bans,
      ChannelPostStore store,
      ChannelPageAccess pageAccess,
      TalksGroupSettingsRepository groupSettings,
      ChannelPostingGuard guard,
      ChannelEvents events,
      ChannelPostStats postStats,
      LiveKitService liveKit,
      LiveKitController liveKitController,
      PageController pageController,
      ChatPageShareService pageShare,
      UserRepository users,
      AccessManager access,
      @Value("${layers.channels.service-authors:}") String serviceAuthors) {
    this.channels = channels;
    this.drafts = drafts;
    this.posts = posts;
    this.reports = reports;
    this.sources = sources;
    this.bans = bans;
    this.store = store;
    this.pageAccess = pageAccess;
    this.groupSettings = groupSettings;
    this.guard = guard;
    this.events = events;
    this.postStats = postStats;
    this.liveKit = liveKit;
    this.liveKitController = liveKitController;
    this.pageController = pageController;
    this.pageShare = pageShare;
    this.users = users;
    this.access = access;
    // LinkedHashSet drops an id listed twice before the set is frozen.
    Set<UUID> ids = new LinkedHashSet<>();
    for (String v : serviceAuthors == null ? new String[0] : serviceAuthors.split(",")) {
      UUID id = uuid(v);
      if (id != null) ids.add(id);
      else if (!v.isBlank())
        LoggerFactory.getLogger(ChannelService.class)
            .warn("LAYERS_CHANNELS_SERVICE_AUTHORS: не id учётки, пропущено");
    }
    this.serviceAuthors = Set.copyOf(ids);
  }

  // --- создание канала ---------------------------------------------------------------

  /** Роли администратора пространства, дающие право создать канал. */
  private static final Set<RoleType> WORKSPACE_ADMIN_ROLES =
      Set.of(RoleType.mO, RoleType.mSO, RoleType.mA);

  /** Предел длины описания канала (в кодовых точках). */
  static final int MAX_DESCRIPTION = 255;

  /** Раскатка создания каналов флагом; без сервиса флагов — выключено. */
  private FeatureFlagService flags;

  @Autowired(required = false)
  void setFlags(FeatureFlagService flags) {
    this.flags = flags;
  }

  public static final String FLAG_CREATE = "talks.channels.create.enabled";

  /**
   * Reports the creation flag for this user and workspace. Without a flag service, or when
   * evaluation throws any RuntimeException, the flag counts as off instead of failing the request.
   */
  boolean createFlagOn(UUID userId, UUID workspaceId) {
    if (flags == null) return false;
    try {
      return flags.evaluate(FLAG_CREATE, userId, workspaceId).enabled();
    } catch (RuntimeException e) {
      return false; // сбой флагов = выключено
    }
  }

  /** Создать канал как администратор пространства: нужен явный workspaceId, флаг и админская роль. */
  boolean canCreateAsWorkspaceAdmin(UserPrincipal me, UUID workspaceId) {
    // A missing workspace id makes this false, so a non-service creator must always name the
    // workspace the channel belongs to.
    if (me == null || me.getId() == null || workspaceId == null) return false;
    if (!createFlagOn(me.getId(), workspaceId)) return false;
    // Roles are checked on the workspace by the user id in string form; any one of the three admin
    // roles is enough.
    return access.hasAnyRole(me.getId().toString(), workspaceId, WORKSPACE_ADMIN_ROLES);
  }

  /** enabled — включён ли флаг; allowed — может ли пользователь создать канал. */
  public ResponseEntity<Object> createAccess(UUID workspaceId, UserPrincipal me) {
    Map<String, Object> out = new LinkedHashMap<>();
    // "enabled" reflects only the flag. "allowed" is also true for a service author, whose right
    // does not depend on the flag, so allowed can be true while enabled is false.
    boolean on = me != null && createFlagOn(me.getId(), workspaceId);
    out.put("enabled", on);
    out.put("allowed", isServiceAuthor(me) || canCreateAsWorkspaceAdmin(me, workspaceId));
    return ResponseEntity.ok(out);
  }

  /** Служебный автор из layers.channels.service-authors. */
  boolean isServiceAuthor(UserPrincipal p) {
    return p != null && p.getId() != null && serviceAuthors.contains(p.getId());
  }

  /** Управление каналом: автор группы или служебный автор-создатель канала. */
  boolean canManage(ChannelRoom ch, UserPrincipal me) {
    // A group author may manage any channel over that group. A service author may manage only
    // channels they created, so another service author's channel is refused.
    if (me == null || me.getId() == null) return false;
    if (guard.isAuthor(me.getId(), ch.getRoomId())) return true;
    return isServiceAuthor(me) && me.getId().equals(ch.getCreatedBy());
  }

  /** Создаёт группу, запись канала и настройки группы в одной транзакции. */
  @Transactional
  public ResponseEntity<Object> create(Map<String, Object> body, UserPrincipal me) {
    // Service authors skip the flag and role check and may omit workspaceId. Everyone else needs
    // the flag, an admin role and, further down, EDIT permission on that workspace.
    boolean byHuman = !isServiceAuthor(me);
    if (byHuman && !canCreateAsWorkspaceAdmin(me, uuid(body.get("workspaceId")))) {
      return err(HttpStatus.FORBIDDEN,
          "Only the channel service author creates channels", "ERR_CHANNEL_FORBIDDEN");
    }
    String name = str(body.get("name"));
    String description = str(body.get("description"));
    // codePointCount counts a surrogate pair as one character, so 255 emoji are accepted although
    // their String.length is 510.
    if (description != null && description.codePointCount(0, description.length()) > MAX_DESCRIPTION)
      return bad("description: up to " + MAX_DESCRIPTION + " chars");
    // The handle is lowercased before the pattern and uniqueness checks, so "MyChan" and "mychan"
    // are the same handle.
    String handle = lower(str(body.get("handle")));
    String kind = lower(str(body.get("kind")));
    String country = upper(str(body.get("country")));
    String lang = str(body.get("lang"));
    String topic = lower(str(body.get("topic")));
    if (kind == null) kind = "situation";
    // The name limit uses String.length (UTF-16 units), unlike the code-point limit on
    // description.
    if (name == null || name.length() > 120)
      return bad("name is required (up to 120 chars)");
    if (handle == null || !HANDLE.matcher(handle).matches())
      return bad("handle: 3–64 chars, a-z 0-9 and '-'");
    if (!kind.equals("situation") && !kind.equals("dev")) return bad("kind: situation or dev");
    if (country != null && !COUNTRY.matcher(country).matches())
      return bad("country: ISO-2");
    if (lang != null && !LANG.matcher(lang).matches())
      return bad("lang: BCP-47, e.g. en or es-MX");
    if (topic != null && !TOPIC.matcher(topic).matches())
      return bad("topic: a-z 0-9 and '-'");
    // A fast check for a taken handle; two concurrent creates can both pass it, which the catch
    // around saveAndFlush handles.
    if (channels.existsByHandle(handle))
      return err(HttpStatus.CONFLICT, "Channel handle is taken", ERR_HANDLE_TAKEN);
    UUID workspaceId = uuid(body.get("workspaceId"));
    // Also applies to a service author who passes a workspace id. me is non-null here because a
    // null caller was already refused as not a service author.
    if (workspaceId != null && !access.hasPermission(
        me.getId().toString(), workspaceId, AccessRight.EDIT))
      return err(HttpStatus.FORBIDDEN,
          "No EDIT permission on the channel workspace", ERR_FORBIDDEN);
    // Creates the group first, named after the channel, with an empty member list, so the channel
    // record can point at the new room id.
    LiveKitRoom room = liveKit.createGroup(me.getId(), workspaceId, name, null, List.of());
    // The description lives on the room, not on the channel record, and needs a second save after
    // creation.
    if (description != null) {
      room.setDescription(description);
      liveKit.saveRoom(room);
    }
    Date now = new Date();
    ChannelRoom ch = new ChannelRoom();
    ch.setRoomId(room.getId());
    ch.setHandle(handle);
    // Only an explicit JSON false turns broadcast or public_preview off; a missing value, or the
    // string "false", leaves them true.
    ch.setBroadcast(!Boolean.FALSE.equals(body.get("broadcast")));
    ch.setPublicPreview(!Boolean.FALSE.equals(body.get("public_preview")));
    ch.setCountry(country);
    ch.setLang(lang);
    ch.setTopic(topic);
    ch.setKind(kind);
    ch.setCreatedBy(me.getId());
    ch.setCreatedAt(now);
    // гонка по handle: откатываем транзакцию и отвечаем 409
    try {
      // Flushing forces the insert now, so a unique-handle violation surfaces inside this try
      // instead of at commit after a 200 has been built.
      channels.saveAndFlush(ch);
    } catch (DataIntegrityViolationException race) {
      try {
          // Marking the transaction rollback-only undoes the group created above while the method
          // still returns a normal 409 body instead of propagating the exception. Without a
          // surrounding transaction there is nothing to mark, so that exception is ignored.
          TransactionAspectSupport
              .currentTransactionStatus().setRollbackOnly();
      } catch (NoTransactionException noTx) {
      }
      return err(HttpStatus.CONFLICT, "Channel handle is taken", ERR_HANDLE_TAKEN);
    }
    // Group settings are keyed by the new room id and stamped with the caller and the same
    // timestamp as the channel record.
    TalksGroupSettings settings =
        new TalksGroupSettings(room.getId(), false, me.getId(), now);
    groupSettings.save(settings);
    Map<String, Object> out = channelDto(ch, room);
    // The created group as announced by the LiveKit controller is returned next to the channel
    // fields.
    out.put("group", liveKitController.announceGroupCreated(room, me.getId()));
    return ResponseEntity.ok(out);
  }

  /** Публичный вид канала с последними постами. */
  public ResponseEntity<Object> publicChannel(String handle) {
    // A missing channel, a channel without public preview and a deleted room all give the same
    // 404, so a private channel cannot be told apart from a missing one.
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null || !ch.isPublicPreview()) return notFound();
    LiveKitRoom room = liveKit.findRoomById(ch.getRoomId()).orElse(null);
    if (room == null || room.isDeleted()) return notFound();
    Map<String, Object> out = publicHeader(ch, room);
    List<Map<String, Object>> list = new ArrayList<>();
    // The first page of PREVIEW_POSTS posts, newest first by publishedAt.
    List<ChannelPost> previewPosts = posts
        .findByRoomIdOrderByPublishedAtDesc(ch.getRoomId(), PageRequest.of(0, PREVIEW_POSTS));
    // View counts are looked up by message id as a string and saves by UUID; posts absent from
    // either map get 0.
    Map<String, Long> viewCounts = postViews == null ? Map.of()
        : postViews.counts(previewPosts.stream().map(ChannelPost::getMessageId).toList());
    // сохранения одним запросом на всю ленту
    Map<UUID, Long> saves = postStats.saves(previewPosts.stream()
        .map(ChannelPost::getMessageId).toList());
    for (ChannelPost p : previewPosts) {
      LiveKitChatMessage msg = liveKit.findChatMessage(p.getMessageId()).orElse(null);
      // Missing or deleted messages are skipped, not shown as placeholders.
      if (msg == null || msg.isDeleted()) continue;
      Map<String, Object> dto = new LinkedHashMap<>();
      dto.put("id", msg.getId().toString());
      // Placeholders in the stored text are resolved before whitespace is collapsed and the text
      // is cut to the excerpt length.
      dto.put("excerpt", excerpt(ChatMessagePlaceholders.resolve(msg.getMessage())));
      // The stored action is passed through the optional presentation before its type, title and
      // slides are read; action_type is null for a post without an action.
      Map<String, Object> action = present(ChannelAction.fromJson(msg.getChannelAction()));
      dto.put("action_type", action != null ? action.get("type") : null);
      if (action != null) dto.put("docTitle", action.get("title"));
      dto.put("postStats",
          Map.of("views", viewCounts.getOrDefault(p.getMessageId().toString(), 0L)));
      // Slide cards, their total and the action URL are added only when the presented action
      // carries a non-empty slides list.
      if (action != null
          && action.get("slides") instanceof List<?> cards && !cards.isEmpty()) {
        dto.put("slides", cards);
        dto.put("slides_total", action.get("slides_total"));
        dto.put("action_url", action.get("url"));
      }
      dto.put("publishedAt", p.getPublishedAt());
      // saves_enabled is decided per message. postStats.add then writes the batch-loaded save
      // count into the same DTO.
      dto.put("saves_enabled", postStats.savable(msg));
      postStats.add(dto, saves.getOrDefault(msg.getId(), 0L));
      // A page block is added only when the share service returns a preview for the page;
      // otherwise the key is absent.
      if (msg.getPageId() != null) {
        pageShare.preview(msg.getPageId()).ifPresent(p2 -> {
          Map<String, Object> page = new LinkedHashMap<>();
          page.put("title", p2.title());
          page.put("cover", p2.cover());
          page.put("snippet", excerpt(p2.snippet()));
          dto.put("page", page);
        });
      }
      list.add(dto);
    }
    out.put("posts", list);
    return ResponseEntity.ok(out);
  }

  /** Публичный список каналов с фильтрами по стране, языку и виду. */
  public ResponseEntity<Object> publicList(String country, String lang, String kind) {
    // Blank or non-string filters become null, which means no filter. Country is uppercased and
    // kind lowercased, while lang is compared ignoring case below.
    String c = upper(str(country));
    String l = str(lang);
    String k = lower(str(kind));
    List<Map<String, Object>> list = new ArrayList<>();
    // All public channels are loaded in creation order and filtered in memory: "EN-us" matches a
    // stored "en-US", but a channel with no lang never matches a lang filter.
    for (ChannelRoom ch : channels.findByPublicPreviewTrueOrderByCreatedAtAsc()) {
      if (c != null && !c.equals(ch.getCountry())) continue;
      if (l != null && (ch.getLang() == null || !ch.getLang().equalsIgnoreCase(l))) continue;
      if (k != null && !k.equals(ch.getKind())) continue;
      LiveKitRoom room = liveKit.findRoomById(ch.getRoomId()).orElse(null);
      // Channels whose room is missing or deleted are left out of the list.
      if (room == null || room.isDeleted()) continue;
      list.add(publicHeader(ch, room));
    }
    return ResponseEntity.ok(Map.of("channels", list));
  }

  // --- подписка (вход в группу) -------------------------------------------------------

  /**
   * Подписка на канал = вступление в его группу. body: {source, ref, landing_path} — аналитика;
   * повторная подписка идемпотентна.
   */
  public ResponseEntity<Object> join(
      String handle, Map<String, Object> body, UserPrincipal me, String clientIp) {
    // Missing channel, missing room and deleted room all give the same 404.
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    LiveKitRoom room = ch == null ? null : liveKit.findRoomById(ch.getRoomId()).orElse(null);
    if (room == null || room.isDeleted()) return notFound();
    // An existing member skips every check below (preview, ban, rate limits) and nothing is
    // recorded again; the reply carries alreadySubscribed true, which makes repeat calls
    // idempotent.
    boolean wasMember = liveKit.isGroupMember(me.getId(), room.getId());
    if (!wasMember) {
      // A non-public channel answers non-members with 404 rather than 403, so it looks missing.
      if (!ch.isPublicPreview()) return notFound();
      // исключённый автором повторно не вступает
      if (bans.existsById(new ChannelBan.Key(room.getId(), me.getId())))
        return err(HttpStatus.FORBIDDEN,
            "The channel author removed you", ERR_BANNED);
      // The per-user limiter, built as (20, 3600), is asked first, and the per-IP limiter, built
      // as (120, 3600), only when that passes and an IP is known. Without an IP only the user
      // limit applies.
      if (joinsByUser.isRateLimited(me.getId().toString())
          || (clientIp != null && joinsByIp.isRateLimited(clientIp)))
        return err(HttpStatus.TOO_MANY_REQUESTS,
            "Too many subscriptions, try later", ERR_RATE_LIMITED);
      // Membership is added before the analytics rows. The room is then reloaded so the DTO and
      // announcement see the updated group, keeping the old object if the reload finds nothing.
      liveKit.addGroupMembers(room.getId(), List.of(me.getId()), null);
      room = liveKit.findRoomById(room.getId()).orElse(room);
      String source = lower(str(body != null ? body.get("source") : null));
      if (source == null || !SOURCES.contains(source)) source = "direct";
      String ref = str(body != null ? body.get("ref") : null);
      if (ref != null && !REF_PATTERN.matcher(ref).matches()) ref = null;
      String landing = landingPath(str(body != null ? body.get("landing_path") : null));
      // источник подписки пишется один раз
      ChannelSubscriptionSource.Key key =
          new ChannelSubscriptionSource.Key(room.getId(), me.getId());
      // Only the first source is stored. After leaving and rejoining, a user's original source,
      // ref and landing path stay in place.
      if (!sources.existsById(key)) {
        ChannelSubscriptionSource row = new ChannelSubscriptionSource();
        row.setRoomId(room.getId());
        row.setUserId(me.getId());
        row.setSource(source);
        row.setRef(ref);
        row.setLandingPath(landing);
        row.setCreatedAt(new Date());
        sources.save(row);
      }
      // Page access for the room is granted to the new subscriber as part of joining.
      pageAccess.grant(room.getId(), me.getId());
      events.subscribed(ch, me.getId(), source, ref, landing);
      // Store subscriptions are counted by ref only when the optional install-link bean is
      // present.
      if ("store".equals(source) && installLinks != null) installLinks.subscribed(ref);
    }
    Map<String, Object> out = channelDto(ch, room);
    // wasMember is passed through so the announcement can tell a first join from a repeat.
    out.put("group", liveKitController.announceGroupJoin(room, me.getId(), wasMember));
    out.put("alreadySubscribed", wasMember);
    return ResponseEntity.ok(out);
  }

  /**
   * Путь лендинга подписки без query и фрагмента; не путь или длиннее 512 символов — null.
   */
  static String landingPath(String raw) {
    if (raw == null) return null;
    int cut = raw.length();
    int q = raw.indexOf('?');
    int h = raw.indexOf('#');
    if (q >= 0) cut = Math.min(cut, q);
    if (h >= 0) cut = Math.min(cut, h);
    String path = raw.substring(0, cut);
    return path.startsWith("/") && path.length() <= 512 ? path : null;
  }

  /** Запоминает исключение подписчика из канала. */
  public void banRemoved(UUID roomId, UUID userId, UUID byUserId) {
    // Only records the ban; it does not remove the user from the group, and join consults it only
    // for non-members.
    ChannelBan.Key key = new ChannelBan.Key(roomId, userId);
    if (bans.existsById(key)) return;// идемпотентно: повтор исключения не обновляет дату
    ChannelBan b = new ChannelBan();
    b.setRoomId(roomId);
    b.setUserId(userId);
    b.setBannedBy(byUserId);
    b.setBannedAt(new Date());
    bans.save(b);
  }

  // --- черновики и публикация -----------------------------------------------------------

  /** Новый черновик; повтор с тем же dedupe_key в канале возвращает существующий. */
  public ResponseEntity<Object> addDraft(String handle, Map<String, Object> body, UserPrincipal me) {
    // Checks run in order: channel, manage right, text, action, dedupe key, page, SEO. Only after
    // all pass is the dedupe key looked up, so an invalid body with a known key still gets 400.
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    if (!canManage(ch, me)) return forbidden();
    String text = str(body.get("text"));
    if (text == null || text.length() > MAX_TEXT)
      return bad("text is required (up to " + MAX_TEXT + " chars)");
    // A missing or unparseable action is 422 rather than 400, with its own code.
    Optional<Map<String, Object>> action = ChannelAction.parse(body.get("action"));
    if (action.isEmpty())
      return err(HttpStatus.UNPROCESSABLE_ENTITY,
          "A channel post needs exactly one action: doc, deadline, service, cmd or demo",
          "ERR_CHANNEL_POST_NO_ACTION");
    String dedupe = str(body.get("dedupe_key"));
    if (dedupe == null || dedupe.length() > 128)
      return bad("dedupe_key is required (up to 128 chars)");
    // страница только проверяется и хранится в черновике; создаётся при публикации
    String pageJson = null;
    if (body.get("page") != null) {
      // publicAccess is stripped before validation. The stored JSON is the stripped map, not the
      // request object, so fields the request type ignores are kept too.
      Map<String, Object> closed = closedPage(body.get("page"));
      CreatePageRequest page = closed == null ? null : pageRequest(closed);
      if (page == null)
        return bad("page: {title, icon?, coverPicture?: {url}, content (page editor HTML), "
            + "plainText?}");
      pageJson = ChannelAction.toJson(closed);
    }
    // SEO задаёт только служебный автор
    ChannelSeo seo = ChannelSeo.DEFAULT;
    // For anyone but a service author a supplied seo field is ignored and the default is stored.
    if (isServiceAuthor(me) && body.get("seo") != null) {
      try {
        seo = ChannelSeo.parse(body.get("seo"));
      } catch (ChannelSeo.Invalid e) {
        return err(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage(), ERR_SEO);
      }
    }
    Optional<ChannelDraft> existing =
        drafts.findByRoomIdAndDedupeKey(ch.getRoomId(), dedupe);
    // A repeat with the same key returns the stored draft unchanged with 200 and duplicate true,
    // instead of 201; its new text and action are not applied.
    if (existing.isPresent()) {
      Map<String, Object> out = draftDto(existing.get());
      out.put("duplicate", true);
      return ResponseEntity.ok(out);
    }
    ChannelDraft d = new ChannelDraft();
    d.setId(UUID.randomUUID());
    d.setRoomId(ch.getRoomId());
    d.setText(text);
    // Slides are added and the presentation applied before storing, so the stored action already
    // carries both; draftDto applies the presentation again on every read.
    Map<String, Object> normalizedAction = ChannelDocSlides.enrich(action.get(), slides);
    normalizedAction = present(normalizedAction);
    d.setActionJson(ChannelAction.toJson(normalizedAction));
    d.setPageJson(pageJson);
    d.setSeoJson(seo.toJson());
    // A sources list is wrapped as {"list": ...} for storage, and draftDto unwraps it; any other
    // value stores null.
    d.setSourcesJson(body.get("sources") instanceof List<?> l
        ? ChannelAction.toJson(Map.of("list", l)) : null);
    // An unparseable valid_until silently becomes null, which means the draft never expires.
    d.setValidUntil(parseDate(body.get("valid_until")));
    d.setDedupeKey(dedupe);
    d.setStatus("PENDING");
    d.setCreatedBy(me.getId());
    d.setCreatedAt(new Date());
    drafts.save(d);
    return ResponseEntity.status(HttpStatus.CREATED).body(draftDto(d));
  }

  /** Ожидающие и не просроченные черновики. */
  public ResponseEntity<Object> listDrafts(String handle, UserPrincipal me) {
    // Only channel managers may list drafts for the channel.
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    if (!canManage(ch, me)) return forbidden();
    Date now = new Date();
    List<Map<String, Object>> list = new ArrayList<>();
    for (ChannelDraft d : drafts.findByRoomIdAndStatusOrderByCreatedAtAsc(
        ch.getRoomId(), "PENDING")) {
      // Expiry is applied at read time; an expired draft stays PENDING in storage, and one whose
      // validUntil equals now is still listed because before is strict.
      if (d.getValidUntil() != null && d.getValidUntil().before(now)) continue;// просрочен
      list.add(draftDto(d));
    }
    return ResponseEntity.ok(Map.of("drafts", list));
  }

  /** Отклоняет ожидающий черновик; уже решённый — 409. */
  public ResponseEntity<Object> rejectDraft(String handle, UUID draftId, UserPrincipal me) {
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    if (!canManage(ch, me)) return forbidden();
    // A draft from another channel is treated as not found.
    ChannelDraft d = drafts.findById(draftId)
        .filter(x -> ch.getRoomId().equals(x.getRoomId())).orElse(null);
    if (d == null) return err(HttpStatus.NOT_FOUND,
        "Draft not found", ERR_DRAFT_NOT_FOUND);
    // The store's conditional transition decides; when the draft is no longer pending it returns
    // false and the caller gets 409.
    if (!store.rejectPending(d.getId(), me.getId()))
      return err(HttpStatus.CONFLICT, "Draft already decided", ERR_DRAFT_DECIDED);
    // Only the local copy is updated here so the response shows the decision taken by
    // rejectPending.
    d.setStatus("REJECTED");
    d.setDecidedBy(me.getId());
    d.setDecidedAt(new Date());
    return ResponseEntity.ok(draftDto(d));
  }

  /**
   * Правка текста и страницы ожидающего черновика автором канала. page: null убирает страницу,
   * отсутствие поля оставляет её как есть.
   */
  public ResponseEntity<Object> editDraft(
      String handle, UUID draftId, Map<String, Object> body, UserPrincipal me) {
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    // Only the group author may edit; unlike canManage, a service author who created the channel
    // is refused here.
    if (!guard.isAuthor(me.getId(), ch.getRoomId())) return forbidden();
    ChannelDraft d = drafts.findById(draftId)
        .filter(x -> ch.getRoomId().equals(x.getRoomId())).orElse(null);
    if (d == null) return err(HttpStatus.NOT_FOUND,
        "Draft not found", ERR_DRAFT_NOT_FOUND);
    // Early 409 for a decided draft; editPending below repeats the check so a decision made in
    // between also ends in 409.
    if (!"PENDING".equals(d.getStatus()))
      return err(HttpStatus.CONFLICT, "Draft already decided", ERR_DRAFT_DECIDED);
    String text = d.getText();
    // An absent text keeps the stored one, while a present but blank or non-string text becomes
    // null and is rejected.
    if (body.containsKey("text")) {
      text = str(body.get("text"));
      if (text == null || text.length() > MAX_TEXT)
        return bad("text: 1–" + MAX_TEXT + " chars");
    }
    String pageJson = d.getPageJson();
    if (body.containsKey("page")) {
      // containsKey tells an absent page (keep) from an explicit null (remove); a non-null value
      // must pass the same checks as in addDraft.
      if (body.get("page") == null) {
        pageJson = null;
      } else {
        Map<String, Object> closed = closedPage(body.get("page"));
        if (closed == null || pageRequest(closed) == null)
          return bad("page: {title, icon?, coverPicture?: {url}, content (page editor HTML), "
              + "plainText?}");
        pageJson = ChannelAction.toJson(closed);
      }
    }
    // SEO сохраняется только для служебного автора, иначе сбрасывается на значение по умолчанию
    String seoJson = isServiceAuthor(me) ? d.getSeoJson() : ChannelSeo.DEFAULT.toJson();
    if (!store.editPending(d.getId(), text, pageJson, seoJson))
      return err(HttpStatus.CONFLICT, "Draft already decided", ERR_DRAFT_DECIDED);
    // The local copy mirrors what editPending wrote, for the response only.
    d.setText(text);
    d.setPageJson(pageJson);
    d.setSeoJson(seoJson);
    return ResponseEntity.ok(draftDto(d));
  }

  /** Публикует черновик сообщением в группу канала. */
  public ResponseEntity<Object> publish(String handle, UUID draftId, UserPrincipal me) {
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    if (!canManage(ch, me)) return forbidden();
    // Service authors publish in mode auto-calendar with no approver; anyone else publishes as
    // human and is recorded as the approver.
    boolean service = isServiceAuthor(me);
    String mode = service ? "auto-calendar" : "human";
    return publishOne(ch, draftId, me, mode, service ? null : me.getId());
  }

  /** Пакетная публикация черновиков автором канала; результат по каждому id в порядке запроса. */
  public ResponseEntity<Object> publishBatch(
      String handle, Map<String, Object> body, UserPrincipal me) {
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    // Batch publishing is limited to group authors, unlike single publish, which also admits the
    // creating service author.
    if (!guard.isAuthor(me.getId(), ch.getRoomId())) return forbidden();
    // ids must be a JSON list of 1 to MAX_BATCH entries; the bound is checked before duplicates
    // are dropped.
    if (!(body.get("ids") instanceof List<?> raw) || raw.isEmpty() || raw.size() > MAX_BATCH)
      return bad("ids: 1–" + MAX_BATCH + " draft ids");
    Set<UUID> ids = new LinkedHashSet<>();// без дублей, порядок запроса
    for (Object o : raw) {
      UUID id = uuid(o);
      // One non-UUID entry rejects the whole batch before anything is published.
      if (id == null) return bad("ids: draft ids must be UUIDs");
      ids.add(id);
    }
    List<Map<String, Object>> results = new ArrayList<>();
    // Each id is published on its own, so a failure does not stop later ids and earlier successes
    // are not undone.
    for (UUID id : ids) {
      ResponseEntity<Object> r = publishOne(ch, id, me, "human-batch", me.getId());
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("id", id.toString());
      // Success needs a 2xx status and a map body. A failure carries the ApiErrorResponse code, or
      // "ERR_" plus the status, e.g. "ERR_404", for any other body.
      if (r.getStatusCode().is2xxSuccessful() && r.getBody() instanceof Map<?, ?> ok) {
        item.put("ok", true);
        item.put("post_id", ok.get("post_id"));
      } else {
        item.put("ok", false);
        item.put(
            "code",
            r.getBody() instanceof ApiErrorResponse e
                ? e.getCode()
                : "ERR_" + r.getStatusCode().value());
      }
      results.add(item);
    }
    return ResponseEntity.ok(Map.of("results", results));
  }

  /**
   * Validation that needs no cleanup (draft, expiry, room, workspace for pages, daily limit) runs
   * before the claim. After claim every exit from the try either publishes or reaches the finally
   * block that releases the claim. The draft's status is not read here; the claim decides whether
   * it is still publishable.
   */
  private ResponseEntity<Object> publishOne(
      ChannelRoom ch, UUID draftId, UserPrincipal publisher, String mode, UUID approvedBy) {
    ChannelDraft d = drafts.findById(draftId)
        .filter(x -> ch.getRoomId().equals(x.getRoomId())).orElse(null);
    if (d == null) return err(HttpStatus.NOT_FOUND,
        "Draft not found", ERR_DRAFT_NOT_FOUND);
    // An expired draft gets 410 ERR_CHANNEL_DRAFT_EXPIRED; the check is strict, so a draft
    // expiring exactly now still publishes.
    if (d.getValidUntil() != null && d.getValidUntil().before(new Date()))
      return err(HttpStatus.GONE, "Draft expired", ERR_DRAFT_EXPIRED);
    LiveKitRoom room = liveKit.findRoomById(ch.getRoomId()).orElse(null);
    if (room == null || room.isDeleted()) return notFound();
    // страницу негде создать без пространства
    if (d.getPageJson() != null && room.getWorkspaceId() == null)
      return err(HttpStatus.CONFLICT,
          "Channel has no workspace for pages", ERR_NO_WORKSPACE);
    if (guard.overDailyLimit(ch.getRoomId())) return ChannelPostingGuard.dailyLimit();
    // захват черновика: параллельная публикация получает 409
    if (!store.claim(d.getId()))
      return err(HttpStatus.CONFLICT, "Draft already decided", ERR_DRAFT_DECIDED);
    // после захвата работаем с актуальной версией черновика
    ChannelDraft fresh = drafts.findById(d.getId()).orElse(d);
    d = fresh;
    // The message and page are created as the channel's voice, which may differ from the caller.
    UserPrincipal author = channelVoice(ch, publisher);
    UUID pageId = null;
    boolean published = false;// при неудаче созданная страница удаляется, захват снимается
    try {
      Map<String, Object> send = new LinkedHashMap<>();
      send.put("message", d.getText());
      send.put("channelAction", ChannelAction.fromJson(d.getActionJson()));
      // The client message id is derived from the draft id, so every attempt for one draft sends
      // the same id.
      send.put("clientMessageId", "channel-draft-" + d.getId());
      if (d.getPageJson() != null) {
        // страница создаётся в пространстве канала, без родителя и публичного доступа
        CreatePageRequest req = pageRequest(ChannelAction.fromJson(d.getPageJson()));
        if (req == null)
          return err(HttpStatus.UNPROCESSABLE_ENTITY,
              "Draft page is invalid", ERR_PAGE);
        // getWorkspaceId is non-null here because drafts with a page were refused above for rooms
        // without a workspace.
        req.setWorkspaceId(room.getWorkspaceId().toString());
        req.setParentId(null);
        req.setParentType(null);
        req.setPublicAccess(null);
        ResponseEntity<Object> created = pageController.createPage(req, author, null);
        // The new page id is read from the "id" of a 2xx map body. Anything else counts as
        // failure: an ApiErrorResponse body is passed on unchanged, any other body becomes a
        // generic 422.
        pageId = created.getStatusCode().is2xxSuccessful() && created.getBody() instanceof Map<?, ?> m
            ? uuid(m.get("id")) : null;
        if (pageId == null) {
          return created.getBody() instanceof ApiErrorResponse ? created
              : err(HttpStatus.UNPROCESSABLE_ENTITY,
                  "Page could not be created", ERR_PAGE);
        }
        send.put("pageId", pageId.toString());
      }
      // The context carries draft id, mode, approver, SEO and page id, and is visible to the send
      // path only while sendMessage runs inside withContext.
      ChannelPostingGuard.PublishContext ctx = new ChannelPostingGuard.PublishContext(
          d.getId(), mode, approvedBy, ChannelSeo.fromJson(d.getSeoJson()), pageId);
      ResponseEntity<Object> sent = ChannelPostingGuard.withContext(ctx,
          () -> liveKitController.sendMessage(room.getId(), send, author));
      // A failed send is returned to the caller as is; the finally block then deletes the new page
      // and releases the claim.
      if (!sent.getStatusCode().is2xxSuccessful() || !(sent.getBody() instanceof Map<?, ?> dto))
        return sent;
      // If the returned id is not a UUID, messageId stays null and post_id in the response is
      // null.
      UUID messageId = uuid(dto.get("id"));
      d.setStatus("PUBLISHED");
      d.setDecidedBy(publisher.getId());
      d.setDecidedAt(new Date());
      d.setMessageId(messageId);
      drafts.save(d);
      // published is set only after the draft is saved, so a failing save still triggers cleanup
      // of the page and the claim.
      published = true;
      // Runs after published is set, so an exception here leaves the page and the claim in place.
      if (pageId != null) pageAccess.recordPublished(room.getId(), pageId, author.getId());
      Map<String, Object> out = draftDto(d);
      out.put("post_id", messageId != null ? messageId.toString() : null);
      out.put("publish_mode", mode);
      out.put("approved_by", approvedBy != null ? approvedBy.toString() : null);
      out.put("message", dto);
      return ResponseEntity.ok(out);
    } finally {
      // Cleanup covers every exit that did not publish, including early returns and exceptions
      // inside the try. A failed page delete is only logged, and unclaim still runs.
      if (!published) {
        if (pageId != null) {
          try {
            pageController.deletePage(pageId, author, null);
          } catch (Exception e) {
            LoggerFactory.getLogger(ChannelService.class)
                .warn("Страница несостоявшейся записи не удалена. pageId={}", pageId);
          }
        }
        store.unclaim(d.getId());
      }
    }
  }

  /**
   * Голос канала: его создатель, если он не публикующий, ещё автор группы и активен; иначе
   * публикующий.
   */
  private UserPrincipal channelVoice(ChannelRoom ch, UserPrincipal publisher) {
    // Falls back to the publisher when the channel has no creator or the creator is the publisher.
    // Example: a service author publishing on a channel whose creator is still group author and
    // active posts as that creator.
    if (ch.getCreatedBy() == null || ch.getCreatedBy().equals(publisher.getId())) return publisher;
    if (!guard.isAuthor(ch.getCreatedBy(), ch.getRoomId())) return publisher;
    User creator = users.findById(ch.getCreatedBy()).orElse(null);
    // A creator who is gone, deleted or has access disabled cannot speak for the channel, so the
    // publisher is used.
    if (creator == null || creator.isDeletedOrAccessDisabled()) return publisher;
    return UserPrincipal.create(creator);
  }

  // --- модерация: жалобы пользователей ---------------------------------------------------

  /**
   * Жалоба на пост; одна на пару (пост, пользователь). В закрытом канале — только участникам.
   * body: {reason?}
   */
  public ResponseEntity<Object> report(
      String handle, UUID postId, Map<String, Object> body, UserPrincipal me) {
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    // Posts are looked up by message id and must belong to this channel's room; a post from
    // another channel gives 404.
    ChannelPost post = posts.findById(postId)
        .filter(p -> ch.getRoomId().equals(p.getRoomId())).orElse(null);
    if (post == null) return err(HttpStatus.NOT_FOUND,
        "Post not found", ERR_POST_NOT_FOUND);
    // In a public channel any signed-in user may report; in a private one only group members.
    if (!ch.isPublicPreview() && !liveKit.isGroupMember(me.getId(), ch.getRoomId()))
      return forbidden();
    // The limiter is asked before the duplicate check, so repeat reports of the same post also use
    // up the user's allowance.
    if (reportsByUser.isRateLimited(me.getId().toString()))
      return err(HttpStatus.TOO_MANY_REQUESTS,
          "Too many reports, try later", ERR_RATE_LIMITED);
    // A repeat report returns success without a new row or a second event.
    if (!reports.existsByMessageIdAndReporterId(postId, me.getId())) {
      ChannelPostReport r = new ChannelPostReport();
      r.setId(UUID.randomUUID());
      r.setRoomId(ch.getRoomId());
      r.setMessageId(postId);
      r.setReporterId(me.getId());
      String reason = str(body != null ? body.get("reason") : null);
      // A reason longer than 500 UTF-16 units is truncated rather than rejected.
      r.setReason(reason != null && reason.length() > 500 ? reason.substring(0, 500) : reason);
      r.setCreatedAt(new Date());
      reports.save(r);
      events.postReported(ch, postId, me.getId());
    }
    return ResponseEntity.ok(Map.of("success", true));
  }

  // --- телеметрия: активность пользователя на постах ------------------------------------

  /** Событие активности участника канала на посту. body: {type, via?} */
  public ResponseEntity<Object> activity(
      String handle, UUID postId, Map<String, Object> body, UserPrincipal me) {
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    ChannelPost post = posts.findById(postId)
        .filter(p -> ch.getRoomId().equals(p.getRoomId())).orElse(null);
    if (post == null) return err(HttpStatus.NOT_FOUND,
        "Post not found", ERR_POST_NOT_FOUND);
    // Membership is required even in public channels, so only subscribers produce activity events.
    if (!liveKit.isGroupMember(me.getId(), ch.getRoomId())) return forbidden();
    String type = lower(str(body != null ? body.get("type") : null));
    if (type == null || !ACTIVITY.contains(type))
      return bad("type: opened, action_clicked or action_done");
    String actionType = null;
    // For action_clicked and action_done the post's action type is read from the message; it stays
    // null when the message is missing or has no action.
    if (!"opened".equals(type)) {
      // для действий передаём тип действия поста
      LiveKitChatMessage msg = liveKit.findChatMessage(postId).orElse(null);
      Map<String, Object> action = msg != null ? ChannelAction.fromJson(msg.getChannelAction()) : null;
      actionType = action != null ? String.valueOf(action.get("type")) : null;
    }
    // via учитывается только со значением push
    String via = lower(str(body != null ? body.get("via") : null));
    // The event name is built from the type, e.g. "post.action_clicked".
    events.postActivity("post." + type, ch, postId, me.getId(), actionType,
        "push".equals(via) ? via : null);
    return ResponseEntity.ok(Map.of("success", true));
  }

  // --- SEO опубликованного поста ---------------------------------------------------------

  /**
   * Служебный автор меняет SEO опубликованного поста (кроме reserved). Без valid_until в запросе
   * сохраняется прежний срок.
   */
  public ResponseEntity<Object> updatePostSeo(
      String handle, UUID postId, Map<String, Object> body, UserPrincipal me) {
    ChannelRoom ch = channels.findByHandle(lower(handle)).orElse(null);
    if (ch == null) return notFound();
    // Both rules apply: the caller must be a service author and must also manage the channel, as
    // its creator or as the group author.
    if (!isServiceAuthor(me) || !canManage(ch, me)) return forbidden();
    ChannelPost post = posts.findById(postId)
        .filter(p -> ch.getRoomId().equals(p.getRoomId()))
        .filter(p -> !"reserved".equals(p.getPublishMode()))
        .orElse(null);
    if (post == null) return err(HttpStatus.NOT_FOUND,
        "Post not found", ERR_POST_NOT_FOUND);
    // The body is copied before adding the stored valid_until as an ISO instant when the request
    // omits it. This keeps the old expiry, while an explicit valid_until key, even null, is passed
    // to ChannelSeo.parse as sent.
    Map<String, Object> in = new LinkedHashMap<>(body);
    if (!in.containsKey("valid_until") && post.getSeoValidUntil() != null)
      in.put("valid_until", post.getSeoValidUntil().toInstant().toString());
    ChannelSeo seo;
    try {
      seo = ChannelSeo.parse(in);
    } catch (ChannelSeo.Invalid e) {
      return err(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage(), ERR_SEO);
    }
    // Mode, canonical URL and expiry are replaced together from the parsed value, then saved and
    // announced.
    post.setSeoMode(seo.mode());
    post.setSeoCanonicalUrl(seo.canonicalUrl());
    post.setSeoValidUntil(seo.validUntil());
    posts.save(post);
    events.postSeoChanged(ch, post);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("post_id", post.getMessageId().toString());
    out.put("seo", seo.toMap());
    return ResponseEntity.ok(out);
  }

  // --- страницы постов -------------------------------------------------------------------

  /** Является ли страница страницей поста канала. */
  public boolean isChannelPostPage(UUID pageId) {
    return pageId != null && posts.findFirstByPageId(pageId).isPresent();
  }

  /** Открытие страницы поста участником канала пишется как событие post.opened. */
  public void pageOpened(UUID pageId, UUID viewerId) {
    // Returns without a lookup when the arguments are null or events are off. A viewer who is not
    // a group member produces no event.
    if (pageId == null || viewerId == null || !events.enabled()) return;
    posts.findFirstByPageId(pageId)
        .ifPresent(post -> channels.findById(post.getRoomId())
            .filter(ch -> liveKit.isGroupMember(viewerId, ch.getRoomId()))
            .ifPresent(ch -> events.postActivity(
                "post.opened", ch, post.getMessageId(), viewerId, null)));
  }

  // --- проецирование --------------------------------------------------------------------

  private static final TypeReference<LinkedHashMap<String, Object>> MAP =
      new TypeReference<>() {};

  /** Длина краткого текста поста в ленте. */
  static final int EXCERPT = 140;

  /** Страница из запроса без поля publicAccess; null, если это не объект. */
  static Map<String, Object> closedPage(Object raw) {
    // Non-map input gives null. The map is converted through the channel action mapper and the
    // publicAccess key removed, so a draft page cannot request public access.
    if (!(raw instanceof Map)) return null;
    Map<String, Object> page = ChannelAction.MAPPER.convertValue(raw, MAP);
    page.remove("publicAccess");
    return page;
  }

  /** Проверяет страницу черновика и собирает запрос создания; null — страница невалидна. */
  static CreatePageRequest pageRequest(Object raw) {
    // Accepts a title that is non-blank and at most 255 characters, content up to 50,000, an icon
    // up to 255, and a cover whose url is missing or at most 255. Conversion errors from Jackson's
    // convertValue, which are IllegalArgumentException, also yield null.
    if (!(raw instanceof Map)) return null;
    try {
      CreatePageRequest req = ChannelAction.MAPPER.convertValue(raw, CreatePageRequest.class);
      if (req.getTitle() == null || req.getTitle().isBlank() || req.getTitle().length() > 255)
        return null;
      if (req.getContent() != null && req.getContent().length() > 50_000) return null;
      if (req.getIcon() != null && req.getIcon().length() > 255) return null;
      if (req.getCoverPicture() == null
          || req.getCoverPicture().getUrl() == null
          || req.getCoverPicture().getUrl().length() <= 255) return req;
      return null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Краткий текст поста: пробелы схлопнуты, до {@code EXCERPT} символов по границе слова,
   * с многоточием.
   */
  static String excerpt(String text) {
    // Whitespace runs collapse to one space. Text of up to 140 characters is returned whole
    // without an ellipsis.
    if (text == null) return null;
    String t = text.replaceAll("\\s+", " ").trim();
    if (t.length() <= EXCERPT) return t;
    // lastIndexOf searches backward from index 139. With the last space there at 100 the result
    // keeps 100 characters plus "…". With it at 30, below half of EXCERPT, or with no space at
    // all, it cuts at 139.
    int cut = t.lastIndexOf(' ', EXCERPT - 1);
    if (cut < EXCERPT / 2) cut = EXCERPT - 1;// слишком длинное слово — режем посреди
    return t.substring(0, cut).trim() + "…";
  }

  /** Публичные поля канала с числом подписчиков. */
  private Map<String, Object> publicHeader(ChannelRoom ch, LiveKitRoom room) {
    // subscriberCount is the group's member count.
    Map<String, Object> dto = channelDto(ch, room);
    dto.remove("roomId");// id комнаты наружу не отдаём
    dto.put("subscriberCount", liveKit.countGroupMembers(ch.getRoomId()));
    return dto;
  }

  /** Поля канала и его группы. */
  private Map<String, Object> channelDto(ChannelRoom ch, LiveKitRoom room) {
    // Shared by create, join and the public views; publicHeader removes roomId for public output.
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("handle", ch.getHandle());
    dto.put("roomId", ch.getRoomId().toString());
    dto.put("name", room.getName());
    dto.put("icon", room.getIcon());
    // превью аватара, если есть, иначе оригинал
    dto.put("avatarUrl", room.getAvatarPreviewUrl() != null
        ? room.getAvatarPreviewUrl() : room.getAvatarUrl());
    dto.put("avatarThumbUrl", room.getAvatarThumbUrl());
    dto.put("avatarVersion", room.getAvatarVersion());
    dto.put("description", room.getDescription());
    ChannelBranding.put(dto, ch);
    dto.put("country", ch.getCountry());
    dto.put("lang", ch.getLang());
    dto.put("topic", ch.getTopic());
    dto.put("kind", ch.getKind());
    dto.put("broadcast", ch.isBroadcast());
    dto.put("public_preview", ch.isPublicPreview());
    // The public path is derived from the handle alone.
    dto.put("path", "/c/" + ch.getHandle());
    return dto;
  }

  /**
   * The action is passed through the presentation again on read. The page is returned as stored,
   * and sources fall back to an empty list when none were stored.
   */
  private Map<String, Object> draftDto(ChannelDraft d) {
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("id", d.getId().toString());
    dto.put("text", d.getText());
    dto.put("action", present(ChannelAction.fromJson(d.getActionJson())));
    dto.put("page", ChannelAction.fromJson(d.getPageJson()));
    dto.put("seo", ChannelSeo.fromJson(d.getSeoJson()).toMap());
    Map<String, Object> src = ChannelAction.fromJson(d.getSourcesJson());
    dto.put("sources", src != null ? src.get("list") : List.of());
    dto.put("valid_until", d.getValidUntil());
    dto.put("dedupe_key", d.getDedupeKey());
    dto.put("status", d.getStatus());
    dto.put("created_at", d.getCreatedAt());
    dto.put("post_id", d.getMessageId() != null ? d.getMessageId().toString() : null);
    return dto;
  }

  /** Оформление действия поста, если сервис оформления подключён. */
  private Map<String, Object> present(Map<String, Object> action) {
    return actionPresentation == null ? action : actionPresentation.enrich(action);
  }

  // --- ошибки ---------------------------------------------------------------------------

  private static ResponseEntity<Object> err(HttpStatus s, String message, String code) {
    return ChannelPostingGuard.error(s, message, code);
  }

  private static ResponseEntity<Object> bad(String message) {
    return err(HttpStatus.BAD_REQUEST, message, ERR_BAD_REQUEST);
  }

  private static ResponseEntity<Object> notFound() {
    return err(HttpStatus.NOT_FOUND, "Channel not found", ERR_NOT_FOUND);
  }

  private static ResponseEntity<Object> forbidden() {
    return err(HttpStatus.FORBIDDEN, "Only the channel author can do this", ERR_FORBIDDEN);
  }

  // --- примитивы ------------------------------------------------------------------------

  private static String str(Object v) {
    // Non-strings such as numbers or booleans become null, as do blank strings, so {"name": 5} is
    // treated as a missing name.
    if (v instanceof String s) {
      String t = s.trim();
      return t.isEmpty() ? null : t;
    }
    return null;
  }

  private static String lower(String s) {
    // Locale.ROOT keeps case mapping independent of the server locale, avoiding for example the
    // Turkish dotless i.
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  private static String upper(String s) {
    return s == null ? null : s.toUpperCase(Locale.ROOT);
  }

  /**
   * Accepts any object by its string form, trimmed; anything that is not a UUID gives null instead
   * of throwing.
   */
  private static UUID uuid(Object v) {
    if (v == null) return null;
    try {
      return UUID.fromString(String.valueOf(v).trim());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** valid_until: ISO-момент или YYYY-MM-DD (тогда конец UTC-дня); иначе null. */
  static Date parseDate(Object v) {
    // An ISO instant is tried first. A plain date then gives 00:00 UTC of the next day, so the
    // draft stays valid through the whole named day. Any other text gives null, which callers
    // treat as no expiry.
    String s = str(v);
    if (s == null) return null;
    try {
      return Date.from(Instant.parse(s));
    } catch (DateTimeParseException e) {
    }
    try {
      return Date.from(LocalDate.parse(s).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant());
    } catch (DateTimeParseException e) {
      return null;
    }
  }

}
