/*
 * Builds a time-window report on gateway calls out of the query results in AiEconomyRepository,
 * shaped as ordered string-keyed maps. Each public query first turns the optional day count into a
 * cutoff Date through since() and then calls the repository with it. Breakdown rows pass through
 * group(), which adds charged divided by the configured credit size. Log rows pass through
 * readable() and call(), which look up workspace names, user names and model labels in batches and
 * add the fallback flag. callsCsv feeds the same log maps to csv(), where the column list sets the
 * cell order.
 */
package com.eldanix.ai.registry;

import com.eldanix.model.User;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.repository.UserRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Экономика AI-вызовов за выбранное окно (по умолчанию 30 дней): итоги, разрезы по рабочим
 * пространствам, моделям и фичам, постраничный лог вызовов и его экспорт в CSV.
 *
 * <p>Дата снимка в конце названия ответившей модели фолбэком не считается.
 */
@Service
public class AiEconomy {

    /** Колонки сводных таблиц (разрезов) и шапки их CSV. */
    public static final List<String> GROUP_COLUMNS = List.of(
            "key", "label", "calls", "refused", "promptTokens", "completionTokens",
            "cost", "charged", "credits");

    /** Колонки лога вызовов. */
    public static final List<String> CALL_COLUMNS = List.of(
            "at", "workspaceId", "workspaceName", "userId", "userName", "feature",
            "requestedModel", "requestedLabel", "answeredModel", "answeredLabel", "fallback",
            "promptTokens", "completionTokens", "cost", "charged", "status");

    /** Колонки лога, вычисляемые поверх сырой строки. */
    public static final List<String> DERIVED_CALL_COLUMNS =
            List.of("workspaceName", "userName", "requestedLabel", "answeredLabel", "fallback");

    /** Разделитель CSV. */
    private static final char CSV_SEPARATOR = ';';
    /** BOM UTF-8 в начале CSV. */
    private static final String CSV_BOM = "\uFEFF";
    /**
     * Key and label for a group whose workspace id or feature is null, or whose requested and
     * answered models are both null.
     */
    private static final String NOTHING = "—";
    /**
     * Defaults used by since(), pageNumber() and size(): a missing or non-positive day count gives
     * a 30-day window, a bad size gives 50, and any size above 200 is cut to 200.
     */
    private static final int DEFAULT_DAYS = 30;
    private static final int DEFAULT_PAGE_SIZE = 50;
    private static final int MAX_PAGE_SIZE = 200;
    /** Потолок строк экспорта. */
    private static final int EXPORT_LIMIT = 10_000;

    private final AiEconomyRepository economy;
    private final HierarchyRepository hierarchy;
    /**
     * Source of the credit size read by credit() at the start of each breakdown call.
     */
    private final AiNodeSettings settings;
    // Опциональные зависимости.
    private UserRepository users;
    /**
     * Set only through the optional setter; while null, the label function returns the raw model
     * id unchanged.
     */
    private AiModels models;

    public AiEconomy(AiEconomyRepository economy, HierarchyRepository hierarchy,
                     AiNodeSettings settings) {
        this.economy = economy;
        this.hierarchy = hierarchy;
        this.settings = settings;
    }

    /**
     * Not required, so the service still starts when no UserRepository bean exists and the field
     * stays null.
     */
    @Autowired(required = false)
    void setUsers(UserRepository users) {
        this.users = users;
    }

    @Autowired(required = false)
    void setModels(AiModels models) {
        this.models = models;
    }

    /** Итоги за окно: списано, себестоимость, маржа, дельта фолбэков, оверран,
     *  число вызовов и отказов. */
    public Map<String, Object> summary(Integer days) {
        // The same cutoff goes to the totals query and to both ledger queries, so all values in
        // the summary cover the same window.
        Date since = since(days);
        AiEconomyRepository.Totals totals = economy.totalsSince(since);
        // A null projection counts as an empty window, so calls, refused, charged and cost become
        // 0.
        long charged = totals == null ? 0L : totals.getCharged();
        long cost = totals == null ? 0L : totals.getCost();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("charged", charged);
        result.put("cost", cost);
        // Margin is charged minus cost: charged 1 500 000 and cost 1 200 000 give 300 000, and it
        // goes negative when cost is higher.
        result.put("margin", charged - cost);
        result.put("fallbackDelta", economy.fallbackDeltaSince(since));
        result.put("overrun", economy.overrunSince(since));
        result.put("calls", totals == null ? 0L : totals.getCalls());
        result.put("refused", totals == null ? 0L : totals.getRefused());
        return result;
    }

    /** Разрез по рабочим пространствам, подписанным их именами. */
    public List<Map<String, Object>> byWorkspace(Integer days) {
        List<AiEconomyRepository.WorkspaceRow> rows = economy.byWorkspaceSince(since(days));
        // All workspace names for the breakdown come from one hierarchy query instead of one query
        // per row.
        Map<UUID, String> names = names(rows.stream().map(AiEconomyRepository.WorkspaceRow::getWorkspaceId).toList());
        long credit = credit();
        List<Map<String, Object>> result = new ArrayList<>();
        for (AiEconomyRepository.WorkspaceRow row : rows) {
            // A null workspace id gets NOTHING as both key and label. An id with no hierarchy row
            // keeps its id string as the label.
            String key = row.getWorkspaceId() == null ? NOTHING : row.getWorkspaceId().toString();
            result.add(group(key, row.getWorkspaceId() == null
                    ? key : names.getOrDefault(row.getWorkspaceId(), key), row, credit));
        }
        return result;
    }

    /** Разрез по моделям; при фолбэке ключ — «запрошена → ответила». */
    public List<Map<String, Object>> byModel(Integer days) {
        long credit = credit();
        List<Map<String, Object>> result = new ArrayList<>();
        for (AiEconomyRepository.ModelRow row : economy.byModelSince(since(days))) {
            // Rows arrive already grouped by the requested and answered pair. modelKey only builds
            // the displayed key and label from that pair.
            String key = modelKey(row.getRequestedModel(), row.getAnsweredModel());
            result.add(group(key, key, row, credit));
        }
        return result;
    }

    /** Разрез по фичам. */
    public List<Map<String, Object>> byFeature(Integer days) {
        long credit = credit();
        List<Map<String, Object>> result = new ArrayList<>();
        for (AiEconomyRepository.FeatureRow row : economy.byFeatureSince(since(days))) {
            // The query groups by the raw stored feature value. Only the key shown here is
            // upper-cased, and a null feature becomes NOTHING.
            String key = row.getFeature() == null
                    ? NOTHING : row.getFeature().toUpperCase(Locale.ROOT);
            result.add(group(key, key, row, credit));
        }
        return result;
    }

    /** Лог вызовов страницей: по желанию только отказы и/или только фолбэки,
     *  новые сверху. {@code page} с 0, {@code size} ≤ 200. */
    public Map<String, Object> calls(Integer days, Boolean onlyErrors, Boolean onlyFallbacks,
                                     Integer page, Integer size) {
        // The page number and size are normalized first: page −3 becomes 0, and size null becomes
        // 50.
        Page<AiEconomyRepository.CallRow> found =
                page(days, onlyErrors, onlyFallbacks, pageNumber(page), size(size));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("rows", readable(found.getContent()));
        // Total comes from the count query, so it counts every row that passes the filters, not
        // just the rows on this page.
        result.put("total", found.getTotalElements());
        return result;
    }

    /** Тот же лог в CSV, не больше {@link #EXPORT_LIMIT} строк. */
    public String callsCsv(Integer days, Boolean onlyErrors, Boolean onlyFallbacks) {
        // Always the first page, newest first, so when more than 10 000 calls match, only the
        // newest 10 000 are exported.
        Page<AiEconomyRepository.CallRow> found =
                page(days, onlyErrors, onlyFallbacks, 0, EXPORT_LIMIT);
        return csv(CALL_COLUMNS, readable(found.getContent()));
    }

    /** CSV: BOM, шапка и строки в порядке {@code columns}; значения в кавычках,
     *  кавычка внутри значения удваивается. */
    public static String csv(List<String> columns, List<Map<String, Object>> rows) {
        // Every cell is quoted, headers included, and cells are joined with a semicolon. A row
        // with no value for a column gets an empty quoted cell.
        String separator = String.valueOf(CSV_SEPARATOR);
        // A UTF-8 byte order mark goes first, before the header line.
        StringBuilder out = new StringBuilder(CSV_BOM);
        out.append(columns.stream().map(AiEconomy::cell).collect(Collectors.joining(separator)))
                .append('\n');
        for (Map<String, Object> row : rows) {
            out.append(columns.stream()
                            .map(column -> cell(row.get(column)))
                            .collect(Collectors.joining(separator)))
                    .append('\n');
        }
        return out.toString();
    }

    /** Фолбэк: запрошена одна модель, ответила другая. Дата снимка в конце названия
     *  и регистр не учитываются. */
    public static boolean isFallback(String requested, String answered) {
        // A null on either side is never a fallback. Otherwise both ids lose a trailing snapshot
        // suffix and are compared ignoring case, so "M1" against "m1" plus such a suffix is not a
        // fallback.
        return requested != null && answered != null
                && !withoutSnapshotDate(requested).equalsIgnoreCase(withoutSnapshotDate(answered));
    }

    /** Название модели без даты снимка ({@code -yyyy-mm-dd}) на хвосте. */
    private static String withoutSnapshotDate(String modelId) {
        // Trims first, then removes only a "-dddd-dd-dd" suffix that sits at the very end of the
        // id.
        return modelId.trim().replaceFirst("-\\d{4}-\\d{2}-\\d{2}$", "");
    }

    /** Сырые строки лога, подписанные именами рабочих пространств и людей и ярлыками моделей.
     *  Без источника ярлыков остаётся сырой id модели. */
    private List<Map<String, Object>> readable(List<AiEconomyRepository.CallRow> rows) {
        // One hierarchy query names every workspace on the page.
        Map<UUID, String> spaces = names(
                rows.stream().map(AiEconomyRepository.CallRow::getWorkspaceId).toList());
        Map<UUID, String> people = new HashMap<>();
        Set<UUID> userIds = rows.stream().map(AiEconomyRepository.CallRow::getUserId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // The user lookup is skipped when the repository is absent or the page has no user ids.
        // Ids that are not found stay out of the map, so their userName is null.
        if (users != null && !userIds.isEmpty()) {
            for (User user : users.findAllById(userIds)) {
                people.put(user.getId(), user.getName());
            }
        }
        // A cache that lives only for this call, so each distinct model id goes to models.labelOf
        // at most once per page while it returns a non-null label.
        Map<String, String> labels = new HashMap<>();
        Function<String, String> label = modelId -> {
            if (modelId == null || models == null) {
                return modelId;
            }
            return labels.computeIfAbsent(modelId, models::labelOf);
        };
        return rows.stream().map(row -> call(row, spaces, people, label)).toList();
    }

    /** Страница лога за окно, новые сверху. */
    private Page<AiEconomyRepository.CallRow> page(Integer days, Boolean onlyErrors,
                                                   Boolean onlyFallbacks, int page, int size) {
        // The Boolean filters become 1 or 0 because the query tests ":onlyErrors = 0 or …", and a
        // null flag counts as false.
        return economy.callsSince(since(days),
                Boolean.TRUE.equals(onlyErrors) ? 1 : 0,
                Boolean.TRUE.equals(onlyFallbacks) ? 1 : 0,
                PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "createdAt")));
    }

    private long credit() {
        // Clamped to at least 1, so the division in group() never divides by zero or a negative
        // number. A configured 0 makes credits equal to charged.
        return Math.max(1L, settings.get().getCreditMicroUsd());
    }

    /** Строка разреза = тоталы + списанное в кредитах. */
    static Map<String, Object> group(String key, String label,
                                     AiEconomyRepository.Totals row, long credit) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("key", key);
        result.put("label", label);
        result.put("calls", row.getCalls());
        result.put("refused", row.getRefused());
        result.put("promptTokens", row.getPromptTokens());
        result.put("completionTokens", row.getCompletionTokens());
        result.put("cost", row.getCost());
        result.put("charged", row.getCharged());
        // Integer division rounds down: charged 2 500 000 with credit 1 000 000 gives 2 credits.
        result.put("credits", row.getCharged() / credit);
        return result;
    }

    /** Строка лога без имён и ярлыков. */
    static Map<String, Object> call(AiEconomyRepository.CallRow row) {
        // No workspace or user names, and both labels are the raw model ids. The fallback flag is
        // still computed.
        return call(row, Map.of(), Map.of(), modelId -> modelId);
    }

    /** Строка лога, подписанная именем рабочего пространства, человеком и ярлыками моделей,
     *  с признаком фолбэка. */
    static Map<String, Object> call(AiEconomyRepository.CallRow row, Map<UUID, String> spaces,
                                    Map<UUID, String> people, Function<String, String> label) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("at", row.getAt());
        result.put("workspaceId", row.getWorkspaceId());
        // Null when the row has no workspace or when the name map has no entry for its id.
        result.put("workspaceName", row.getWorkspaceId() == null
                ? null : spaces.get(row.getWorkspaceId()));
        result.put("userId", row.getUserId());
        result.put("userName", row.getUserId() == null ? null : people.get(row.getUserId()));
        result.put("feature", row.getFeature());
        result.put("requestedModel", row.getRequestedModel());
        result.put("requestedLabel", label.apply(row.getRequestedModel()));
        result.put("answeredModel", row.getAnsweredModel());
        result.put("answeredLabel", label.apply(row.getAnsweredModel()));
        // Computed in Java with isFallback, which ignores case and snapshot suffixes on both ids.
        result.put("fallback", isFallback(row.getRequestedModel(), row.getAnsweredModel()));
        result.put("promptTokens", row.getPromptTokens());
        result.put("completionTokens", row.getCompletionTokens());
        result.put("cost", row.getCost());
        result.put("charged", row.getCharged());
        result.put("status", row.getStatus());
        return result;
    }

    /** Имена элементов иерархии по их id одним запросом. */
    private Map<UUID, String> names(List<UUID> ids) {
        // Nulls are dropped and duplicate ids removed. With nothing left, an empty map comes back
        // and no query runs.
        Set<UUID> wanted = ids.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (wanted.isEmpty()) {
            return Map.of();
        }
        Map<UUID, String> names = new HashMap<>();
        // Ids that have no hierarchy row are absent from the returned map.
        for (HierarchyRepository.ItemRow row : hierarchy.findRowsByIds(wanted)) {
            names.put(row.getId(), row.getName());
        }
        return names;
    }

    /** «запрошена → ответила» при фолбэке; иначе одно название. */
    private static String modelKey(String requested, String answered) {
        // Requested m1 and answered m2 give "m1 → m2". Answered null gives "m1". Both null give
        // NOTHING.
        if (isFallback(requested, answered)) {
            return requested + " → " + answered;
        }
        String single = answered != null ? answered : requested;
        return single == null ? NOTHING : single;
    }

    private static Date since(Integer days) {
        int window = days != null && days > 0 ? days : DEFAULT_DAYS;
        // The 24L makes the product a long, so a large window cannot overflow int: 7 days puts the
        // cutoff 604 800 000 ms before now.
        return new Date(System.currentTimeMillis() - window * 24L * 60 * 60 * 1000);
    }

    private static int pageNumber(Integer page) {
        return page != null && page >= 0 ? page : 0;
    }

    private static int size(Integer size) {
        // A positive size is capped at 200, so 500 becomes 200. Null, 0 or a negative size gives
        // 50.
        return size != null && size > 0 ? Math.min(size, MAX_PAGE_SIZE) : DEFAULT_PAGE_SIZE;
    }

    /** Ячейка CSV в кавычках: без значения — пустая, даты — ISO. */
    private static String cell(Object raw) {
        if (raw == null) {
            return "\"\"";
        }
        // A Date becomes an ISO-8601 UTC instant through Instant.toString. Any other value goes
        // through String.valueOf.
        String value = raw instanceof Date date
                ? date.toInstant().toString() : String.valueOf(raw);
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
