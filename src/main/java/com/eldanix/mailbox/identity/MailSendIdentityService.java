/*
 * Applies the rules for a user's send identities and stores them through
 * MailSendIdentityRepository. create checks the address against the connected account, rejects
 * duplicates and saves a row whose validation starts as OK for SELF and UNKNOWN otherwise;
 * markValid and markInvalid later record validation results by identity id alone. list, delete and
 * require look rows up by owner, so another user's identity reads as not found, and each public
 * method runs in its own transaction.
 */
package com.eldanix.mailbox.identity;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.service.MailboxAccountService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("server")
public class MailSendIdentityService {

    private final MailSendIdentityRepository identities;

    private final MailboxAccountService accounts;

    public MailSendIdentityService(MailSendIdentityRepository identities, MailboxAccountService accounts) {
        this.identities = identities;
        this.accounts = accounts;
    }

    @Transactional(readOnly = true)
    public List<MailSendIdentityViews.Identity> list(UUID userId) {
        List<MailSendIdentityViews.Identity> out = new ArrayList<>();
        for (MailSendIdentity id : identities.findByUserIdOrderByCreatedAtAsc(userId)) out.add(view(id));
        return out;
    }

    @Transactional
    public MailSendIdentityViews.Identity create(
            UUID userId, UUID accountId, String email, String displayName, MailIdentityType type) {
        // These shape checks run before the account lookup; the "@" test runs on the raw input, so
        // " a@b " passes here and is trimmed below.
        if (email == null || !email.contains("@") || type == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        MailboxAccount account = accounts.requireConnected(userId, accountId);
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        if (type != MailIdentityType.SELF && normalized.equalsIgnoreCase(account.getEmail())) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        if (type == MailIdentityType.SELF && !normalized.equalsIgnoreCase(account.getEmail())) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        // An existing row with this address on the account yields MAILBOX_ACCOUNT_CONFLICT before
        // any insert is attempted.
        if (identities.findByAccountIdAndEmailIgnoreCase(accountId, normalized).isPresent()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_CONFLICT);
        }
        MailSendIdentity row = MailSendIdentity.builder()
                .userId(userId).accountId(accountId).email(normalized)
                .displayName(displayName == null || displayName.isBlank() ? null : displayName.trim())
                .identityType(type)
                .validation(type == MailIdentityType.SELF ? MailIdentityValidation.OK : MailIdentityValidation.UNKNOWN)
                .createdAt(new Date()).updatedAt(new Date()).build();
        return view(identities.save(row));
    }

    @Transactional
    public void delete(UUID userId, UUID identityId) {
        MailSendIdentity row = identities.findByIdAndUserId(identityId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        identities.delete(row);
    }

    @Transactional(readOnly = true)
    public MailSendIdentity require(UUID userId, UUID accountId, UUID identityId) {
        MailSendIdentity row = identities.findByIdAndUserId(identityId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        // The identity must belong to the account being sent from; a match on another of the
        // user's accounts is still rejected.
        if (!row.getAccountId().equals(accountId)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        return row;
    }

    @Transactional
    public void markValid(UUID identityId) {
        // Looks up by id without an owner check; an unknown id changes nothing and throws nothing.
        identities.findById(identityId).ifPresent(row -> {
            row.setValidation(MailIdentityValidation.OK);
            row.setValidationError(null);
            row.setValidatedAt(new Date());
            row.setUpdatedAt(new Date());
            identities.save(row);
        });
    }

    @Transactional
    public void markInvalid(UUID identityId, String reason) {
        identities.findById(identityId).ifPresent(row -> {
            row.setValidation(MailIdentityValidation.INVALID);
            // The reason is cut to fit the column: a 600-character reason keeps its first 500.
            row.setValidationError(reason == null ? null : cut(reason));
            row.setValidatedAt(new Date());
            row.setUpdatedAt(new Date());
            identities.save(row);
        });
    }

    private static MailSendIdentityViews.Identity view(MailSendIdentity row) {
        return new MailSendIdentityViews.Identity(row.getId(), row.getAccountId(),
                row.getEmail(), row.getDisplayName(), row.getIdentityType(),
                row.getValidation() == null ? MailIdentityValidation.UNKNOWN : row.getValidation(),
                row.getValidationError());
    }

    /** Truncates to the 500-character validation_error column length. */
    private static String cut(String value) {
        return value.length() > 500 ? value.substring(0, 500) : value;
    }
}
