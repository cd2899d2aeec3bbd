package com.eldanix.service.unfurl;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Resolves a call-link URL path into link-preview metadata.
 */
@Component
public class CallLinkPreview {

    /** {@code /i/<slug>} or {@code /c/<slug>}, with an optional trailing slash. */
    private static final Pattern CALL_PATH = Pattern.compile("^/([ic])/([A-Za-z0-9_-]{4,64})/?$");

    /** A generated room name, not one a user chose. */
    private static final Pattern DEFAULT_NAME = Pattern.compile("^Invite [A-Za-z0-9]{1,16}$");

    /** Longest title or name shown, in code points. */
    private static final int TITLE_MAX = 80;

    private final LiveKitRoomRepository rooms;
    private final UserRepository users;
    private final SeoDefaults seoDefaults;

    public CallLinkPreview(LiveKitRoomRepository rooms,
                           UserRepository users,
                           SeoDefaults seoDefaults) {
        this.rooms = rooms;
        this.users = users;
        this.seoDefaults = seoDefaults;
    }

    /** True for any call-link path shape, whether or not it resolves. */
    public static boolean isCallPath(String path) {
        // The query and fragment are dropped before matching, so "/i/abcd?x=1" counts as a call
        // path. The slug must be 4 to 64 characters.
        return path != null && CALL_PATH.matcher(stripQuery(path)).matches();
    }

    /**
     * Metadata for a call-link URL, or empty when the path is not a call link.
     */
    public Optional<UnfurlService.UnfurlMeta> resolve(String path, String baseUrl) {
        if (path == null) return Optional.empty();
        Matcher m = CALL_PATH.matcher(stripQuery(path));
        if (!m.matches()) return Optional.empty();

        String kind = m.group(1);
        String slug = m.group(2);
        String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        String url = base + "/" + kind + "/" + slug;
        String image = base + "/og-banner.jpg";
        String brand = seoDefaults.appName();

        // "i" is looked up only as an invite slug. "c" tries the guest-call slug and then the
        // public slug.
        LiveKitRoom room = "i".equals(kind) ? inviteRoom(slug) : guestRoom(slug);
        if (room == null) {
            // Unknown or deleted room: the generic card.
            return Optional.of(new UnfurlService.UnfurlMeta(url, brand,
                    Texts.of(null).join(brand), image, brand, false));
        }

        // If the organizer lookup fails or finds nobody, the English copy is used.
        User organizer = organizer(room);
        // The copy follows the organizer's language.
        Texts texts = Texts.of(organizer == null ? null : organizer.getLang());

        if (ended(room)) {
            return Optional.of(new UnfurlService.UnfurlMeta(url,
                    texts.ended(), texts.runYourOwn(brand), image, brand, false));
        }

        // The organizer's name appears only for INVITE rooms. Rooms reached through /c/ show at
        // most the topic.
        String name = organizer != null && room.getType() == LiveKitRoomType.INVITE
                ? clean(organizer.getName()) : null;
        String topic = topic(room);

        // The limit applies to the whole composed title, not to the name and topic separately.
        String title = limit(texts.title(name, topic));
        return Optional.of(new UnfurlService.UnfurlMeta(
                url, title, texts.join(brand), image, brand, false));
    }

    /**
     * Organizer name and topic for the lobby of an invite link.
     *
     * <p>Only {@code /i/*} links are looked up. Empty when the link is unknown or
     * ended, or when neither a name nor a user-chosen topic is available.
     */
    public Optional<LobbyInfo> lobbyInfo(String slug) {
        if (slug == null || slug.isBlank()) return Optional.empty();
        LiveKitRoom room = inviteRoom(slug);
        if (room == null || ended(room)) {
            // Unknown or ended links disclose nothing.
            return Optional.empty();
        }
        User organizer = organizer(room);
        String name = organizer == null ? null : clean(organizer.getName());
        String topic = topic(room);
        // A lobby with nothing user-typed to show is reported as empty rather than as a record of
        // nulls.
        if (name == null && topic == null) return Optional.empty();
        return Optional.of(new LobbyInfo(
                name == null ? null : limit(name),
                topic == null ? null : limit(topic)));
    }

    /** What the lobby page is allowed to show. Every field is user-typed or nothing. */
    public record LobbyInfo(String organizerName, String topic) {}

    // ---- resolution ----

    private LiveKitRoom inviteRoom(String slug) {
        // Deleted rooms and rooms of any other type are treated as unknown.
        return rooms.findByInviteSlug(slug)
                .filter(r -> !r.isDeleted() && r.getType() == LiveKitRoomType.INVITE)
                .orElse(null);
    }

    private LiveKitRoom guestRoom(String slug) {
        // A public slug counts only while the public link is enabled. The deleted check applies to
        // whichever lookup matched.
        return rooms.findByGuestCallSlug(slug)
                .or(() -> rooms.findByPublicSlug(slug).filter(LiveKitRoom::isPublicLinkEnabled))
                .filter(r -> !r.isDeleted())
                .orElse(null);
    }

    private User organizer(LiveKitRoom room) {
        // The invite creator takes precedence over the room's creator.
        UUID id = room.getInviteCreatedBy() != null ? room.getInviteCreatedBy() : room.getCreatedBy();
        if (id == null) return null;
        try {
            return users.findById(id).orElse(null);
        } catch (RuntimeException e) {
            // A preview without personalisation is still a preview.
            return null;
        }
    }

    /**
     * Whether the link is over: revoked, expired, or an inactive invite room
     * that has neither an expiry nor an end time.
     */
    static boolean ended(LiveKitRoom room) {
        if (room.getInviteRevokedAt() != null) return true;
        Date expires = room.getInviteExpiresAt();
        // The link also counts as ended when the expiry equals the current instant, because
        // after() is false at that point.
        if (expires != null && !expires.after(new Date())) return true;

        // Inactivity only ends an invite room.
        if (room.getType() != LiveKitRoomType.INVITE) return false;
        // An inactive invite room with an expiry or an end time set still counts as open until one
        // of those applies.
        return !room.isActive() && expires == null && room.getInviteEndsAt() == null;
    }

    /** The room name, if it is one a person actually typed. */
    private static String topic(LiveKitRoom room) {
        String name = clean(room.getName());
        // Generated names such as "Invite ab12" are not shown as a topic.
        if (name == null || DEFAULT_NAME.matcher(name).matches()) return null;
        return name;
    }

    private static String clean(String value) {
        if (value == null) return null;
        // Each run of control or whitespace characters becomes a single space. A value with
        // nothing else in it becomes null.
        String v = value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        return v.isEmpty() ? null : v;
    }

    // Caps at TITLE_MAX code points with an ellipsis that counts against it;
    // counting code points keeps surrogate pairs whole.
    private static String limit(String value) {
        if (value.codePointCount(0, value.length()) <= TITLE_MAX) return value;
        // With a limit of 80, a 100-code-point title keeps 79 code points plus "…". Trailing
        // spaces before the ellipsis are stripped, so the result can be shorter.
        int end = value.offsetByCodePoints(0, TITLE_MAX - 1);
        return value.substring(0, end).stripTrailing() + '…';
    }

    private static String stripQuery(String path) {
        int q = path.indexOf('?');
        int h = path.indexOf('#');
        // The cut falls at whichever of '?' and '#' comes first, so "/i/abcd#a?b" becomes
        // "/i/abcd".
        int cut = q < 0 ? h : h < 0 ? q : Math.min(q, h);
        return cut < 0 ? path : path.substring(0, cut);
    }

    // ---- copy ----

    /** Preview copy in Russian, Spanish and English (the fallback). */
    record Texts(String lang) {

        static Texts of(String raw) {
            // Matching is on the prefix and ignores case, so "RU-ru" selects Russian. Null, blank
            // or any other value falls back to English.
            String lang = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (lang.startsWith("ru")) return new Texts("ru");
            if (lang.startsWith("es")) return new Texts("es");
            return new Texts("en");
        }

        /** "{First} invites you to a call: “{topic}”". */
        String title(String name, String topic) {
            // Russian and Spanish wrap the topic in guillemets. English adds it after a colon in
            // curly quotes.
            String s = switch (lang) {
                case "ru" -> (name == null
                        ? "Вас зовут на звонок" : name + " зовёт на звонок")
                        + (topic == null ? "" : " «" + topic + "»");
                case "es" -> (name == null
                        ? "Te invitan a una llamada" : name + " te invita a una llamada")
                        + (topic == null ? "" : " «" + topic + "»");
                default -> (name == null
                        ? "You're invited to a call" : name + " invites you to a call")
                        + (topic == null ? "" : ": “" + topic + "”");
            };
            return s;
        }

        /** The join call to action. */
        String join(String brand) {
            return switch (lang) {
                case "ru" -> "Подключитесь из браузера — без установки. " + brand;
                case "es" -> "Únete desde el navegador, sin instalar nada. " + brand;
                default -> "Join from your browser — nothing to install. " + brand;
            };
        }

        String ended() {
            return switch (lang) {
                case "ru" -> "Звонок закончился";
                case "es" -> "La llamada ha terminado";
                default -> "The call has ended";
            };
        }

        /** The description shown for an ended call. */
        String runYourOwn(String brand) {
            return switch (lang) {
                case "ru" -> "Итоги — у организатора. Проведите свою встречу в " + brand;
                case "es" -> "El resumen lo tiene el organizador. Organiza tu propia reunión en " + brand;
                default -> "The organizer has the summary. Run your own meeting in " + brand;
            };
        }
    }
}
