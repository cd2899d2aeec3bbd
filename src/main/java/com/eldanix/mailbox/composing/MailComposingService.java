/*
 * Implements the storage and selection rules for per-account signatures and templates. Every
 * public method except mutableCopy first calls accountService.require(userId, accountId), then
 * works through the two repositories. Lookups by id are additionally filtered on accountId, so a
 * row from another account is treated as absent. Saves copy only the editable fields from the
 * request object onto a loaded or fresh entity, so client-sent ids, owners and createdAt are not
 * taken over. When a signature is saved as default, the default flag is cleared on the other
 * signatures of the same address group, and pick relies on that flag to choose among candidates.
 */
package com.eldanix.mailbox.composing;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.service.MailboxAccountService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 签名 + 模版业务。
 *
 * <p>签名挑选规则：先在发件地址匹配的 enabled 签名中挑选；若无则回退“通用签名(from_email 为空)”。
 *
 * <p>所有读写前置校验 accountId 属于当前用户(复用 AccountService.require)。
 */
@Service
@Profile("server")
public class MailComposingService {

    /**
     * Used here only for the ownership check; the rows themselves live in the two repositories.
     */
    private final MailboxAccountService accountService;
    private final MailSignatureRepository signatures;
    private final MailTemplateRepository templates;

    public MailComposingService(MailboxAccountService accountService,
                                MailSignatureRepository signatures,
                                MailTemplateRepository templates) {
        this.accountService = accountService;
        this.signatures = signatures;
        this.templates = templates;
    }

    // ===== 签名 =====

    public List<MailSignature> signaturesOf(UUID userId, UUID accountId) {
        accountService.require(userId, accountId);
        return signatures.findByAccountIdOrderByCreatedAtAsc(accountId);
    }

    /**
     * 为 (from) 挑选应用的签名。优先级：
     * 1. fromEmail 精确匹配(忽略大小写) + enabled
     *    - reply=true:取 onReply 签名，其中优先默认
     *    - reply=false:取默认签名(is_default)
     * 2. 若 fromEmail 无命中:通用签名(from_email 为空) + enabled,同样按上述规则
     * 3. 全无 → empty
     */
    public Optional<MailSignature> pick(UUID userId, UUID accountId,
                                        String fromEmail, boolean reply) {
        accountService.require(userId, accountId);
        // Creation order matters here: best uses findFirst, so when several candidates qualify
        // equally, the oldest one wins.
        List<MailSignature> all = signatures.findByAccountIdOrderByCreatedAtAsc(accountId);
        List<MailSignature> enabled = all.stream().filter(MailSignature::isEnabled).toList();
        String addr = fromEmail == null ? null : fromEmail.trim().toLowerCase(Locale.ROOT);
        List<MailSignature> exact = addr == null ? List.of()
                : enabled.stream()
                    .filter(s -> s.getFromEmail() != null
                            && addr.equals(s.getFromEmail().trim().toLowerCase(Locale.ROOT)))
                    .toList();
        // The exact group can be non-empty and still produce no hit. For example, with reply=false
        // and no default among the matching signatures, selection falls through to the generic
        // ones.
        Optional<MailSignature> hit = best(exact, reply);
        if (hit.isPresent()) return hit;
        // Generic means a null or blank fromEmail. saveSignature stores blank as null, but blank
        // rows are accepted here as well.
        List<MailSignature> generic = enabled.stream()
                .filter(s -> s.getFromEmail() == null || s.getFromEmail().isBlank()).toList();
        return best(generic, reply);
    }

    /** 候选中挑一条：非回复取默认；回复取 onReply+默认，次 onReply 任一。*/
    private static Optional<MailSignature> best(List<MailSignature> rows, boolean reply) {
        // Outside replies, only a default counts; a group with no default yields empty even if it
        // has enabled rows.
        if (!reply) return rows.stream().filter(MailSignature::isDefault).findFirst();
        // For replies, only onReply rows qualify. Example: A (onReply) and B (onReply, default)
        // gives B; A alone gives A; a default row without onReply is never chosen.
        List<MailSignature> onReply = rows.stream().filter(MailSignature::isOnReply).toList();
        return onReply.stream().filter(MailSignature::isDefault).findFirst()
                .or(() -> onReply.stream().findFirst());
    }

    @Transactional
    public MailSignature saveSignature(UUID userId, UUID accountId, MailSignature incoming) {
        accountService.require(userId, accountId);
        if (incoming == null || incoming.getName() == null || incoming.getName().isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // An id that is not found falls back to a fresh entity. That entity carries its own random
        // id, so the save becomes an insert under a new id.
        MailSignature sig = incoming.getId() == null ? new MailSignature()
                : signatures.findById(incoming.getId()).orElseGet(MailSignature::new);
        // A loaded row from another account is rejected. A fresh entity has a null accountId and
        // passes this check.
        if (sig.getAccountId() != null && !sig.getAccountId().equals(accountId)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        sig.setUserId(userId);
        sig.setAccountId(accountId);
        // A blank address is stored as null so the signature is treated as generic by pick and
        // sameAddress.
        sig.setFromEmail(blankToNull(incoming.getFromEmail()));
        sig.setName(incoming.getName().trim());
        sig.setBodyText(incoming.getBodyText());
        sig.setBodyHtml(incoming.getBodyHtml());
        sig.setOnReply(incoming.isOnReply());
        sig.setEnabled(incoming.isEnabled());
        sig.setUpdatedAt(new java.util.Date());
        // The first save leaves isDefault unchanged: false for a new entity, the old value for a
        // loaded one. The branch below then sets the flag.
        MailSignature saved = signatures.save(sig);
        // Only this branch touches other rows. Saving with isDefault false never promotes another
        // signature, so a group can be left without a default.
        if (incoming.isDefault()) {
            // 仅取消同地址组(或两者均为通用签名)中其他签名的默认标记。
            saved.setDefault(true);
            signatures.save(saved);
            for (MailSignature s : signatures.findByAccountIdOrderByCreatedAtAsc(accountId)) {
                if (s.getId().equals(saved.getId())) continue;
                if (!sameAddress(s.getFromEmail(), saved.getFromEmail())) continue;
                if (s.isDefault()) {
                    s.setDefault(false);
                    s.setUpdatedAt(new java.util.Date());
                    signatures.save(s);
                }
            }
        } else {
            saved.setDefault(false);
            signatures.save(saved);
        }
        return saved;
    }

    @Transactional
    public void deleteSignature(UUID userId, UUID accountId, UUID signatureId) {
        accountService.require(userId, accountId);
        // An unknown id, or one belonging to another account, deletes nothing and raises no error.
        signatures.findById(signatureId)
                .filter(s -> accountId.equals(s.getAccountId()))
                .ifPresent(signatures::delete);
    }

    // ===== 模版 =====

    public List<MailTemplate> templatesOf(UUID userId, UUID accountId) {
        accountService.require(userId, accountId);
        // Most-used templates come first, with ties broken by oldest creation; useTemplate changes
        // this order.
        return templates.findByAccountIdOrderByUsedCountDescCreatedAtAsc(accountId);
    }

    @Transactional
    public MailTemplate saveTemplate(UUID userId, UUID accountId, MailTemplate incoming) {
        accountService.require(userId, accountId);
        if (incoming == null || incoming.getName() == null || incoming.getName().isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        MailTemplate tpl = incoming.getId() == null ? new MailTemplate()
                : templates.findById(incoming.getId()).orElseGet(MailTemplate::new);
        if (tpl.getAccountId() != null && !tpl.getAccountId().equals(accountId)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        tpl.setUserId(userId);
        tpl.setAccountId(accountId);
        // Unlike signatures, templates have no default or address grouping, so one save is enough.
        tpl.setName(incoming.getName().trim());
        tpl.setSubject(incoming.getSubject());
        tpl.setBodyText(incoming.getBodyText());
        tpl.setBodyHtml(incoming.getBodyHtml());
        tpl.setUpdatedAt(new java.util.Date());
        return templates.save(tpl);
    }

    /** 使用一次模版：计数 +1 + 刷新最近使用时间。 */
    @Transactional
    public Optional<MailTemplate> useTemplate(UUID userId, UUID accountId, UUID templateId) {
        accountService.require(userId, accountId);
        return templates.findById(templateId)
                .filter(t -> accountId.equals(t.getAccountId()))
                .map(t -> {
                    // The count is read, incremented and written back inside this transaction. The
                    // caller receives the entity returned by save.
                    t.setUsedCount(t.getUsedCount() + 1);
                    t.setLastUsedAt(new java.util.Date());
                    return templates.save(t);
                });
    }

    @Transactional
    public void deleteTemplate(UUID userId, UUID accountId, UUID templateId) {
        accountService.require(userId, accountId);
        templates.findById(templateId)
                .filter(t -> accountId.equals(t.getAccountId()))
                .ifPresent(templates::delete);
    }

    // ===== 工具 =====

    private static boolean sameAddress(String a, String b) {
        Function<String, String> norm = s -> s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return norm.apply(a).equals(norm.apply(b));
    }

    private static String blankToNull(String s) {
        // Non-blank values come back trimmed.
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    /** 返回列表的可变副本。*/
    public static List<MailSignature> mutableCopy(List<MailSignature> rows) {
        // Only the list is copied; the elements are the same entity objects.
        return new ArrayList<>(rows);
    }
}
