package com.eldanix.messengerbot;

import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.guesthandoff.GuestFileHandoffService;
import com.eldanix.service.ProductAnalyticsService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reçoit un fichier reçu sur un messager et restitue les liens
 * qu'il permet d'ouvrir.
 *
 * Caché par une clé machine à machine, borné en débit, et *jamais le fichier
 * lui-même* — ni dans les réponses, ni dans les événements.
 */
@RestController
@Profile("server")
public class MessengerFileController {

    /** Seules sources qu'un messager sait nommer. */
    static final Set<String> FROM = Set.of(
            "tg", "tg-group", "slack", "slack-channel", "wa");

    /** En-tête de clé, comparée en temps constant. */
    static final String KEY_HEADER = "X-Layers-Bot-Key";

    private final MessengerFileLinks links;
    private final ObjectProvider<ProductAnalyticsService> analytics;

    /** Clé machine à machine ; vide = point fermé. */
    private final byte[] key;
    /** Débit horaire : refus au-delà. */
    private final int perHour;
    private final Clock clock;
    /**
     * Holds the times of accepted files within the last hour, oldest first. It never holds more
     * than perHour entries.
     */
    private final Deque<Instant> recent = new ArrayDeque<>();

    @Autowired
    public MessengerFileController(
            ObjectProvider<GuestDraftService> drafts,
            ObjectProvider<GuestFileHandoffService> handoff,
            ObjectProvider<ProductAnalyticsService> analytics,
            @Value("${layers.messenger-bot.key:}") String key,
            @Value("${layers.messenger-bot.files-per-hour:2000}") int perHour,
            @Value("${layers.guest-templates.public-base-url:"
                    + "${layers.external-room.public-base-url:"
                    + "${layers.public-url:http://localhost:3000}}}") String appBase) {
        // Missing draft or handoff services are passed on as null. The links then leave out what
        // those services would provide.
        this(new MessengerFileLinks(drafts.getIfAvailable(), handoff.getIfAvailable(),
                        appBase),
                analytics, key, perHour, Clock.systemUTC());
    }

    MessengerFileController(MessengerFileLinks links,
                            ObjectProvider<ProductAnalyticsService> analytics,
                            String key, int perHour, Clock clock) {
        this.links = links;
        this.analytics = analytics;
        // The key is stripped here and the given value in keyMatches, so surrounding whitespace on
        // either side is ignored.
        this.key = key == null ? new byte[0] : key.strip().getBytes(StandardCharsets.UTF_8);
        // A zero or negative setting still allows one file per hour rather than none.
        this.perHour = Math.max(1, perHour);
        this.clock = clock;
    }

    /** Point fermé tant que la clé est absente ou trop courte — mieux qu'ouvert par défaut. */
    boolean keyMatches(String given) {
        // A key shorter than 16 bytes after stripping, including the empty default, keeps the
        // endpoint closed.
        if (key.length < 16 || given == null) return false;
        return MessageDigest.isEqual(key, given.strip().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Synchronized because every request thread shares the deque. This is a sliding window: with
     * perHour at 2000, a 2001st file within any hour is refused. A refused call adds no entry.
     */
    synchronized boolean allow(Instant now) {
        Instant cutoff = now.minus(Duration.ofHours(1));
        while (!recent.isEmpty() && recent.peekFirst().isBefore(cutoff)) recent.pollFirst();
        if (recent.size() >= perHour) return false;
        recent.addLast(now);
        return true;
    }

    /**
     * Les liens à renvoyer sur la conversation.
     *
     * Une clé absente ou fausse sort en 404, comme un chemin égaré, pour ne pas
     * signaler que le point existe.
     */
    @PostMapping("/v1/public/messenger/files")
    public ResponseEntity<Object> file(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "from", required = false) String from,
            @RequestHeader(value = KEY_HEADER, required = false) String botKey) {

        // The key is checked first, so a caller without it learns nothing about the other checks
        // and uses up no rate budget.
        if (!keyMatches(botKey)) return error(HttpStatus.NOT_FOUND, "ERR_NOT_FOUND");

        String tag = from == null ? "" : from.strip();
        if (!FROM.contains(tag)) return error(HttpStatus.BAD_REQUEST, "ERR_BOT_FROM");

        // The source is checked before the limit, so calls with a bad source do not use up the
        // budget.
        if (!allow(clock.instant())) return error(HttpStatus.TOO_MANY_REQUESTS, "ERR_BOT_LIMIT");

        try {
            MessengerFileLinks.Links out = links.forFile(
                    file.getOriginalFilename(), file.getBytes(), tag);

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("kind", out.kind().name().toLowerCase(java.util.Locale.ROOT));
            body.put("fileName", out.fileName());
            if (out.edit() != null) body.put("edit", out.edit());
            if (out.sign() != null) body.put("sign", out.sign());
            if (out.send() != null) body.put("send", out.send());

            // Pas d'événement pour un fichier sans entrée servable.
            if (out.kind() != MessengerFileLinks.Kind.UNSUPPORTED) {
                event(tag, out.kind());
            }
            // Responses are not stored because the links can carry access tokens.
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
        } catch (GuestDraftService.Rejected e) {
            return error(HttpStatus.valueOf(e.status), e.code);
        } catch (GuestFileHandoffService.Rejected e) {
            return error(HttpStatus.valueOf(e.status), e.code);
        } catch (IOException e) {
            // Reading the upload failed, and this is reported as a bad body.
            return error(HttpStatus.BAD_REQUEST, "ERR_BOT_BODY");
        }
    }

    /**
     * Instrumentation, sans rien sur le message ni le fichier :
     * la source, et le type de point servi.
     */
    private void event(String from, MessengerFileLinks.Kind kind) {
        ProductAnalyticsService service = analytics == null ? null : analytics.getIfAvailable();
        if (service == null) return;
        try {
            TelemetryEventDTO ev = new TelemetryEventDTO();
            ev.setType("messenger_file");
            ev.setTsMs(clock.millis());
            // Map.of rejects null values, and tag is never null here because it is a member of
            // FROM. Locale.ROOT keeps the lowercase name independent of the server locale.
            ev.setData(Map.of("from", from, "kind",
                    kind.name().toLowerCase(java.util.Locale.ROOT)));
            ev.setServer(true);
            service.recordTelemetryEvents(null, null, null, List.of(ev));
        } catch (RuntimeException ignored) {
            // La mesure ne casse jamais le dépôt d'un fichier.
        }
    }

    private static ResponseEntity<Object> error(HttpStatus status, String code) {
        return ResponseEntity.status(status).body(Map.of("error", code));
    }
}
