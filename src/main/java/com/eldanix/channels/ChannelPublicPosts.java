package com.eldanix.channels;

import com.eldanix.livekit.ChatMessagePlaceholders;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.Page;
import com.eldanix.service.ChatPageShareService;
import com.eldanix.service.CommentHtmlSanitizer;
import com.eldanix.service.LiveKitService;
import com.eldanix.service.PageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Публичный блог канала без авторизации: фид и отдельный пост.
 *
 * <p>Отдаёт только посты в публичном SEO-режиме ({@code index} или
 * {@code canonical}); режим {@code inherit} сюда не попадает.
 */
@Profile("!desktop")
@Service
public class ChannelPublicPosts {

    /**
     * Feed page size. A page with fewer rows than this is the last one. A feed of exactly 50 posts
     * still returns a cursor, and the next request returns an empty page.
     */
    static final int PAGE_SIZE = 50;
    /** Режимы, при которых пост вообще можно вывезти наружу. */
    static final Set<String> PUBLIC_MODES = Set.of("index", "canonical");

    private final ChannelRoomRepository channels;
    private final ChannelPostRepository posts;
    private final LiveKitService liveKit;
    private final ChatPageShareService pageShare;
    private final PageService pageService;
    private final ChannelPostStats postStats;
    /**
     * These two are set through optional setters, so either can stay null. Every use checks for
     * null and falls back to the raw action or zero views.
     */
    private ChannelActionPresentation actionPresentation;
    private ChannelPostViews postViews;

    public ChannelPublicPosts(ChannelRoomRepository channels, ChannelPostRepository posts,
                              LiveKitService liveKit, ChatPageShareService pageShare,
                              PageService pageService, ChannelPostStats postStats) {
        this.channels = channels;
        this.posts = posts;
        this.liveKit = liveKit;
        this.pageShare = pageShare;
        this.pageService = pageService;
        this.postStats = postStats;
    }

    /** Опциональная зависимость: без неё действие отдаётся как есть. */
    @Autowired(required = false)
    void setActionPresentation(ChannelActionPresentation actionPresentation) {
        this.actionPresentation = actionPresentation;
    }

    @Autowired(required = false)
    void setPostViews(ChannelPostViews postViews) {
        this.postViews = postViews;
    }

    /**
     * Один пост. 404 и для приватного канала, и для поста вне публичного режима:
     * одно от другого снаружи не отличить.
     */
    public ResponseEntity<Object> post(String handle, UUID postId) {
        ChannelRoom ch = publicChannel(handle).orElse(null);
        // The post must belong to this channel's room. A valid post id from another room gets the
        // same 404 as a missing one.
        ChannelPost post = ch == null || postId == null ? null
                : posts.findById(postId).filter(p -> ch.getRoomId().equals(p.getRoomId())).orElse(null);
        if (post == null || !post.seo().isPublic()) return notFound();
        // A deleted message hides the post even when the post row is public.
        LiveKitChatMessage msg = liveKit.findChatMessage(postId).filter(m -> !m.isDeleted()).orElse(null);
        if (msg == null) return notFound();
        Map<String, Object> out = card(post, msg);
        Map<String, Object> action = present(ChannelAction.fromJson(msg.getChannelAction()));
        out.put("action", action);
        // Null when the message has no channel action.
        out.put("docTitle", action == null ? null : action.get("title"));
        // просмотры полной карточки
        out.put("postStats", Map.of("views",
                postViews == null ? 0L : postViews.count(postId)));
        // счётчик сохранений и признак функции, без состояния читателя:
        // на публичном посте нет вошедшего пользователя
        postStats.add(out, postStats.saves(postId));
        out.put("saves_enabled", postStats.savable(msg));
        // HTML тела отдаётся только для поста-черновика, опубликованного
        // той же страницей, что и сообщение
        boolean draftPage = post.getDraftId() != null
                && post.getPageId() != null && post.getPageId().equals(msg.getPageId());
        // Null for any other post, and also when the page is deleted or fails to load.
        out.put("body_html", draftPage ? bodyHtml(post.getPageId()) : null);
        return ResponseEntity.ok(out);
    }

    /**
     * Фид публичных постов, от новых к старым, с курсорной пагинацией: курсор это
     * {@code published_at} последнего поста страницы в epoch millis.
     */
    public ResponseEntity<Object> list(String handle, String cursor) {
        ChannelRoom ch = publicChannel(handle).orElse(null);
        if (ch == null) return ChannelPostingGuard.error(HttpStatus.NOT_FOUND, "Channel not found", "ERR_CHANNEL_NOT_FOUND");
        // With no cursor, the upper bound is the end of year 9999 (PostgreSQL timestamps cannot
        // hold Long.MAX_VALUE millis), so the feed starts from the newest post.
        Date before = new Date(253402300799999L);
        if (cursor != null && !cursor.isBlank()) {
            try {
                // The bound is strictly "before", so the last post of the previous page is not
                // repeated. Negative millis are accepted; only non-numeric text gives 400.
                before = new Date(Long.parseLong(cursor.trim()));
            } catch (NumberFormatException e) {
                return ChannelPostingGuard.error(HttpStatus.BAD_REQUEST, "cursor: epoch millis", "ERR_BAD_REQUEST");
            }
        }
        List<ChannelPost> rows = posts.findByRoomIdAndSeoModeInAndPublishedAtBeforeOrderByPublishedAtDesc(
                ch.getRoomId(), PUBLIC_MODES, before, PageRequest.of(0, PAGE_SIZE));
        // один запрос на все карточки страницы, а не запрос за карточку
        Map<String, Long> viewCounts = postViews == null ? Map.of()
                : postViews.counts(rows.stream().map(ChannelPost::getMessageId).toList());
        // Cards can be fewer than rows, because posts whose message is deleted are skipped.
        List<Map<String, Object>> list = new ArrayList<>();
        // сохранения тоже одним запросом на страницу, как просмотры
        Map<UUID, Long> saves = postStats.saves(
                rows.stream().map(ChannelPost::getMessageId).toList());
        for (ChannelPost p : rows) {
            LiveKitChatMessage msg = liveKit.findChatMessage(p.getMessageId()).filter(m -> !m.isDeleted()).orElse(null);
            if (msg == null) continue;
            Map<String, Object> c = card(p, msg);
            Map<String, Object> action = present(ChannelAction.fromJson(msg.getChannelAction()));
            // тип действия на карточке, без захода в пост
            c.put("action_type", action == null ? null : action.get("type"));
            c.put("docTitle", action == null ? null : action.get("title"));
            // Views are keyed by the message id string, but saves are keyed by the UUID. Both
            // default to 0 for ids missing from the batch result.
            c.put("postStats", Map.of("views", viewCounts.getOrDefault(p.getMessageId().toString(), 0L)));
            // сохранения ключом по id сообщения
            postStats.add(c, saves.getOrDefault(msg.getId(), 0L));
            c.put("saves_enabled", postStats.savable(msg));
            list.add(c);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("handle", ch.getHandle());
        out.put("posts", list);
        // The cursor comes from the fetched rows, not the built cards. Skipped deleted messages do
        // not end paging early.
        out.put("next_cursor", rows.size() < PAGE_SIZE ? null : String.valueOf(rows.get(rows.size() - 1).getPublishedAt().getTime()));
        return ResponseEntity.ok(out);
    }

    /** Публичный канал или пусто: и несуществующий, и приватный выглядят одинаково. */
    private Optional<ChannelRoom> publicChannel(String handle) {
        if (handle == null) return Optional.empty();
        // Lowercased with Locale.ROOT so the lookup does not depend on the server's default
        // locale. Stored handles must be lowercase to be found.
        return channels.findByHandle(handle.toLowerCase(Locale.ROOT))
                .filter(ChannelRoom::isPublicPreview)
                // канал удалённой комнаты не отдаётся
                .filter(c -> liveKit.findRoomById(c.getRoomId()).filter(r -> !r.isDeleted()).isPresent());
    }

    /** Наружный вид действия; без бина представления действие отдаётся как есть. */
    private Map<String, Object> present(Map<String, Object> action) {
        return actionPresentation == null ? action : actionPresentation.enrich(action);
    }

    /** SEO-карточка поста: заголовок и обложка берутся со страницы, если она есть,
     *  иначе заголовком служит выдержка. */
    private Map<String, Object> card(ChannelPost post, LiveKitChatMessage msg) {
        Map<String, Object> out = new LinkedHashMap<>();
        // плейсхолдеры раскрываются до построения выдержки
        String excerpt = ChannelService.excerpt(ChatMessagePlaceholders.resolve(msg.getMessage()));
        out.put("id", post.getMessageId().toString());
        String title = excerpt;
        String cover = null;
        if (msg.getPageId() != null) {
            Optional<ChatPageShareService.PagePreview> p = pageShare.preview(msg.getPageId());
            if (p.isPresent()) {
                // A null or blank page title keeps the excerpt as the title. The cover is taken
                // from the preview even when the title is not.
                if (p.get().title() != null && !p.get().title().isBlank()) title = p.get().title();
                cover = p.get().cover();
            }
        }
        out.put("title", title);
        out.put("excerpt", excerpt);
        out.put("cover", cover);
        ChannelSeo seo = post.seo();
        Map<String, Object> s = new LinkedHashMap<>();
        // The mode is evaluated at the time of the request, so two calls can return different
        // modes for the same post.
        s.put("mode", seo.effectiveMode(new Date()));
        s.put("canonical_url", seo.canonicalUrl());
        out.put("seo", s);
        out.put("published_at", post.getPublishedAt());
        out.put("valid_until", seo.validUntil());
        return out;
    }

    /** Готовый HTML публичного черновика канала, очищенный и без упоминаний. */
    String bodyHtml(UUID pageId) {
        if (pageId == null) return null;
        // Any load failure yields a null body instead of an error response, so the post itself
        // still renders.
        try {
            Page page = pageService.findPageWithPayloadOrThrow(pageId);
            if (page.isDeleted()) return null;
            pageService.loadExternalContentIfNeeded(page);
            return safeHtml(page.getContentText());
        } catch (Exception e) {
            return null;
        }
    }

    /** Публичный HTML: сначала санитайзер комментариев, затем упоминания
     *  заменяются на «@», чтобы имя не попало на публичную страницу, и
     *  результат проходит relaxed-список без http-картинок, с nofollow-ссылками. */
    static String safeHtml(String html) {
        // Null and blank input are returned unchanged and skip both cleaners.
        if (html == null || html.isBlank()) return html;
        // Mentions are replaced after the first pass and before the final safelist. Otherwise the
        // safelist would strip the marker attributes but leave the name text behind.
        Document doc = Jsoup.parseBodyFragment(CommentHtmlSanitizer.clean(html));
        doc.select("[data-layers-mention], [data-user-id], .mention")
                .forEach(el -> el.replaceWith(new TextNode("@")));
        // For img src, relaxed allows http and https, which leaves only https. For links, only
        // http and https remain, and every kept link gets rel="nofollow ugc".
        Safelist list = Safelist.relaxed()
                .removeProtocols("img", "src", "http")
                .removeProtocols("a", "href", "ftp", "mailto")
                .addEnforcedAttribute("a", "rel", "nofollow ugc");
        return Jsoup.clean(doc.body().html(), list);
    }

    private static ResponseEntity<Object> notFound() {
        return ChannelPostingGuard.error(HttpStatus.NOT_FOUND, "Post not found", "ERR_CHANNEL_POST_NOT_FOUND");
    }
}
