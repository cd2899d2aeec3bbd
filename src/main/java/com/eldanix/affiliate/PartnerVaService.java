/*
 * Manages VA mode: a workspace enrolled in partner_va gets Pro for a window that depends on how
 * many external send batches it made, and grants() exposes that as a SendEntitlements.ProGrant.
 * Enrollment goes through insert(), reached either from enroll(), which checks that the user
 * created the workspace, or from enrollOnSignup(), which skips that check; repeat enrollment adds
 * no row. proUntil() recomputes eligibility from send_link on every call, so no Pro state is
 * stored: it depends only on enrollment and the counts for the current and previous month, with
 * month bounds from SendPlan.
 */
package com.eldanix.affiliate;

import com.eldanix.sendlink.plan.SendEntitlements;
import com.eldanix.sendlink.plan.SendPlan;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/** Режим VA: ≥N внешних рассылок в месяц → Pro на следующий месяц; пропуск — без Pro.
 *  Доступ выдаётся через {@link SendEntitlements.ProGrant}. */
public class PartnerVaService implements SendEntitlements.ProGrant {

    /** Метка фичи в событиях и статусе. */
    public static final String FLAG = "partner-va";
    /** Источник enroll: при регистрации vs через кабинет партнёра. */
    public static final String SIGNUP = "signup";
    public static final String CABINET = "cabinet";

    private final JdbcTemplate jdbc;
    private final AffiliateService.Events events;
    private final Clock clock;
    private final int minSends;

    /** Метка VA: va или va-*. */
    public static boolean vaFrom(String from) {
        // Trimmed and lowercased, so " Va-team " matches while "vault" does not.
        if (from == null) return false;
        String f = from.trim().toLowerCase(Locale.ROOT);
        return f.equals("va") || f.startsWith("va-");
    }

    public PartnerVaService(JdbcTemplate jdbc, AffiliateService.Events events, Clock clock, int minSends) {
        this.jdbc = jdbc;
        this.events = events;
        this.clock = clock;
        // Clamped to at least 1, so a zero or negative setting cannot grant Pro to a workspace
        // with no external sends.
        this.minSends = Math.max(1, minSends);
    }

    public int minSends() { return minSends; }

    /** Зачислить воркспейс в режим VA. {@code workspaceId} задан — проверяется владение юзера;
     * null — берётся первый собственный воркспейс. Повторное зачисление = no-op.
     * Чужой воркспейс не зачисляется. */
    public Optional<String> enroll(UUID userId, String workspaceId, String source) {
        if (userId == null) return Optional.empty();
        String uid = userId.toString();
        // Without an explicit workspace the user's first created workspace by id is picked; a user
        // who created none gets an empty result.
        String ws = workspaceId == null
                ? firstOwned(uid).orElse(null)
                : workspaceId.trim();
        // Blocks enrolling a workspace the user did not create; the auto-picked one passes by
        // construction.
        if (ws == null || !ownedBy(ws, uid)) return Optional.empty();
        return insert(ws, uid, source);
    }

    /** Зачисление при регистрации: воркспейс новый, владение не проверяется. */
    public Optional<String> enrollOnSignup(UUID userId, String workspaceId) {
        // Relies on the caller that the workspace belongs to this user; ownership is not queried.
        if (userId == null || workspaceId == null) return Optional.empty();
        return insert(workspaceId.trim(), userId.toString(), SIGNUP);
    }

    private Optional<String> insert(String ws, String uid, String source) {
        // Returns early for a repeat enrollment; the DuplicateKeyException handler below covers a
        // concurrent insert between this check and the insert.
        if (enrolled(ws)) return Optional.of(ws);
        try {
            // Any source other than CABINET, null included, is written as SIGNUP, so this insert
            // stores only these two values.
            jdbc.update("INSERT INTO partner_va (workspace_id, user_id, source, enrolled_at) VALUES (?, ?, ?, ?)",
                    ws, uid, CABINET.equals(source) ? CABINET : SIGNUP,
                    Timestamp.from(clock.instant()));
        } catch (DuplicateKeyException raced) {
            // параллельное зачисление уже записало строку
            return Optional.of(ws);
        }
        // The event is sent only after a fresh insert, not for repeats or lost races.
        if (events != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("flag", FLAG);
            data.put("source", CABINET.equals(source) ? CABINET : SIGNUP);
            try {
                events.record("partner_va_enrolled", data);   // телеметрия не роняет флоу
            } catch (RuntimeException ignored) {}
        }
        return Optional.of(ws);
    }

    public boolean enrolled(String workspaceId) {
        if (workspaceId == null) return false;
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM partner_va WHERE workspace_id = ?", Integer.class, workspaceId);
        return n != null && n > 0;
    }

    /** Внешние рассылки воркспейса за период: без писем владельцу рассылки и участникам воркспейса. */
    public int externalSends(String workspaceId, Instant from, Instant to) {
        // Counts distinct batch_id values in the half-open window [from, to), skipping rows
        // without a recipient and recipients whose email, compared case-insensitively, belongs to
        // the send's owner or to any non-deleted member of the workspace.
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(DISTINCT s.batch_id) FROM send_link s "
                        + "WHERE s.workspace_id = ? AND s.created_at >= ? AND s.created_at < ? "
                        + "AND s.recipient_email IS NOT NULL "
                        + "AND LOWER(s.recipient_email) NOT IN "
                        + "(SELECT LOWER(u.email) FROM users u WHERE u.id = s.owner_user_id AND u.email IS NOT NULL) "
                        + "AND LOWER(s.recipient_email) NOT IN "
                        + "(SELECT LOWER(u.email) FROM users u JOIN user_workspace_membership m ON m.user_id = u.id "
                        + "WHERE m.workspace_id = s.workspace_id AND m.deleted = false AND u.email IS NOT NULL)",
                Integer.class, workspaceId, Timestamp.from(from), Timestamp.from(to));
        return n == null ? 0 : n;
    }

    /** Срок Pro: норма в текущем месяце — до конца следующего; норма в прошлом — до конца текущего. */
    public Optional<Instant> proUntil(String workspaceId, Instant now) {
        // An unenrolled workspace never gets Pro, whatever its send counts.
        if (!enrolled(workspaceId)) return Optional.empty();
        // Example with months M-1, M, M+1: enough sends in M give Pro until the start of M+2;
        // otherwise enough sends in M-1 give Pro until the start of M+1.
        Instant monthStart = SendPlan.monthStart(now);
        Instant next = SendPlan.nextMonthStart(now);
        if (externalSends(workspaceId, monthStart, next) >= minSends) {
            return Optional.of(SendPlan.nextMonthStart(next));
        }
        // One second before the current month start lies in the previous month, so its monthStart
        // is the start of M-1.
        Instant previous = SendPlan.monthStart(monthStart.minusSeconds(1));
        if (externalSends(workspaceId, previous, monthStart) >= minSends) {
            return Optional.of(next);
        }
        return Optional.empty();
    }

    /**
     * Pro is granted exactly when proUntil() finds a window, rebuilt from send_link queries on
     * each call.
     */
    @Override public boolean grants(String workspaceId, Instant now) {
        return proUntil(workspaceId, now).isPresent();
    }

    /** Статус для кабинета партнёра: зачисление, рассылки месяца и срок Pro. */
    public Map<String, Object> status(UUID userId) {
        Instant now = clock.instant();
        String uid = userId.toString();
        // A user may have several enrolled workspaces; only the earliest enrolled one is reported.
        List<String> ws = jdbc.queryForList(
                "SELECT workspace_id FROM partner_va WHERE user_id = ? ORDER BY enrolled_at",
                String.class, uid);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("flag", FLAG);
        out.put("minSends", minSends);
        if (ws.isEmpty()) {
            out.put("enrolled", false);
            return out;
        }
        String workspaceId = ws.get(0).trim();
        out.put("enrolled", true);
        out.put("workspaceId", workspaceId);
        // Uses the same current-month window as proUntil(), so it compares directly with minSends.
        out.put("sendsThisMonth", externalSends(
                workspaceId, SendPlan.monthStart(now), SendPlan.nextMonthStart(now)));
        Optional<Instant> until = proUntil(workspaceId, now);
        out.put("pro", until.isPresent());
        // An ISO-8601 instant string, or null when no Pro window applies.
        out.put("proUntil", until.map(Instant::toString).orElse(null));
        return out;
    }

    /** Первый по id воркспейс, где юзер — создатель. */
    private Optional<String> firstOwned(String userId) {
        // Ordering by id keeps the choice deterministic when a user created several workspaces.
        return jdbc.queryForList(
                "SELECT id FROM workspaces WHERE created_by = ? ORDER BY id", String.class, userId)
                .stream().findFirst().map(String::trim);
    }

    /** Владелец воркспейса — его создатель. */
    private boolean ownedBy(String workspaceId, String userId) {
        // Ownership means created_by equals the user; membership alone does not count.
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM workspaces WHERE id = ? AND created_by = ?",
                Integer.class, workspaceId, userId);
        return n != null && n > 0;
    }
}
