/*
 * Stores per-account mail filter rules and applies them to messages. save validates a rule and
 * copies it onto a new or existing row, and delete removes it only when it belongs to the account.
 * applyToNew loads the account's enabled rules through MailboxPassMemo, asks MailRuleEngine which
 * ones match, and runs applyActions for each match in order. runNow applies a single rule to up to
 * RUN_NOW_LIMIT inbox messages, but without forwarding or auto-replies. applyActions adds a label,
 * marks the message, sends mail (gated by MailRuleSendingPolicy), moves the message last and then
 * bumps the rule's hit counter; a failure is logged and affects only that rule.
 */
package com.eldanix.mailbox.rules;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxPassMemo;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.forwarding.MailForwardingPolicy;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.mailbox.service.MailboxAccountService;
import com.eldanix.mailbox.service.MailboxFolderService;
import com.eldanix.mailbox.service.MailboxLabelService;
import com.eldanix.mailbox.service.MailboxMoveService;
import com.eldanix.mailbox.service.MailboxSeenService;
import com.eldanix.mailbox.service.MailboxSendService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Правила фильтрации входящей почты.
 *
 * <p>Правило при сохранении проходит строгую валидацию.
 */
@Service
@Profile("server")
@Slf4j
public class MailRuleService {

    /**
     * Required collaborators come through the constructor; the optional ones below are
     * field-injected.
     */
    private final MailboxAccountService accountService;
    private final MailRuleRepository rules;

    /**
     * Each optional service below stays null when no bean exists, and every use checks for null
     * first, so a missing service quietly turns off only its own action.
     */
    @Autowired(required = false)
    private MailboxSeenService seen;
    @Autowired(required = false)
    private MailboxMoveService move;
    @Autowired(required = false)
    private MailboxLabelService labels;
    @Autowired(required = false)
    private MailboxMessageRepository messages;
    @Autowired(required = false)
    private MailboxSendService sendService;
    @Autowired(required = false)
    private MailRuleRepliedRepository replied;
    @Autowired(required = false)
    private MailboxFolderService folderNames;

    /**
     * Cap on inbox messages examined per runNow call; the query asks for one more than this so it
     * can tell whether more remain.
     */
    private static final int RUN_NOW_LIMIT = 500;

    public MailRuleService(MailboxAccountService accountService, MailRuleRepository rules) {
        this.accountService = accountService;
        this.rules = rules;
    }

    /** Все правила счёта по порядку применения. */
    public List<MailRule> listOf(UUID userId, UUID accountId) {
        accountService.require(userId, accountId);
        // Ordered by position, then by creation time, so rules with equal positions keep their
        // creation order; applyToNew reads enabled rules in the same order.
        return rules.findByAccountIdOrderByPositionAscCreatedAtAsc(accountId);
    }

    /** Создать или обновить правило. Валидация — в начале, до любых побочных эффектов. */
    @Transactional
    public MailRule save(UUID userId, UUID accountId, MailRule incoming) {
        accountService.require(userId, accountId);
        // A null rule or a blank name is rejected before any other check.
        if (incoming == null || incoming.getName() == null || incoming.getName().isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // нужен хотя бы один критерий
        List<MailRuleCondition> conditions = MailRuleConditions.of(incoming);
        if (conditions.isEmpty()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // правило только с NOT само по себе сработает на каждое письмо — к сохранению недоступно
        if (conditions.stream().noneMatch(MailRuleCondition::narrowing)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // нужно хотя бы одно действие; «ничего не делать» недоступно к сохранению
        boolean noActions = blank(incoming.getMoveToFolder()) && blank(incoming.getAddLabel())
                && !incoming.isMarkSeen() && !incoming.isToTrash() && !incoming.isMarkFlagged()
                && blank(incoming.getForwardTo()) && blank(incoming.getReplyBodyText());
        if (noActions) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        String forwardTo = normalizeEmail(incoming.getForwardTo());
        if (forwardTo != null) {
            String own = normalizeEmail(accountService.require(userId, accountId).getEmail());
            if (own != null && own.equals(forwardTo)) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
            }
        }
        // An id that is not found falls back to a fresh row instead of an error, so saving a
        // deleted rule recreates it.
        MailRule row = incoming.getId() == null
                ? new MailRule()
                : rules.findById(incoming.getId()).orElseGet(MailRule::new);
        // владение — через цепочку счёта
        if (row.getAccountId() != null && !row.getAccountId().equals(accountId)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // Owner and account are overwritten on every save, tying the row to the caller's account.
        row.setUserId(userId);
        row.setAccountId(accountId);
        row.setName(incoming.getName().trim());
        // Position is stored as given; other rules are not renumbered.
        row.setPosition(incoming.getPosition());
        row.setEnabled(incoming.isEnabled());
        row.setFromContains(nullIfBlank(incoming.getFromContains()));
        row.setToContains(nullIfBlank(incoming.getToContains()));
        row.setSubjectContains(nullIfBlank(incoming.getSubjectContains()));
        row.setHasAttachments(incoming.getHasAttachments());
        // составные условия — нормализованная строка (через парсер, а не как введено)
        row.setConditionsJson(blank(incoming.getConditionsJson())
                ? null
                : MailRuleConditions.write(MailRuleConditions.parse(incoming.getConditionsJson())));
        row.setMatchAll(incoming.isMatchAll());
        row.setMoveToFolder(nullIfBlank(incoming.getMoveToFolder()));
        row.setAddLabel(nullIfBlank(incoming.getAddLabel()));
        row.setMarkSeen(incoming.isMarkSeen());
        row.setToTrash(incoming.isToTrash());
        row.setMarkFlagged(incoming.isMarkFlagged());
        // forwardTo is stored in its normalized, lowercased form.
        row.setForwardTo(forwardTo);
        row.setReplySubject(nullIfBlank(incoming.getReplySubject()));
        row.setReplyBodyText(nullIfBlank(incoming.getReplyBodyText()));
        row.setStopAfter(incoming.isStopAfter());
        // Only updatedAt is set here; matchedCount and lastMatchedAt are kept from the existing
        // row.
        row.setUpdatedAt(new Date());
        return rules.save(row);
    }

    /** Удалить правило. */
    @Transactional
    public void delete(UUID userId, UUID accountId, UUID ruleId) {
        accountService.require(userId, accountId);
        // A missing id, or a rule from another account, is ignored without an error.
        rules.findById(ruleId)
                .filter(r -> accountId.equals(r.getAccountId()))
                .ifPresent(rules::delete);
    }

    /**
     * Прогнать правила на свежеполученное письмо: подходящие применяют действия по
     * порядку. Best-effort: ошибка одного правила не ломает применение следующих.
     */
    @Transactional
    public void applyToNew(UUID userId, UUID accountId, MailboxMessage message,
                           String senderEmail, String recipients) {
        // The short form passes no headers and no own address, and leaves the sending checks to
        // MailRuleSendingPolicy with those empty inputs.
        applyToNew(userId, accountId, message, senderEmail, recipients, Map.of(), null);
    }

    /** То же, с заголовками письма — чтобы не отвечать автоматам. */
    @Transactional
    public void applyToNew(UUID userId, UUID accountId, MailboxMessage message,
                           String senderEmail, String recipients,
                           Map<String, String> headers, String ownEmail) {
        if (message == null) {
            return;
        }
        // Enabled rules are fetched through MailboxPassMemo under the key ("mail-rules",
        // accountId) rather than queried directly each time.
        List<MailRule> enabled = MailboxPassMemo.memo(List.of("mail-rules", accountId),
                () -> rules.findByAccountIdAndEnabledTrueOrderByPositionAscCreatedAtAsc(accountId));
        if (enabled.isEmpty()) {
            return;
        }
        // Every match gets its own applyActions call, and exceptions are caught inside it, so one
        // failing rule does not stop the ones after it.
        for (MailRuleEngine.Match match : MailRuleEngine.matching(message, senderEmail, recipients, enabled)) {
            applyActions(userId, match.rule(), message, new Arrival(senderEmail, ownEmail, headers));
        }
    }

    /** Данные входящего письма — основа сдерживаний отправки. */
    private record Arrival(String senderEmail, String ownEmail, Map<String, String> headers) {
    }

    /** Результат «Запустить сейчас». */
    public record RunResult(int examined, int applied, boolean hasMore) {
    }

    /**
     * Прогнать одно правило по уже лежащим во входящих письмам, не более
     * RUN_NOW_LIMIT за раз. По каждому подходящему — полный набор действий правила.
     */
    @Transactional
    public RunResult runNow(UUID userId, UUID accountId, UUID ruleId) {
        accountService.require(userId, accountId);
        // An unknown rule and a rule from another account give the same RULE_NOT_FOUND error.
        MailRule rule = rules.findById(ruleId)
                .filter(found -> accountId.equals(found.getAccountId()))
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_RULE_NOT_FOUND));
        // Without a message repository there is nothing to scan, so an empty result is returned.
        if (messages == null) {
            return new RunResult(0, 0, false);
        }
        // окно RUN_NOW_LIMIT + 1: лишний элемент даёт честный признак «остались ещё»
        List<MailboxMessage> inbox = messages.findByFolderRole(
                userId, accountId, MailboxFolderRole.INBOX, PageRequest.of(0, RUN_NOW_LIMIT + 1));
        // Example: 501 rows give hasMore true and only the first 500 are examined; exactly 500
        // rows give false.
        boolean hasMore = inbox.size() > RUN_NOW_LIMIT;
        List<MailboxMessage> examined = hasMore ? inbox.subList(0, RUN_NOW_LIMIT) : inbox;
        int applied = 0;
        for (MailboxMessage message : examined) {
            List<MailRuleEngine.Match> matches =
                    MailRuleEngine.matching(message, senderOf(message), recipientsOf(message), List.of(rule));
            if (matches.isEmpty()) {
                continue;
            }
            // Messages whose actions failed are not counted as applied. Nothing is recorded per
            // message here, so running again applies the rule again and raises matchedCount again.
            if (!applyActions(userId, rule, message, null)) {
                continue;
            }
            applied++;
        }
        return new RunResult(examined.size(), applied, hasMore);
    }

    /** E-mail отправителя из сырого JSON отправителя. */
    private String senderOf(MailboxMessage message) {
        // Uses the first email value found in the sender JSON; null when there is none.
        return firstEmail(message.getSenderJson());
    }

    /** Сырой JSON получателей без скобок и кавычек, одной строкой. */
    private String recipientsOf(MailboxMessage message) {
        String json = message.getRecipientsJson();
        if (json == null) {
            return "";
        }
        return json.replaceAll("[\\[\\]{}\"]", " ");
    }

    private static String firstEmail(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        // Takes the first "email": "…" pair anywhere in the text, at any nesting depth.
        Matcher found = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        return found.find() ? found.group(1) : null;
    }

    /**
     * Выполнить действия правила над письмом и обновить счётчик срабатываний.
     * Возвращает false при ошибке (она логируется).
     */
    private boolean applyActions(UUID userId, MailRule rule, MailboxMessage message, Arrival arrival) {
        try {
            // The label is added only when no existing label equals it ignoring case: with current
            // [Work], rule label "work" changes nothing. Otherwise the whole list is replaced with
            // a copy plus the new label.
            if (rule.getAddLabel() != null && labels != null) {
                List<String> current = labels.of(userId, message.getId());
                if (current.stream().noneMatch(rule.getAddLabel()::equalsIgnoreCase)) {
                    List<String> merged = new java.util.ArrayList<>(current);
                    merged.add(rule.getAddLabel());
                    labels.replace(userId, message.getId(), merged);
                }
            }
            // Both the seen mark and the flag go through the seen service, so both are skipped
            // without it.
            if (rule.isMarkSeen() && seen != null) {
                seen.mark(userId, message.getId(), true);
            }
            if (rule.isMarkFlagged() && seen != null) {
                seen.flag(userId, message.getId(), true);
            }
            // исходящее действие (форвард/автоответ) — только на авто-пути, где есть отправитель
            if (arrival != null) {
                // Forwarding runs before the auto-reply, and both run before any move.
                forwardCopy(userId, rule, message, arrival);
                replyTo(userId, rule, message, arrival);
            }
            // перемещение — последним
            if (rule.getMoveToFolder() != null && move != null) {
                move.move(userId, message.getId(), rule.getMoveToFolder(), null);
            }
            // «В корзину» — то же перемещение в спец-папку по системной роли
            if (rule.isToTrash() && move != null && folderNames != null) {
                String trash = folderNames.nameForRole(userId, message.getAccountId(), MailboxFolderRole.TRASH);
                // If the account has no folder with the trash role, the move is skipped, yet the
                // rule still counts as matched.
                if (trash != null) {
                    move.move(userId, message.getId(), trash, MailboxFolderRole.TRASH);
                }
            }
            // Counter and timestamp are updated only after every action has passed, and the rule
            // row is saved right away.
            rule.setMatchedCount(rule.getMatchedCount() + 1);
            rule.setLastMatchedAt(new Date());
            rules.save(rule);
            return true;
        } catch (Exception failure) {
            // The log holds the rule name, the message id and the exception class name, but not
            // the message.
            log.warn("Правило не отработало на письме. rule={} messageId={} errorType={}",
                    rule.getName(), message.getId(), failure.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Пересылка копии через сервис отправки. Сдерживание — {@link MailRuleSendingPolicy}.
     */
    private void forwardCopy(UUID userId, MailRule rule, MailboxMessage message, Arrival arrival) {
        if (sendService == null) {
            return;
        }
        // The verdict depends only on the rule, the account's own address and the headers;
        // anything other than SEND skips the forward.
        MailRuleSendingPolicy.Verdict verdict = MailRuleSendingPolicy.forwardVerdict(
                rule, arrival.ownEmail(), arrival.headers(), true);
        if (verdict != MailRuleSendingPolicy.Verdict.SEND) {
            return;
        }
        // A blank sender is shown as a dash in the body line.
        String from = blank(arrival.senderEmail()) ? "—" : arrival.senderEmail();
        // The subject is "Fwd: " plus the original subject, or just "Fwd:" when it is blank. The
        // hop count passed is one more than MailForwardingPolicy.hops reads from the incoming
        // headers.
        sendService.send(userId, message.getAccountId(), new MailboxRequests.Send(
                List.of(rule.getForwardTo()), List.of(), List.of(),
                blank(message.getSubject()) ? "Fwd:" : "Fwd: " + message.getSubject(),
                "От кого: " + from,
                null, List.of(), null, message.getId(),
                null, null, null, List.of(), List.of()),
                MailForwardingPolicy.hops(arrival.headers()) + 1);
    }

    /**
     * Автоответ отправителю через сервис отправки. Сдерживание — {@link MailRuleSendingPolicy}
     * с учётом времени прошлого ответа этому адресату.
     */
    private void replyTo(UUID userId, MailRule rule, MailboxMessage message, Arrival arrival) {
        // Both the send service and the reply history are needed; without history the reply
        // interval could not be checked.
        if (sendService == null || replied == null) {
            return;
        }
        // A blank sender becomes a null recipient, and the policy makes its verdict with that
        // null.
        String recipient = blank(arrival.senderEmail()) ? null : arrival.senderEmail().trim();
        // Looks up the last reply from this rule to this address, ignoring case; null when there
        // was none.
        Date lastRepliedAt = recipient == null ? null
                : replied.findByRuleIdAndToEmailIgnoreCase(rule.getId(), recipient)
                        .map(MailRuleReplied::getSentAt).orElse(null);
        // The same instant is used for the policy check and for the stored reply time.
        java.util.Date now = new java.util.Date();
        MailRuleSendingPolicy.Verdict verdict = MailRuleSendingPolicy.replyVerdict(
                rule, recipient, arrival.ownEmail(), arrival.headers(), lastRepliedAt, now, true);
        if (verdict != MailRuleSendingPolicy.Verdict.SEND) {
            return;
        }
        sendService.send(userId, message.getAccountId(), new MailboxRequests.Send(
                List.of(recipient), List.of(), List.of(),
                replySubject(rule, message), rule.getReplyBodyText(),
                null, List.of(), null, null, null, null, null, List.of(), List.of()));
        // Recorded only after send returns; if send throws, no record is written and applyActions
        // logs the failure.
        rememberReply(rule, message, recipient, now);
    }

    private static String replySubject(MailRule rule, MailboxMessage message) {
        // Example: a configured " Hi " gives "Hi"; otherwise "RE: hello" stays as is, "hello"
        // becomes "Re: hello", and a blank subject gives "Re:".
        if (!blank(rule.getReplySubject())) {
            return rule.getReplySubject().trim();
        }
        String subject = blank(message.getSubject()) ? "" : message.getSubject().trim();
        if (subject.isEmpty()) {
            return "Re:";
        }
        return subject.toLowerCase(java.util.Locale.ROOT).startsWith("re:") ? subject : "Re: " + subject;
    }

    private void rememberReply(MailRule rule, MailboxMessage message, String recipient, java.util.Date now) {
        // Keeps one row per rule and address, matched ignoring case; a later reply overwrites
        // sentAt and the stored address.
        MailRuleReplied row = replied.findByRuleIdAndToEmailIgnoreCase(rule.getId(), recipient)
                .orElseGet(MailRuleReplied::new);
        row.setRuleId(rule.getId());
        row.setAccountId(message.getAccountId());
        row.setToEmail(recipient);
        row.setSentAt(now);
        replied.save(row);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String nullIfBlank(String value) {
        // Values that are not blank come back trimmed, so " x " is stored as "x".
        return blank(value) ? null : value.trim();
    }

    /** Нормализация адреса пересылки; мусор — ошибка сохранения. */
    private static String normalizeEmail(String value) {
        if (blank(value)) {
            return null;
        }
        String email = value.trim().toLowerCase(Locale.ROOT);
        if (!email.contains("@") || email.startsWith("@") || email.endsWith("@")) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
        }
        return email;
    }
}
