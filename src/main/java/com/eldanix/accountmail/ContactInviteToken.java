package com.eldanix.accountmail;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The shape of a contact-invite token as issued by {@link ContactInviteService}: two unpadded
 * base64url parts joined by a dot. Values from links and cookies pass {@link #clean} before use.
 */
public final class ContactInviteToken {

    /** Real tokens are 66 characters; the cap bounds what is carried in cookies. */
    static final int MAX_LENGTH = 100;

    private static final Pattern SHAPE = Pattern.compile("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$");

    private ContactInviteToken() {}

    /** The trimmed token when it has the issued shape; empty for null, blank, oversized or foreign input. */
    public static Optional<String> clean(String raw) {
        if (raw == null) return Optional.empty();
        String value = raw.trim();
        if (value.isEmpty() || value.length() > MAX_LENGTH || !SHAPE.matcher(value).matches()) {
            return Optional.empty();
        }
        return Optional.of(value);
    }
}
