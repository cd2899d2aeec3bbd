/*
 * Builds analytics events about channels, posts and visitors and posts them as signed JSON to a
 * single webhook address. Each public method starts a map from event() with the shared fields,
 * adds its own fields, and passes it to person() for visitor actions or straight to send() for
 * publishing and SEO changes. person() first stamps whether the current servlet request looks
 * automated. send() serialises the map, signs the timestamp and body with the shared secret, and
 * fires the request asynchronously. The same secret also turns user ids into fixed-length
 * pseudonyms through account().
 */
package com.eldanix.channels;

import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.util.InternalTraffic;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Отправляет события каналов в медиа-ядро. Событие уходит подписанным
 * (HMAC), идентификаторы пользователей — псевдонимами.
 */
@Profile("!desktop")
@Component
public class ChannelEvents {

    private static final Logger log = LoggerFactory.getLogger(ChannelEvents.class);

    /**
     * Both url and secret must be non-empty for enabled() to hold; with either missing, every
     * event method still builds its map but sends nothing.
     */
    private final String url;
    private final String secret;
    private final String node;
    private final HttpClient http;

    public ChannelEvents(@Value("${layers.media.webhook-url:}") String url,
                         @Value("${layers.media.webhook-secret:}") String secret,
                         @Value("${layers.media.node:}") String node) {
        // Null values become empty strings, so enabled() can test with isEmpty() alone; the url is
        // trimmed, but the secret is kept byte for byte because it is the HMAC key.
        this.url = url == null ? "" : url.trim();
        this.secret = secret == null ? "" : secret;
        // A blank node becomes null, so events from an unnamed node carry "node": null rather than
        // an empty string.
        this.node = node != null && !node.isBlank() ? node.trim() : null;
        // A single client is shared by all sends; the 5 s here limits only connecting, and each
        // request adds its own 10 s overall timeout in send().
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    /** Включено, если заданы адрес и секрет. */
    public boolean enabled() {
        return !url.isEmpty() && !secret.isEmpty();
    }

    /** Кто-то подписался. */
    public void subscribed(ChannelRoom ch, UUID userId, String source, String ref, String landingPath) {
        var e = event("channel.subscribed", ch);
        e.put("account_hash", account(userId));
        // Only the "page" source is expanded with the landing path, e.g. source "page" with path
        // "/welcome" gives "page:/welcome"; "page" without a path, and any other source, is stored
        // unchanged.
        e.put("source", "page".equals(source) && landingPath != null ? "page:" + landingPath : source);
        e.put("ref", ref);
        e.put("landing_path", landingPath);
        person(e);
    }

    /** Человек открыл страницу канала. Сессия передаётся хешем, а не аккаунтом. */
    public void pageViewed(ChannelRoom ch, String sessionHash, String ref, String landingPath) {
        var e = event("channel.page_view", ch);
        e.put("session_hash", sessionHash);
        e.put("ref", ref);
        e.put("landing_path", landingPath);
        person(e);
    }

    /** Человек ушел в магазин за приложением. */
    public void installClicked(ChannelRoom ch, String platform, String ref, String landingPath) {
        var e = event("channel.install_click", ch);
        e.put("platform", platform);
        e.put("ref", ref);
        e.put("landing_path", landingPath);
        person(e);
    }

    /** Установивший впервые открыл приложение по ссылке установки. */
    public void appOpenedAfterInstall(ChannelRoom ch, String platform, String ref, String via) {
        var e = event("channel.app_open_after_install", ch);
        e.put("platform", platform);
        e.put("ref", ref);
        // как нашли ссылку: code | fingerprint
        e.put("via", via);
        person(e);
    }

    /** Отписался. */
    public void unsubscribed(ChannelRoom ch, UUID userId) {
        var e = event("channel.unsubscribed", ch);
        e.put("account_hash", account(userId));
        person(e);
    }

    /** Пост вышел в ленту канала. */
    public void postPublished(ChannelRoom ch, ChannelPost post) {
        var e = event("post.published", ch);
        e.put("post_id", post.getMessageId().toString());
        e.put("draft_id", post.getDraftId() != null ? post.getDraftId().toString() : null);
        e.put("publish_mode", post.getPublishMode());
        // The approver is written only as a pseudonym, and it is null when there is no approver or
        // no secret.
        e.put("approved_by", post.getApprovedBy() != null ? account(post.getApprovedBy()) : null);
        send(e);
    }

    /** Действие человека с постом; тип события задаёт вызывающий. */
    public void postActivity(String type, ChannelRoom ch, UUID postId, UUID userId, String actionType) {
        // Delegates with a null source, so the "source" key is left out of the event entirely.
        postActivity(type, ch, postId, userId, actionType, null);
    }

    /** То же с указанием источника; пустой источник не пишется. */
    public void postActivity(String type, ChannelRoom ch, UUID postId, UUID userId, String actionType, String source) {
        var e = event(type, ch);
        e.put("post_id", postId.toString());
        e.put("account_hash", account(userId));
        e.put("action_type", actionType);
        // Only null is skipped; an empty string is still written as "source": "".
        if (source != null) {
            e.put("source", source);
        }
        person(e);
    }

    /** Просмотр поста. Авторизованный — по аккаунту, гость — по хешу сессии. */
    public void postViewed(ChannelRoom ch, UUID postId, UUID userId, String guestSessionHash) {
        var e = event("post.viewed", ch);
        e.put("post_id", postId.toString());
        e.put("account_hash", account(userId));
        // A guest session hash is written only when there is no user, so a signed-in view carries
        // an account_hash and a null session_hash.
        e.put("session_hash", userId == null ? guestSessionHash : null);
        person(e);
    }

    /** Пост сохранён. */
    public void postSaved(ChannelRoom ch, UUID postId, UUID userId, List<String> kinds) {
        var e = event("post.saved", ch);
        e.put("post_id", postId.toString());
        e.put("account_hash", account(userId));
        e.put("kinds", kinds);
        person(e);
    }

    /** SEO-настройки поста изменены. */
    public void postSeoChanged(ChannelRoom ch, ChannelPost post) {
        var e = event("post.seo_changed", ch);
        e.put("post_id", post.getMessageId().toString());
        e.put("seo_mode", post.getSeoMode());
        e.put("canonical_url", post.getSeoCanonicalUrl());
        // The validity date is sent as an ISO-8601 instant string.
        e.put("valid_until", post.getSeoValidUntil() != null ? post.getSeoValidUntil().toInstant().toString() : null);
        send(e);
    }

    /** Жалоба на пост. */
    public void postReported(ChannelRoom ch, UUID postId, UUID userId) {
        var e = event("post.reported", ch);
        e.put("post_id", postId.toString());
        e.put("account_hash", account(userId));
        person(e);
    }

    private Map<String, Object> event(String type, ChannelRoom ch) {
        var e = new LinkedHashMap<String, Object>();
        // A fresh random id per event lets the receiver recognise the same event if it arrives
        // twice.
        e.put("id", UUID.randomUUID().toString());
        e.put("type", type);
        // Event time is in whole epoch seconds, the same unit as the signature timestamp in
        // send().
        e.put("at", Instant.now().getEpochSecond());
        e.put("node", node);
        e.put("handle", ch.getHandle());
        e.put("country", ch.getCountry());
        e.put("language", ch.getLang());
        // признак вкладывается ниже, внутри person()
        e.put("automated", false);
        return e;
    }

    /** Событие о действии человека: помечается, пришёл ли запрос от автомата. */
    private void person(Map<String, Object> e) {
        // Checking first skips the request lookup when nothing would be sent; send() checks again
        // for callers that go to it directly.
        if (!enabled()) {
            return;
        }
        e.put("automated", automatedRequest());
        send(e);
    }

    private void send(Map<String, Object> e) {
        if (!enabled()) {
            return; // ядро на этом узле выключено
        }
        // The type is read before the try so that every log line below can name the event,
        // including the one for a failed serialisation.
        String type = String.valueOf(e.get("type"));
        try {
            // Serialisation, the URI parse and the HMAC can all throw; the catch below turns any
            // of them into a log line, so event methods never throw to their callers.
            byte[] body = ChannelAction.MAPPER.writeValueAsBytes(e);
            // The timestamp is taken at send time, not from the event's "at", and the same value
            // goes into the header and into the signed bytes.
            long ts = Instant.now().getEpochSecond();
            var req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("X-Layers-Timestamp", Long.toString(ts))
                    .header("X-Layers-Signature", signature(ts, body))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();
            // асинхронно и без повторов: ошибка только пишется в лог
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).whenComplete((res, err) -> {
                if (err != null) {
                    log.warn("Событие канала не ушло в медиа-ядро: {} {}", type, err.toString());
                } else if (res.statusCode() >= 300) {
                    log.warn("Медиа-ядро не приняло событие {}: {}", type, res.statusCode());
                }
            });
        } catch (Exception ex) {
            // Reached only for failures before the request is handed to the client; network
            // failures arrive later in the whenComplete callback.
            log.warn("Событие канала не собрано: {} {}", type, ex.toString());
        }
    }

    /** HMAC-SHA256 по «{timestamp}.{body}». */
    String signature(long ts, byte[] body) {
        // Signs the bytes of "{ts}." followed by the raw body, e.g. ts 42 and a 10-byte body give
        // 3 + 10 = 13 signed bytes; the receiver must sign the exact body bytes, not a
        // re-serialised copy.
        byte[] prefix = (ts + ".").getBytes(StandardCharsets.UTF_8);
        byte[] signed = new byte[prefix.length + body.length];
        System.arraycopy(prefix, 0, signed, 0, prefix.length);
        System.arraycopy(body, 0, signed, prefix.length, body.length);
        return "sha256=" + hmacHex(signed);
    }

    /** HMAC хеш аккаунта. не обратим, одно значение на аккаунт. */
    String account(UUID userId) {
        // Without a secret, every account hash is null, so events never carry a raw user id in its
        // place.
        if (userId == null || secret.isEmpty()) {
            return null;
        }
        // The 64-character hex HMAC is cut to its first 32 characters (128 bits); the same id and
        // secret always give the same value, so one account can be matched across events.
        return hmacHex(userId.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 32);
    }

    String hmacHex(byte[] body) {
        try {
            var mac = Mac.getInstance("HmacSHA256");
            // A new Mac is created on every call, so calls from different threads do not share Mac
            // state.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (Exception e) {
            // Caught in send() when signing; account() has no catch, so it propagates from
            // account() to the event method's caller.
            throw new IllegalStateException("HMAC unavailable", e);
        }
    }

    /**
     * Запрос пришёл от автомата, а не от человека: внутренний трафик,
     * бот по User-Agent или приёмка (from=priemka).
     */
    static boolean automatedRequest(HttpServletRequest req) {
        // A null request counts as human; otherwise any one of internal traffic, an automated
        // User-Agent, or from=priemka in any letter case marks it automated.
        return req != null && (InternalTraffic.isInternal(req)
                || SendLinkAnalytics.automated(req.getHeader("User-Agent"))
                || "priemka".equalsIgnoreCase(req.getParameter("from")));
    }

    private static boolean automatedRequest() {
        // Request attributes are bound to the current thread, so events raised outside a servlet
        // request thread find none here.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs) {
            HttpServletRequest req = attrs.getRequest();
            return automatedRequest(req);
        }
        // With no bound request, the event is reported as not automated.
        return false;
    }
}
