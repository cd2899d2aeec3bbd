package com.eldanix.accountmail;

import com.eldanix.model.ContactStatus;
import com.eldanix.model.User;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.ContactLinkService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Tokens of "Join" letters: who invited, to which address, until when, signed with a truncated
 * HMAC-SHA256 and kept nowhere on the server. Accepting one makes the invitee and the inviter
 * mutual contacts.
 */
@Service
public class ContactInviteService {

    /** 30 days. */
    static final long TTL_SECONDS = 30L * 24 * 60 * 60;

    public enum Result { ADDED, ALREADY, INVALID, EXPIRED, SELF, REFUSED }

    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DEC = Base64.getUrlDecoder();
    private static final int BODY = 32;

    private final ContactLinkService links;
    private final ContactRepository contacts;
    private final UserRepository users;
    private final byte[] key;
    private Clock clock = Clock.systemUTC();

    public ContactInviteService(ContactLinkService links, ContactRepository contacts, UserRepository users,
                                @Value("${layers.contact-invite.secret:${app.jwtSecret}}") String secret) {
        if (secret == null || secret.isBlank()) {
            throw new IllegalArgumentException("secret");
        }
        this.links = links;
        this.contacts = contacts;
        this.users = users;
        // The prefix keeps this MAC key apart from other keys derived from the same secret.
        this.key = ("contact-invite:" + secret).getBytes(StandardCharsets.UTF_8);
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** A token for a letter from {@code inviterId} to {@code email}. */
    public String issue(UUID inviterId, String email) {
        // inviter (16 bytes), expiry seconds (8), first 8 bytes of the address's SHA-256
        ByteBuffer body = ByteBuffer.allocate(BODY);
        body.putLong(inviterId.getMostSignificantBits());
        body.putLong(inviterId.getLeastSignificantBits());
        body.putLong(clock.instant().getEpochSecond() + TTL_SECONDS);
        body.put(Arrays.copyOf(sha256(email == null ? "" : email.trim().toLowerCase(Locale.ROOT)), 8));
        byte[] raw = body.array();
        return ENC.encodeToString(raw) + "." + ENC.encodeToString(mac(raw));
    }

    public Result accept(String token, User user) {
        return user == null ? Result.INVALID : accept(token, user.getId());
    }

    /** Links the invitee with the inviter the token names. */
    public Result accept(String token, UUID userId) {
        Optional<String> clean = ContactInviteToken.clean(token);
        if (clean.isEmpty() || userId == null) {
            return Result.INVALID;
        }
        String value = clean.get();
        int dot = value.indexOf('.');
        byte[] raw;
        byte[] sig;
        try {
            raw = DEC.decode(value.substring(0, dot));
            sig = DEC.decode(value.substring(dot + 1));
        } catch (IllegalArgumentException broken) {
            return Result.INVALID;
        }
        if (raw.length != BODY || !MessageDigest.isEqual(sig, mac(raw))) {
            return Result.INVALID;
        }
        ByteBuffer body = ByteBuffer.wrap(raw);
        UUID inviterId = new UUID(body.getLong(), body.getLong());
        if (clock.instant().getEpochSecond() > body.getLong()) {
            return Result.EXPIRED;
        }
        if (inviterId.equals(userId)) {
            return Result.SELF;
        }
        if (!users.existsById(inviterId)) {
            return Result.INVALID;
        }
        if (accepted(userId, inviterId) && accepted(inviterId, userId)) {
            return Result.ALREADY;
        }
        return links.ensureMutualAccepted(inviterId, userId) > 0 ? Result.ADDED : Result.REFUSED;
    }

    private boolean accepted(UUID owner, UUID linked) {
        return contacts.findByOwnerIdAndLinkedUserIdAndDeletedFalse(owner, linked)
                .map(c -> c.getStatus() == ContactStatus.ACCEPTED)
                .orElse(false);
    }

    private byte[] mac(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(body), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
