package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs search and publication: find a page by its text; label it, publish it and read it without an account, by its aliases too; link expiry. */
class SearchPublicationJobTest extends ItemsJobs {

    @Test
    void searchFindsOnlyWhatTheCallerMayView() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Search");
        String p = page(alice, ws, "Budget", "zebracorn budget figures");
        String hits = "";
        // The index is written by a background worker: wait for it.
        for (int i = 0; i < 60 && !hits.contains(p); i++) {
            if (i > 0) Thread.sleep(500);
            hits = call("POST", "/v1/search?query=zebracorn&workspaceIds=" + ws, alice, Map.of()).body();
        }
        assertTrue(hits.contains(p), hits);
        String mallory = signUp("Mallory");
        assertFalse(call("POST", "/v1/search?query=zebracorn&workspaceIds=" + ws, mallory, Map.of()).body().contains(p));
    }

    @Test
    void searchWithLeadingWildcardFindsThePage() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Search");
        String p = page(alice, ws, "Notes", "quokkaberry harvest notes");
        HttpResponse<String> r = null;
        // The index is written by a background worker: wait for it.
        for (int i = 0; i < 60 && (r == null || !r.body().contains(p)); i++) {
            if (i > 0) Thread.sleep(500);
            r = call("POST", "/v1/search?query=*kaberry&workspaceIds=" + ws, alice, Map.of());
        }
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains(p), r.body());
    }

    @Test
    void aliasesNamePublicPageAndItsLinkCard() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Acme");
        String p = page(alice, ws, "Welcome page", "hello public");
        String draft = page(alice, ws, "Draft", "not yet");
        assertEquals(200, call("PUT", "/v1/confidentiality/PAGE/" + p, alice, Map.of("level", "CLEAR")).statusCode());
        assertEquals(200, call("POST", "/v1/publication/publish?entityId=" + p + "&parentType=PAGE", alice, null).statusCode());
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, call("POST", "/v1/aliases/workspace/" + ws, alice, Map.of("aliasValue", "acme-" + suffix)).statusCode());
        assertEquals(200, call("POST", "/v1/aliases/item/" + p, alice, Map.of("aliasValue", "welcome-" + suffix)).statusCode());
        assertEquals("ERR_ALIAS_EXISTS", json(call("POST", "/v1/aliases/item/" + draft, alice,
                Map.of("aliasValue", "welcome-" + suffix))).path("code").asText());

        String path = "/acme-" + suffix + "/welcome-" + suffix;
        assertTrue(call("GET", "/public" + path, null, null).body().contains("Welcome page"));
        assertEquals("Welcome page", json(call("GET", "/public/unfurl?format=json&uri=" + path, null, null)).path("title").asText());
        assertFalse(call("GET", "/public/unfurl?uri=/acme-" + suffix + "/" + draft, null, null).body().contains("Draft"),
                "an unpublished page gets the generic card");
    }

    @Test
    void publicLinkExpiryNeedsOwnLinkAndBoundedDate() throws Exception {
        String alice = signUp("Alice");
        String a = uploaded(alice, folder(alice, workspace(alice, "Pub"), 1, "Out"), "flyer.txt", "flyer");
        String expiry = "/v1/publication/expiry/" + a + "?parentType=ATTACHMENT";
        String at = Instant.now().plus(Duration.ofDays(30)).truncatedTo(ChronoUnit.SECONDS).toString();
        assertEquals(409, call("PUT", expiry, alice, Map.of("expiresAt", at)).statusCode(), "no public link yet");
        assertEquals(200, call("POST", "/v1/publication/publish?entityId=" + a + "&parentType=ATTACHMENT", alice, null).statusCode());
        assertEquals(200, call("PUT", expiry, alice, Map.of("expiresAt", at)).statusCode());
        assertEquals(at, json(call("GET", expiry, alice, null)).path("expiresAt").asText());
        assertEquals("ERR_EXPIRY_TOO_FAR", json(call("PUT", expiry, alice, Map.of("expiresAt", "2099-01-01T00:00:00Z"))).path("code").asText());
        assertEquals(400, call("PUT", expiry, alice, Map.of("expiresAt", "tomorrow")).statusCode());
        assertEquals(404, call("GET", expiry, signUp("Mallory"), null).statusCode());
    }

    @Test
    void publishNeedsClearLabelThenPageIsPublic() throws Exception {
        String alice = signUp("Alice");
        String p = page(alice, workspace(alice, "Pub"), "Notice", "open notice");
        assertTrue(call("GET", "/v1/public-items/" + p, null, null).statusCode() >= 400, "unpublished pages stay hidden");
        HttpResponse<String> refused = call("POST", "/v1/publication/publish?entityId=" + p + "&parentType=PAGE", alice, null);
        assertEquals(409, refused.statusCode(), "the default AMBER label forbids a public link");
        assertEquals(400, call("PUT", "/v1/confidentiality/PAGE/" + p, alice, Map.of("level", "PINK")).statusCode());
        assertEquals(200, call("PUT", "/v1/confidentiality/PAGE/" + p, alice, Map.of("level", "CLEAR")).statusCode());
        assertEquals(200, call("POST", "/v1/publication/publish?entityId=" + p + "&parentType=PAGE", alice, null).statusCode());
        HttpResponse<String> pub = call("GET", "/v1/public-items/" + p, null, null);
        assertEquals(200, pub.statusCode(), pub.body());
        assertEquals("open notice", json(pub).path("content").asText());
    }

    @Test
    void failedWorkspaceAndItemAliasCanBeRetried() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Combo");
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, call("POST", "/v1/aliases/item/" + page(alice, ws, "Home", "home"), alice,
                Map.of("aliasValue", "home-" + suffix)).statusCode());
        String news = page(alice, ws, "News", "news");
        assertEquals("ERR_ALIAS_EXISTS", json(call("POST", "/v1/aliases/ws-and-item", alice, Map.of("workspaceId", ws,
                "workspaceAliasValue", "combo-" + suffix, "itemId", news, "itemAliasValue", "home-" + suffix))).path("code").asText());
        assertEquals(200, call("POST", "/v1/aliases/ws-and-item", alice, Map.of("workspaceId", ws,
                "workspaceAliasValue", "combo-" + suffix, "itemId", news, "itemAliasValue", "news-" + suffix)).statusCode());
    }

    @Test
    void hierarchyPublishKeepsTheConfidentialityLabel() throws Exception {
        String alice = signUp("Alice");
        String p = page(alice, workspace(alice, "Pub"), "Memo", "inner memo");
        assertEquals(409, call("POST", "/v1/publication/publish/hierarchy/" + p + "?parentType=PAGE", alice, null).statusCode());
        assertTrue(call("GET", "/v1/public-items/" + p, null, null).statusCode() >= 400, "the AMBER page stays hidden");
    }
}
