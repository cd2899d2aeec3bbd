package com.eldanix.calendar;

import com.eldanix.mailbox.security.MailboxMasterKeySource;
import com.eldanix.model.calendar.CalendarMailOptOut;
import com.eldanix.repository.CalendarMailOptOutRepository;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Per-address mail opt-outs behind the one-click unsubscribe links of calendar and related mails.
 *
 * <p>Only an HMAC of the normalized address is stored, one row per address and {@link Scope}
 * (id {@code <hash>:<scope>}). The link's token is {@code <hash>.<scope>.<signature>}: it names the
 * address and scope without revealing the address, and cannot be forged without the node key.
 */
@Component
public class CalendarMailOptOuts {

    /** What an opt-out covers. {@link #ALL} covers every meeting email, reminders included. */
    public enum Scope {
        ALL, REMINDERS, SHARES, SIGNED, LIDA, INVITES, MENTIONS, TASKS, TEAM_FIRST_WEEK
    }

    static final String PATH = "/v1/public/calendar-mail/unsubscribe";

    private final CalendarMailOptOutRepository repository;
    private final MailboxMasterKeySource keys;

    public CalendarMailOptOuts(CalendarMailOptOutRepository repository, MailboxMasterKeySource keys) {
        this.repository = repository;
        this.keys = keys;
    }

    /** Whether {@code address} opted out of {@code scope}; meeting reminders also honour {@link Scope#ALL}. */
    @Transactional(readOnly = true)
    public boolean optedOut(String address, Scope scope) {
        if (address == null || address.isBlank() || scope == null) return false;
        String hash = emailHash(address);
        return repository.existsById(id(hash, scope))
                || (scope == Scope.REMINDERS && repository.existsById(id(hash, Scope.ALL)));
    }

    /** The unsubscribe link for {@code address} and {@code scope} under {@code base}; callers append {@code &l=}. */
    public String link(String base, String address, Scope scope) {
        String b = base == null ? "" : base.trim().replaceAll("/+$", "");
        String hash = emailHash(address);
        return b + PATH + "?t=" + hash + "." + scope.name() + "." + sign(hash, scope);
    }

    /** The scope a token names, without opting out; empty for a missing or forged token. */
    public Optional<Scope> peek(String token) {
        return parse(token).map(Parsed::scope);
    }

    /** Records the opt-out a token names (idempotent); empty for a missing or forged token. */
    @Transactional
    public Optional<Scope> optOut(String token) {
        Optional<Parsed> parsed = parse(token);
        parsed.ifPresent(p -> {
            String id = id(p.hash(), p.scope());
            if (!repository.existsById(id)) {
                repository.save(CalendarMailOptOut.builder().id(id).emailHash(p.hash())
                        .scope(p.scope().name()).createdAt(new Date()).build());
            }
        });
        return parsed.map(Parsed::scope);
    }

    private record Parsed(String hash, Scope scope) {}

    private Optional<Parsed> parse(String token) {
        if (token == null) return Optional.empty();
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3 || !parts[0].matches("[0-9a-f]{64}")) return Optional.empty();
        Scope scope;
        try {
            scope = Scope.valueOf(parts[1]);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        byte[] expected = sign(parts[0], scope).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.US_ASCII))) {
            return Optional.empty();
        }
        return Optional.of(new Parsed(parts[0], scope));
    }

    private static String id(String hash, Scope scope) {
        return hash + ":" + scope.name();
    }

    String emailHash(String address) {
        String normalized = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        return HexFormat.of().formatHex(hmac("email:" + normalized));
    }

    private String sign(String hash, Scope scope) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac("opt-out:" + hash + ":" + scope.name()));
    }

    private byte[] hmac(String data) {
        byte[] node = keys.key();
        if (node == null) throw new IllegalStateException("CALENDAR_MAIL_OPT_OUT_KEY_UNAVAILABLE");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(node, "HmacSHA256"));
            byte[] key = mac.doFinal("calendar-mail-opt-out".getBytes(StandardCharsets.UTF_8));
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
