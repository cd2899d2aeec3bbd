/*
 * Serves the per-workspace AI REST endpoints: the credit balance with its packages, purchase
 * history and auto top-up, per-person credit limits, the model showcase, feature toggles and
 * readiness. Every handler first calls denyUnlessMember or denyUnlessPayer, and if that returns a
 * response it is sent as is, so nothing after the gate runs for a refused caller. Handlers then
 * call the injected credit, limit, purchase and toggle services and copy their results into
 * insertion-ordered maps, which keeps JSON keys in a fixed order. Request bodies are untyped maps
 * read through text and number, which turn blank or unparsable values into null.
 */
package com.eldanix.ai.credits;

import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiFeatureToggles;
import com.eldanix.ai.registry.AiModels;
import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.ai.registry.AiReadiness;
import com.eldanix.ai.registry.WorkspaceReadiness;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiPurchaseOrder;
import com.eldanix.aigate.AiPurchaseOrderRepository;
import com.eldanix.aigate.AiPurchases;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.util.UserAvatarUrl;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Кредиты и модели ИИ внутри пространства: полоса кредитов, пакеты,
 * автопополнение, история покупок, участники с лимитами, модели и функции.
 *
 * <p>В десктопной сборке не поднимается.</p>
 *
 * <p><b>Доступ — в два ряда.</b> Часть запросов открыта любому участнику,
 * кроме гостя ({@code mG}). Всё, что связано с оплатой и настройками
 * пространства, — только платящим ролям: владельцу, суперадмину и админу.</p>
 */
@RestController
@Profile("!desktop")
@RequestMapping("/v1/workspaces/{workspaceId}/ai")
public class AiWorkspaceController {

  /**
   * Error code placed in the 403 body when the caller's effective role is mG; a caller with no
   * role gets a 403 with no body at all.
   */
  static final String GUEST_FORBIDDEN = "AI_GUEST_FORBIDDEN";
  /**
   * Error code for a caller who passes the member check but whose role is none of mO, mSO or mA.
   */
  static final String PAYER_FORBIDDEN = "AI_PAYER_ONLY";

  private final AccessManager access;
  private final AiCredits credits;
  private final AiCycleUsage cycleUsage;
  private final AiUserLimits limits;
  private final AiPackages packages;
  private final AiPurchases purchases;
  private final AiPurchaseOrderRepository orders;
  private final AiAutoTopup autoTopup;
  private final AiNotifications notifications;
  private final AiFeatureToggles toggles;
  private final AiReadiness readiness;
  private final AiModels models;
  private final AiWorkspaceModels workspaceModels;
  private final AiNodeSettings settings;
  private final AiEstimate estimate;
  private final WorkspaceRepository workspaces;
  private final RoleRepository roles;
  private final UserRepository users;

  public AiWorkspaceController(AccessManager access, AiCredits credits,
      AiCycleUsage cycleUsage, AiUserLimits limits, AiPackages packages,
      AiPurchases purchases, AiPurchaseOrderRepository orders, AiAutoTopup autoTopup,
      AiNotifications notifications, AiFeatureToggles toggles, AiReadiness readiness,
      AiModels models, AiWorkspaceModels workspaceModels, AiNodeSettings settings,
      AiEstimate estimate, WorkspaceRepository workspaces, RoleRepository roles,
      UserRepository users) {
    this.access = access;
    this.credits = credits;
    this.cycleUsage = cycleUsage;
    this.limits = limits;
    this.packages = packages;
    this.purchases = purchases;
    this.orders = orders;
    this.autoTopup = autoTopup;
    this.notifications = notifications;
    this.toggles = toggles;
    this.readiness = readiness;
    this.models = models;
    this.workspaceModels = workspaceModels;
    this.settings = settings;
    this.estimate = estimate;
    this.workspaces = workspaces;
    this.roles = roles;
    this.users = users;
  }

  @GetMapping("/credits")
  @Operation(summary = "Полоса кредитов пространства, пакеты, автопополнение и история покупок")
  public ResponseEntity<?> credits(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    // Payer-only: the payload holds balance, packages and purchase history.
    ResponseEntity<?> denied = denyUnlessPayer(currentUser, workspaceId);
    if (denied != null) return denied;

    // ensureCycle runs before view so the view is read only after the cycle call for this
    // workspace has returned; myUsage keeps the same order.
    credits.ensureCycle(workspaceId);
    CreditsView view = credits.view(workspaceId);

    // Copying into a LinkedHashMap keeps the credit fields first and lets usage, packages,
    // autotopup and purchases follow in that order.
    Map<String, Object> answer = new LinkedHashMap<>(creditsView(view));
    answer.put("usage", usageView(cycleUsage.report(workspaceId)));
    // When view.canBuy() is false the key is still present, holding an empty list.
    answer.put("packages", view.canBuy() ? packages.list() : List.of());
    answer.put("autotopup", autoTopupView(workspaceId, currentUser));
    // Orders come newest first and each one is flattened by orderView.
    answer.put("purchases", orders.findByProjectIdOrderByCreatedAtDesc(workspaceId).stream()
        .map(AiWorkspaceController::orderView)
        .toList());
    return ResponseEntity.ok(answer);
  }

  @PostMapping("/credits/buy")
  @Operation(summary = "Купить пакет кредитов картой или по счёту")
  public ResponseEntity<?> buy(@PathVariable UUID workspaceId,
      @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessPayer(currentUser, workspaceId);
    if (denied != null) return denied;

    // A missing or blank method becomes CARD; any other value is upper-cased with Locale.ROOT, so
    // "invoice" becomes "INVOICE" whatever the server locale is.
    String method = text(body.get("method"));
    // The two specific catches must stay ahead of the RuntimeException catch, which takes every
    // other runtime failure and answers 502.
    try {
      return ResponseEntity.ok(purchases.buyPackage(workspaceId, currentUser.getId(),
          text(body.get("packageId")), method == null ? "CARD" : method.toUpperCase(Locale.ROOT),
          invoiceDetails(body.get("invoiceDetails"))));
    } catch (IllegalArgumentException wrong) {
      // IllegalArgumentException becomes 400 with the exception message as the error.
      return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
    } catch (IllegalStateException unavailable) {
      // IllegalStateException becomes 503 with its message.
      return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
          .body(Map.of("error", unavailable.getMessage()));
    } catch (RuntimeException failure) {
      // Any other runtime failure becomes 502, with the exception message appended to a fixed
      // prefix.
      return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
          .body(Map.of("error", "платёжка не ответила: " + failure.getMessage()));
    }
  }

  @PutMapping("/credits/autotopup")
  @Operation(summary = "Включить или выключить автопополнение",
      description = "Распоряжается только держатель сохранённого способа оплаты: платят его картой.")
  public ResponseEntity<?> autotopup(@PathVariable UUID workspaceId,
      @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessPayer(currentUser, workspaceId);
    if (denied != null) return denied;

    // A missing key gives String.valueOf(null) = "null", which parses as false, so an absent flag
    // disables; only a case-insensitive "true" or Boolean true enables.
    boolean enabled = Boolean.parseBoolean(String.valueOf(body.get("enabled")));
    try {
      if (enabled) {
        // number drops fractions, so capPackages 2.7 becomes 2; a missing or unparsable cap is
        // passed on as 0.
        Long cap = number(body.get("capPackages"));
        autoTopup.enable(workspaceId, currentUser.getId(),
            text(body.get("packageId")), cap == null ? 0 : cap.intValue());
      } else {
        // The caller's id is passed to disable as well, so the service can check who is turning it
        // off.
        autoTopup.disable(workspaceId, currentUser.getId());
      }
    } catch (IllegalArgumentException wrong) {
      return ResponseEntity.badRequest().body(Map.of("error", wrong.getMessage()));
    } catch (IllegalStateException impossible) {
      // IllegalStateException here means 409, not the 503 used in buy.
      return ResponseEntity.status(HttpStatus.CONFLICT)
          .body(Map.of("error", impossible.getMessage()));
    }
    // The state is read again after the change, so the response shows what the service stored.
    return ResponseEntity.ok(autoTopupView(workspaceId, currentUser));
  }

  @PostMapping("/credits/ask")
  @Operation(summary = "Попросить плательщиков пополнить кредиты")
  public ResponseEntity<?> askToTopUp(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    // Any non-guest member may ask; the request gets 202 with an empty body.
    ResponseEntity<?> denied = denyUnlessMember(currentUser, workspaceId);
    if (denied != null) return denied;
    notifications.askToTopUp(workspaceId, currentUser.getId());
    return ResponseEntity.accepted().build();
  }

  /**
   * Список участников с лимитами и фактом расхода по каждому.
   */
  @GetMapping("/people")
  @Operation(summary = "Лимиты и расход людей пространства")
  public ResponseEntity<?> people(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    // Payer-only: the payload holds every member's limit and spend.
    ResponseEntity<?> denied = denyUnlessPayer(currentUser, workspaceId);
    if (denied != null) return denied;

    Map<String, Object> answer = new LinkedHashMap<>();
    // The common limit is read separately from the rows, which repeat it for members without a
    // usage row.
    answer.put("defaultLimitCredits", limits.defaultLimitCredits(workspaceId));
    answer.put("people", peopleRows(workspaceId));
    return ResponseEntity.ok(answer);
  }

  /**
   * Твой лимит и твой расход в текущем цикле.
   * Доступно любому участнику, кроме гостя.
   */
  @GetMapping("/people/me")
  @Operation(summary = "Свой лимит и свой расход")
  public ResponseEntity<?> myUsage(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessMember(currentUser, workspaceId);
    if (denied != null) return denied;
    // Read before the cycle lookup; it is returned unchanged when no credit view exists.
    PersonUsage own = limits.mine(workspaceId, currentUser.getId());
    if (credits == null) {
      return ResponseEntity.ok(own);
    }
    credits.ensureCycle(workspaceId);
    CreditsView view = credits.view(workspaceId);
    // With a view present, the caller's usage is narrowed to the current cycle bounds via inCycle.
    return ResponseEntity.ok(view == null ? own : own.inCycle(view.cycleStart(), view.cycleEnd()));
  }

  @PutMapping("/people/default")
  @Operation(summary = "Лимит по умолчанию для участников пространства")
  public ResponseEntity<?> setDefaultLimit(@PathVariable UUID workspaceId,
      @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessPayer(currentUser, workspaceId);
    if (denied != null) return denied;
    // Unparsable text is refused with 400, as for a person's limit below.
    Object rawLimit = body.get("limitCredits");
    // number trims strings, so " 15 " is accepted as 15.
    Long limit = number(rawLimit);
    // number null while text is non-null means a non-blank value failed to parse, e.g. "abc" gives
    // 400; a missing or blank value reaches setDefault as null.
    if (limit == null && text(rawLimit) != null) {
      return ResponseEntity.badRequest().body(Map.of("error", "лимит не число: " + rawLimit));
    }
    limits.setDefault(workspaceId, limit, currentUser.getId());
    Map<String, Object> answer = new LinkedHashMap<>();
    // The default is read back after the write rather than echoing the request value.
    answer.put("defaultLimitCredits", limits.defaultLimitCredits(workspaceId));
    return ResponseEntity.ok(answer);
  }

  @PutMapping("/people/{userId}")
  @Operation(summary = "Личный лимит человека. Пусто — как у всех, ноль — ИИ закрыт")
  public ResponseEntity<?> setPersonLimit(@PathVariable UUID workspaceId,
      @PathVariable UUID userId, @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessPayer(currentUser, workspaceId);
    if (denied != null) return denied;

    // Unparsable text is refused with 400. A missing or blank value reaches setLimit as null,
    // which the summary above defines as falling back to the common limit.
    Object rawLimit = body.get("limitCredits");
    Long limit = number(rawLimit);
    if (limit == null && text(rawLimit) != null) {
      return ResponseEntity.badRequest().body(Map.of("error", "лимит не число: " + rawLimit));
    }
    // userId comes from the path and is not checked against workspace membership here; the
    // caller's id is passed along with it.
    limits.setLimit(workspaceId, userId, limit, currentUser.getId());
    // Returns the target person's usage, not the caller's.
    return ResponseEntity.ok(limits.mine(workspaceId, userId));
  }

  /**
   * Просит поднять твой лимит.
   */
  @PostMapping("/people/ask-more")
  @Operation(summary = "Попросить поднять свой лимит")
  public ResponseEntity<?> askForMore(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessMember(currentUser, workspaceId);
    if (denied != null) return denied;
    // Same shape as askToTopUp: member-only, 202 with no body, the notification service does the
    // work.
    notifications.askForMore(workspaceId, currentUser.getId());
    return ResponseEntity.accepted().build();
  }

  /**
   * Что показать на витрине пространства: группы моделей, очередь авто-выбора
   * и настройку выбора модели участниками.
   */
  @GetMapping("/models")
  @Operation(summary = "Витрина моделей пространства, сгруппированная по уровню")
  public ResponseEntity<?> models(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessMember(currentUser, workspaceId);
    if (denied != null) return denied;

    // готовность пространства без привязки к конкретному пользователю
    WorkspaceReadiness node = readiness.forWorkspace(workspaceId, null);
    Map<String, Object> answer = new LinkedHashMap<>();
    // auto is always true in this response.
    answer.put("auto", true);
    answer.put("groups", workspaceModels.groups());
    answer.put("autoQueue", workspaceModels.autoQueue());
    // memberModelChoice comes from the workspace-level readiness computed with a null user id.
    answer.put("memberModelChoice", node.modelChoice());
    return ResponseEntity.ok(answer);
  }

  @GetMapping("/features")
  @Operation(summary = "Функции ИИ, доступные пространству")
  public ResponseEntity<?> features(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessMember(currentUser, workspaceId);
    if (denied != null) return denied;

    List<Map<String, Object>> features = new ArrayList<>();
    // One item per nodeMap entry; a null node flag is reported as false through
    // Boolean.TRUE.equals.
    toggles.nodeMap().forEach((feature, onNode) -> {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("feature", feature.name());
      // The workspace flag is queried separately for each feature.
      item.put("enabled", toggles.workspaceEnabled(workspaceId, feature));
      item.put("onNode", Boolean.TRUE.equals(onNode));
      features.add(item);
    });
    return ResponseEntity.ok(Map.of("features", features));
  }

  @PutMapping("/features/{feature}")
  @Operation(summary = "Включить или выключить одну функцию ИИ в пространстве")
  public ResponseEntity<?> setFeature(@PathVariable UUID workspaceId,
      @PathVariable String feature, @RequestBody Map<String, Object> body,
      @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessPayer(currentUser, workspaceId);
    if (denied != null) return denied;

    // Unknown feature names are refused with 400 before anything is written.
    AiFeature known = AiFeature.of(feature).orElse(null);
    if (known == null) {
      return ResponseEntity.badRequest().body(Map.of("error", "неизвестная функция: " + feature));
    }
    // Same parsing as autotopup: a missing enabled or any value other than "true" switches the
    // feature off.
    toggles.setWorkspace(workspaceId, known,
        Boolean.parseBoolean(String.valueOf(body.get("enabled"))), currentUser.getId());

    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("feature", known.name());
    // The stored state is read back for the response.
    answer.put("enabled", toggles.workspaceEnabled(workspaceId, known));
    return ResponseEntity.ok(answer);
  }

  /**
   * Что из ИИ готово к работе в этом пространстве для текущего пользователя.
   */
  @GetMapping("/readiness")
  @Operation(summary = "Что из ИИ готово к работе в этом пространстве")
  public ResponseEntity<?> readiness(@PathVariable UUID workspaceId,
      @CurrentUser UserPrincipal currentUser) {
    ResponseEntity<?> denied = denyUnlessMember(currentUser, workspaceId);
    if (denied != null) return denied;
    // Unlike models, the caller's id is passed, so the result is specific to this user.
    return ResponseEntity.ok(readiness.forWorkspace(workspaceId, currentUser.getId()));
  }

  /**
   * Flattens CreditsView into ordered keys; credits copies this map and appends to it.
   */
  private Map<String, Object> creditsView(CreditsView view) {
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("grantCredits", view.grantCredits());
    answer.put("grantLeftCredits", view.grantLeftCredits());
    answer.put("purchasedCredits", view.purchasedCredits());
    answer.put("spentCycleCredits", view.spentCycleCredits());
    answer.put("cycleStart", view.cycleStart());
    answer.put("cycleEnd", view.cycleEnd());
    answer.put("mode", view.mode());
    answer.put("canBuy", view.canBuy());
    return answer;
  }

  /**
   * Разбор расхода цикла по функциям и по моделям; у моделей рядом с именем
   * идёт подпись.
   */
  private Map<String, Object> usageView(UsageReport report) {
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("basis", report.basis());
    answer.put("byFeature", slices(report.byFeature(), "feature"));
    answer.put("byModel", slices(report.byModel(), "model"));
    return answer;
  }

  /**
   * Slice order is kept; only byModel items gain a label, looked up from the slice name.
   */
  private List<Map<String, Object>> slices(List<UsageSlice> slices, String nameKey) {
    return slices.stream().map(slice -> {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put(nameKey, slice.name());
      if ("model".equals(nameKey)) {
        item.put("label", models == null ? slice.name() : models.labelOf(slice.name()));
      }
      item.put("calls", slice.calls());
      item.put("credits", slice.credits());
      return item;
    }).toList();
  }

  /**
   * Состояние автопополнения с точки зрения текущего пользователя.
   */
  private Map<String, Object> autoTopupView(UUID workspaceId, UserPrincipal currentUser) {
    // A null principal gives a null user id to state.
    AiAutoTopup.View state = autoTopup.state(workspaceId,
        currentUser == null ? null : currentUser.getId());
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("available", state.available());
    answer.put("enabled", state.enabled());
    answer.put("byMe", state.byMe());
    answer.put("byUserName", state.byUserName());
    answer.put("packageId", state.packageId());
    answer.put("cap", state.cap());
    answer.put("doneThisCycle", state.doneThisCycle());
    return answer;
  }

  private List<Map<String, Object>> peopleRows(UUID workspaceId) {
    // Usage rows are keyed by user id; if two rows share an id, the later one wins.
    Map<UUID, PersonUsage> spent = new HashMap<>();
    limits.usage(workspaceId).forEach(usageRow -> spent.put(usageRow.userId(), usageRow));
    Long common = limits.defaultLimitCredits(workspaceId);

    // Rows follow memberIds order, and all users are loaded in one findAllById call rather than
    // one lookup per member.
    List<UUID> members = memberIds(workspaceId);
    Map<UUID, User> people = new HashMap<>();
    users.findAllById(members).forEach(person -> people.put(person.getId(), person));

    List<Map<String, Object>> rows = new ArrayList<>();
    for (UUID userId : members) {
      // A member whose user record is not found still gets a row, with null name and avatar.
      User user = people.get(userId);
      PersonUsage usage = spent.get(userId);
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("userId", userId);
      row.put("name", user == null ? null : user.getName());
      row.put("avatarUrl", user == null ? null : UserAvatarUrl.of(user));
      // Without a usage row a member shows the common limit, a null override and 0 spent.
      row.put("limitCredits", usage == null ? common : usage.limitCredits());
      row.put("overrideCredits", usage == null ? null : usage.overrideCredits());
      row.put("spentCredits", usage == null ? 0L : usage.spentCredits());
      rows.add(row);
    }
    return rows;
  }

  /**
   * Все, кто входит в пространство, — включая владельца. Удалённые роли,
   * роли без пользователя и гости не учитываются.
   */
  private List<UUID> memberIds(UUID workspaceId) {
    // distinct keeps the first occurrence, so a user holding several roles appears once, in
    // role-list order.
    return roles.findByWorkspaceItemId(workspaceId).stream()
        .filter(role -> !role.isDeleted())
        .filter(role -> role.getUserId() != null)
        .filter(role -> role.getRoleType() != RoleType.mG)
        .map(Role::getUserId)
        .distinct()
        .toList();
  }

  /**
   * The credits field is filled from getTokens.
   */
  private static Map<String, Object> orderView(AiPurchaseOrder order) {
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("id", order.getId());
    item.put("at", order.getCreatedAt());
    item.put("credits", order.getTokens());
    item.put("priceMinor", order.getPriceMinor());
    item.put("currency", order.getCurrency());
    item.put("method", order.getMethod());
    item.put("status", order.getStatus());
    return item;
  }

  /**
   * Only a map body yields details; anything else, including a missing key, gives null. Each field
   * goes through text, so blank values become null.
   */
  private static InvoiceDetails invoiceDetails(Object raw) {
    if (raw instanceof Map<?, ?> source) {
      return new InvoiceDetails(text(source.get("name")), text(source.get("inn")),
          text(source.get("kpp")), text(source.get("address")), text(source.get("email")));
    }
    return null;
  }

  // ── доступ ──────────────────────────────────────────────────────────────

  /** Отказ, если доступа в пространство нет или человек в нём гость. */
  private ResponseEntity<?> denyUnlessMember(UserPrincipal user, UUID workspaceId) {
    // A null role, meaning no principal, no workspace or no effective role, gives a bare 403 with
    // no body.
    RoleType role = roleOf(user, workspaceId);
    if (role == null) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
    }
    if (role == RoleType.mG) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN)
          .body(Map.of("error", GUEST_FORBIDDEN));
    }
    return null;
  }

  /** Может ли человек распоряжаться оплатой проекта — владелец, СО или админ. */
  private ResponseEntity<?> denyUnlessPayer(UserPrincipal user, UUID workspaceId) {
    // isPayer calls roleOf again, so a payer request looks up the workspace and resolves the role
    // twice.
    ResponseEntity<?> denied = denyUnlessMember(user, workspaceId);
    if (denied != null) return denied;
    return isPayer(user, workspaceId) ? null
        : ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("error", PAYER_FORBIDDEN));
  }

  private boolean isPayer(UserPrincipal user, UUID workspaceId) {
    RoleType role = roleOf(user, workspaceId);
    // Only these three role types count as payers; any other non-guest role gets PAYER_FORBIDDEN.
    return role == RoleType.mO || role == RoleType.mSO || role == RoleType.mA;
  }

  private RoleType roleOf(UserPrincipal user, UUID workspaceId) {
    // The workspace must exist before AccessManager is asked for the caller's effective role.
    if (user == null || workspaces.findById(workspaceId).isEmpty()) {
      return null;
    }
    return access.getEffectiveRoleType(user.getId(), workspaceId);
  }

  private static String text(Object raw) {
    // Blank gives null, anything else is trimmed; non-strings go through toString, so 5 becomes
    // "5" and "  CARD " becomes "CARD".
    return raw == null || raw.toString().isBlank() ? null : raw.toString().trim();
  }

  /**
   * Numbers use longValue, so 12.9 becomes 12; strings are trimmed and parsed, so "12.5", "abc" or
   * a Boolean give null.
   */
  private static Long number(Object raw) {
    if (raw == null) {
      return null;
    }
    if (raw instanceof Number value) {
      return value.longValue();
    }
    try {
      return Long.parseLong(raw.toString().trim());
    } catch (NumberFormatException notANumber) {
      return null;
    }
  }
}
