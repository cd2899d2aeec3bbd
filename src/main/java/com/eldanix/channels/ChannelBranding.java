/*
 * Reads and edits a channel's storefront branding (tagline, subtitle, up to four promises, hero
 * framing) and handles hero image upload and removal. Each public operation looks the channel up
 * by its trimmed, lower-cased handle. It answers 404 when the channel is missing and 403 unless
 * guard.isAuthor passes. It then validates the input, changes the ChannelRoom entity and saves it
 * once through the repository. Hero uploads decode the image with ImageIO, store the original and
 * scaled JPEG copies through LiveKitController, and record their content URLs, dimensions and a
 * version string on the channel. Every success response is built by view/put in a fixed key order.
 */
package com.eldanix.channels;

import com.fasterxml.jackson.core.type.TypeReference;
import com.eldanix.controller.LiveKitController;
import com.eldanix.model.Attachment;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.InMemoryMultipartFile;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * The channel page's storefront look, content and upload.
 *
 * <p>{@code GET/PATCH /channels/{handle}/branding} — the settings (<b>channel
 * OWNER/ADMIN</b>, via {@link ChannelPostingGuard#isAuthor}); {@code POST/DELETE
 * /channels/{handle}/branding/hero} — upload/remove, stored as {@code PUBLIC VIEW} attachments
 * like a group avatar and duplicated into a wide 2048-px and a small 1024-px copy. Empty fields
 * fall back to the preset on web.
 */
@Profile("!desktop") @Service
@Slf4j
public class ChannelBranding {

    /**
     * Limits are checked against String.length() of the trimmed value, so they count UTF-16 code
     * units. text() has already turned blank input into null, and null always passes these checks.
     */
    static final int MAX_TAGLINE = 80;
    static final int MAX_SUBTITLE = 280;
    static final int MAX_PROMISES = 4;
    static final int MAX_PROMISE_TITLE = 60;
    static final int MAX_PROMISE_TEXT = 160;
    /** Hero ≤ 10 MB, at least 640 px wide. */
    static final long MAX_HERO_BYTES = 10L * 1024 * 1024;
    /**
     * Applies to the wide hero only; a variant=mobile upload is checked against
     * MIN_MOBILE_HERO_WIDTH instead.
     */
    static final int MIN_HERO_WIDTH = 640;
    /** Width of the wide copy. */
    static final int HERO_WIDE = 2048;
    /** Width of the small copy. */
    static final int HERO_SMALL = 1024;
    /** Minimum width of the phone frame. */
    static final int MIN_MOBILE_HERO_WIDTH = 360;
    /**
     * uploadHero treats a null variant as wide and rejects any other string, while removeHero
     * treats everything except "mobile" as a full removal.
     */
    static final String VARIANT_WIDE = "wide";
    static final String VARIANT_MOBILE = "mobile";

    /** Icon names allowed in promises. */
    public static final Set<String> ICONS = Set.of(
            "calendar", "calendar-clock", "search", "file", "document-check", "invoice",
            "analytics", "chart-up", "cart", "flag", "team", "user", "code", "law",
            "home", "heart", "mail", "call", "link");

    /** object-position: left|center|right|<n>% [top|center|bottom|<n>%]. */
    static final Pattern POSITION =
            Pattern.compile("^(left|center|right|(100|[1-9]?[0-9])%)( (top|center|bottom|(100|[1-9]?[0-9])%))?$");

    private final ChannelRoomRepository channels;
    /**
     * Supplies the isAuthor check that gates every operation here.
     */
    private final ChannelPostingGuard guard;
    /** Stores uploads like a group avatar. */
    private final LiveKitController liveKitController;

    /**
     * All three collaborators arrive through the constructor, and the object holds no other state.
     */
    public ChannelBranding(ChannelRoomRepository channels, ChannelPostingGuard guard,
                           LiveKitController liveKitController) {
        this.channels = channels;
        this.guard = guard;
        this.liveKitController = liveKitController;
    }

    // ── GET / PATCH ──────────────────────────────────────────────────────────

    public ResponseEntity<Object> get(String handle, UserPrincipal me) {
        // lower() maps a null handle to "", so the repository never receives null.
        var ch = channels.findByHandle(lower(handle)).orElse(null);
        if (ch == null) return notFound();
        // Existence is checked before authorship, so an unknown handle gives 404 even to a caller
        // who is not an author.
        if (!guard.isAuthor(me.getId(), ch.getRoomId())) return forbidden();
        var out = new LinkedHashMap<String, Object>();
        // Only GET adds roomId; patch and the hero endpoints return view(ch) without it.
        out.put("roomId", ch.getRoomId().toString());
        out.putAll(view(ch));
        return ResponseEntity.ok(out);
    }

    @SuppressWarnings("unchecked")
    public ResponseEntity<Object> patch(String handle, Map<String, Object> body, UserPrincipal me) {
        var ch = channels.findByHandle(lower(handle)).orElse(null);
        if (ch == null) return notFound();
        if (!guard.isAuthor(me.getId(), ch.getRoomId())) return forbidden();

        // The whole body is screened for unknown keys before any field is touched, so one stray
        // key rejects the request with nothing changed.
        for (String key : body.keySet()) {
            if (!Set.of("tagline", "subtitle", "promises", "heroPosition").contains(key))
                return bad("unknown field: " + key);
        }

        // containsKey separates an absent key (field left as is) from a key sent as null or blank,
        // which clears the field because text() returns null.
        if (body.containsKey("tagline")) {
            var v = text(body.get("tagline"));
            // Example: an 81-character tagline fails with 400 ERR_BAD_REQUEST, and the method
            // returns before save.
            if (v != null && v.length() > MAX_TAGLINE) return bad("tagline: up to " + MAX_TAGLINE + " chars");
            ch.setTagline(v);
        }
        if (body.containsKey("subtitle")) {
            var v = text(body.get("subtitle"));
            if (v != null && v.length() > MAX_SUBTITLE) return bad("subtitle: up to " + MAX_SUBTITLE + " chars");
            ch.setSubtitle(v);
        }
        if (body.containsKey("promises")) {
            var raw = body.get("promises");
            // An explicit null clears the promises; an empty list has the same effect below.
            if (raw == null) {
                ch.setPromisesJson(null);
            } else {
                var list = promises(raw);
                // promises() returns null if any entry is invalid, so the whole list is refused
                // rather than partly kept.
                if (list == null)
                    return bad("promises: up to " + MAX_PROMISES + " of {icon?, title (1–" + MAX_PROMISE_TITLE
                            + "), text (1–" + MAX_PROMISE_TEXT + ")}; icon one of " + ICONS);
                // Storing null for an empty list lets readPromises answer List.of() without
                // parsing.
                ch.setPromisesJson(list.isEmpty() ? null : write(list));
            }
        }
        if (body.containsKey("heroPosition")) {
            var v = text(body.get("heroPosition"));
            // The value is matched and stored lower-cased. For example, "Center 40%" is saved as
            // "center 40%". "center  40%" (two spaces) and "101%" fail the pattern.
            if (v != null && !POSITION.matcher(v.toLowerCase(Locale.ROOT)).matches())
                return bad("heroPosition: e.g. \"center 40%\"");
            ch.setHeroPosition(v != null ? v.toLowerCase(Locale.ROOT) : null);
        }

        // Reached only when every sent field passed validation.
        channels.save(ch);
        return ResponseEntity.ok(view(ch));
    }

    // ── hero ─────────────────────────────────────────────────────────────────

    public ResponseEntity<Object> uploadHero(String handle, MultipartFile file, String variant, UserPrincipal me) {
        boolean mobile = VARIANT_MOBILE.equals(variant);
        // The variant is checked before the channel lookup, so a bad variant gives 400 even for an
        // unknown handle.
        if (!mobile && variant != null && !VARIANT_WIDE.equals(variant)) return badHero("variant: wide or mobile");
        var ch = channels.findByHandle(lower(handle)).orElse(null);
        if (ch == null) return notFound();
        if (!guard.isAuthor(me.getId(), ch.getRoomId())) return forbidden();
        if (file == null || file.isEmpty()) return badHero("Hero image is required");
        // Uses the size reported by the multipart upload, before any decoding is attempted.
        if (file.getSize() > MAX_HERO_BYTES)
            return err(HttpStatus.PAYLOAD_TOO_LARGE, "Hero image is too large", "CHANNEL_HERO_TOO_LARGE");
        var type = file.getContentType();
        // The client-declared content type is only checked for the image/ prefix; whether the
        // bytes really decode is decided next.
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/"))
            return badHero("Hero must be an image");

        BufferedImage source;
        // ImageIO.read returns null when no reader recognises the format; a thrown exception is
        // also mapped to null, so both end in the same 400.
        try (var in = file.getInputStream()) { source = ImageIO.read(in); } catch (Exception e) { source = null; }
        if (source == null) return badHero("Hero image is not readable");
        int minWidth = mobile ? MIN_MOBILE_HERO_WIDTH : MIN_HERO_WIDTH;
        if (source.getWidth() < minWidth) return badHero("Hero image: at least " + minWidth + " px wide");

        try {
            if (mobile) {
                // The original is stored too; only the scaled copy is referenced.
                liveKitController.savePublicImageAttachment(file, me.getId());
                // scaleToWidth never upscales, so a 360-px-wide phone frame stays 360 px wide and
                // only wider sources shrink to 1024.
                var small = scaleToWidth(source, HERO_SMALL);
                var smallAsset = liveKitController.savePublicImageAttachment(
                        jpeg(small, "hero-mobile"), me.getId());
                // Only the scaled copy's URL and size are kept for the phone frame; no asset id is
                // recorded for it.
                ch.setHeroMobileUrl(contentUrl(smallAsset.getId()));
                ch.setHeroMobileWidth(small.getWidth());
                ch.setHeroMobileHeight(small.getHeight());
                // The version is the current epoch milliseconds in base 36 and is replaced on
                // every successful upload of either variant.
                ch.setHeroVersion(Long.toString(System.currentTimeMillis(), 36));
                channels.save(ch);
                return ResponseEntity.ok(view(ch));
            }
            // The original's id becomes heroAssetId, while the public heroUrl points at the wide
            // copy.
            var original = liveKitController.savePublicImageAttachment(file, me.getId());
            // Example: a 3000×1500 source gives a 2048×1024 wide copy and a 1024×512 small copy.
            // An 800×600 source yields 800×600 for both copies.
            var wide = scaleToWidth(source, HERO_WIDE);
            var wideAsset = liveKitController.savePublicImageAttachment(jpeg(wide, "hero-wide"), me.getId());
            var small = scaleToWidth(source, HERO_SMALL);
            var smallAsset = liveKitController.savePublicImageAttachment(jpeg(small, "hero-small"), me.getId());

            ch.setHeroAssetId(original.getId());
            ch.setHeroUrl(contentUrl(wideAsset.getId()));
            ch.setHeroSmallUrl(contentUrl(smallAsset.getId()));
            // The recorded dimensions are those of the wide copy, not of the original.
            ch.setHeroWidth(wide.getWidth());
            ch.setHeroHeight(wide.getHeight());
            ch.setHeroVersion(Long.toString(System.currentTimeMillis(), 36));
            channels.save(ch);
            return ResponseEntity.ok(view(ch));
        } catch (Exception e) {
            log.warn("channel hero upload failed for {}", ch.getHandle(), e);
            return err(HttpStatus.INTERNAL_SERVER_ERROR, "Error uploading hero image", "CHANNEL_HERO_UPLOAD_FAILED");
        }
    }

    public ResponseEntity<Object> removeHero(String handle, String variant, UserPrincipal me) {
        var ch = channels.findByHandle(lower(handle)).orElse(null);
        if (ch == null) return notFound();
        if (!guard.isAuthor(me.getId(), ch.getRoomId())) return forbidden();
        // The phone frame is cleared in both branches, before the variant is inspected.
        ch.setHeroMobileUrl(null);
        ch.setHeroMobileWidth(null);
        ch.setHeroMobileHeight(null);
        if (VARIANT_MOBILE.equals(variant)) {
            channels.save(ch);
            return ResponseEntity.ok(view(ch));
        }
        // Clears the whole hero; the stored attachments are not deleted.
        ch.setHeroAssetId(null);
        ch.setHeroUrl(null);
        ch.setHeroSmallUrl(null);
        ch.setHeroWidth(null);
        ch.setHeroHeight(null);
        // heroPosition is left untouched, so it still applies to the next uploaded hero.
        ch.setHeroVersion(null);
        channels.save(ch);
        return ResponseEntity.ok(view(ch));
    }

    /** The branding block of a channel. */
    public static Map<String, Object> view(ChannelRoom ch) {
        // The shared response body for get, patch and both hero endpoints.
        var out = new LinkedHashMap<String, Object>();
        put(out, ch);
        return out;
    }

    /**
     * Writes into a map supplied by the caller, so the branding keys can sit alongside other
     * entries.
     */
    static void put(Map<String, Object> dto, ChannelRoom ch) {
        dto.put("tagline", ch.getTagline());
        dto.put("subtitle", ch.getSubtitle());
        dto.put("promises", readPromises(ch.getPromisesJson()));
        // Whether a hero is shown depends on heroUrl alone, so a phone frame stored without a wide
        // hero is not returned.
        if (ch.getHeroUrl() == null) {
            dto.put("heroImage", null);
        } else {
            var hero = new LinkedHashMap<String, Object>();
            hero.put("url", ch.getHeroUrl());
            // Falls back to the wide URL when no small copy is recorded.
            hero.put("smallUrl", ch.getHeroSmallUrl() != null ? ch.getHeroSmallUrl() : ch.getHeroUrl());
            hero.put("width", ch.getHeroWidth());
            hero.put("height", ch.getHeroHeight());
            // Position comes from PATCH heroPosition, not from the upload.
            hero.put("position", ch.getHeroPosition());
            hero.put("version", ch.getHeroVersion());
            if (ch.getHeroMobileUrl() == null) {
                hero.put("mobile", null);
            } else {
                var m = new LinkedHashMap<String, Object>();
                m.put("url", ch.getHeroMobileUrl());
                m.put("width", ch.getHeroMobileWidth());
                m.put("height", ch.getHeroMobileHeight());
                hero.put("mobile", m);
            }
            dto.put("heroImage", hero);
        }
    }

    // ── validation ───────────────────────────────────────────────────────────

    /**
     * {@code [{icon?, title, text}]}, or {@code null} when anything is invalid. Values are
     * canonicalized (no unknown keys, trimmed, bounded lengths, whitelisted icon).
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> promises(Object raw) {
        // Anything that is not a list, or a list of more than MAX_PROMISES entries, is rejected
        // outright.
        if (!(raw instanceof List<?> items) || items.size() > MAX_PROMISES) return null;
        var out = new ArrayList<Map<String, Object>>();
        for (var item : items) {
            if (!(item instanceof Map<?, ?> map)) return null;
            for (Object key : map.keySet()) {
                // Keys are compared through String.valueOf, so any key other than icon, title or
                // text invalidates the whole list.
                if (!Set.of("icon", "title", "text").contains(String.valueOf(key))) return null;
            }
            // text() accepts non-string values through String.valueOf, so a number 5 becomes the
            // title "5".
            var title = text(map.get("title"));
            var body = text(map.get("text"));
            var icon = text(map.get("icon"));
            // Title and text are required: 1–60 and 1–160 characters after trimming.
            if (title == null || title.length() > MAX_PROMISE_TITLE) return null;
            if (body == null || body.length() > MAX_PROMISE_TEXT) return null;
            // The icon is optional but must match an ICONS entry exactly and case-sensitively, so
            // "Calendar" is refused.
            if (icon != null && !ICONS.contains(icon)) return null;
            // Each output entry always has the same three keys in this order, and icon may be
            // null.
            var p = new LinkedHashMap<String, Object>();
            p.put("icon", icon);
            p.put("title", title);
            p.put("text", body);
            out.add(p);
        }
        return out;
    }

    static List<Map<String, Object>> readPromises(String json) {
        // A null or blank column means no promises.
        if (json == null || json.isBlank()) return List.of();
        try {
            return ChannelAction.MAPPER.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
        } catch (Exception e) {
            // Malformed stored JSON is read as no promises instead of failing the response.
            return List.of();
        }
    }

    private static String write(List<Map<String, Object>> list) {
        try {
            return ChannelAction.MAPPER.writeValueAsString(list);
        } catch (Exception e) {
            // Wraps Jackson's checked exception; patch does not catch it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts any value to a trimmed string, or to null when it is null or blank.
     */
    static String text(Object v) {
        if (v == null) return null;
        var s = String.valueOf(v).trim();
        return s.isEmpty() ? null : s;
    }

    // ── image processing ─────────────────────────────────────────────────────

    static BufferedImage scaleToWidth(BufferedImage source, int maxWidth) {
        // Math.max guards the division below against a zero dimension.
        int w = Math.max(1, source.getWidth()), h = Math.max(1, source.getHeight());
        // Never upscales: the target width is the smaller of the source width and maxWidth.
        int tw = Math.min(w, maxWidth);
        // Height keeps the aspect ratio, is rounded and is at least 1. Example: for 3000×1500 to
        // 2048, 1500 × 2048/3000 gives 1024.
        int th = Math.max(1, Math.round(h * ((float) tw / w)));
        // An opaque RGB buffer drops any alpha channel before JPEG encoding; transparent source
        // pixels land on the buffer's initial black.
        var out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        var g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(source, 0, 0, tw, th, null);
        } finally {
            // Releases the graphics context even if drawing throws.
            g.dispose();
        }
        return out;
    }

    private static MultipartFile jpeg(BufferedImage image, String name) throws IOException {
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        // Example name: "hero-wide-2048.jpg", sent under the form field "file" with type
        // image/jpeg.
        return new InMemoryMultipartFile("file", name + "-" + image.getWidth() + ".jpg",
                "image/jpeg", out.toByteArray());
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static String contentUrl(Object attachmentId) {
        // A relative path built from the stored attachment id, kept on the channel as the public
        // URL.
        return "/v1/attachments/" + attachmentId + "/content";
    }

    private static String lower(String s) {
        // Trims and lower-cases with Locale.ROOT, so handle lookups do not depend on the server's
        // locale.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static ResponseEntity<Object> err(HttpStatus status, String message, String code) {
        // All error bodies go through ChannelPostingGuard.error, so they share one
        // status/message/code shape.
        return ChannelPostingGuard.error(status, message, code);
    }

    private static ResponseEntity<Object> bad(String message) {
        // Settings validation uses the generic ERR_BAD_REQUEST code.
        return err(HttpStatus.BAD_REQUEST, message, "ERR_BAD_REQUEST");
    }

    private static ResponseEntity<Object> badHero(String message) {
        // Upload-side validation uses its own INVALID_CHANNEL_HERO code instead of the generic
        // one.
        return err(HttpStatus.BAD_REQUEST, message, "INVALID_CHANNEL_HERO");
    }

    private static ResponseEntity<Object> notFound() {
        return err(HttpStatus.NOT_FOUND, "Channel not found", "ERR_CHANNEL_NOT_FOUND");
    }

    private static ResponseEntity<Object> forbidden() {
        return err(HttpStatus.FORBIDDEN, "Only the channel author can do this", "ERR_CHANNEL_FORBIDDEN");
    }
}
