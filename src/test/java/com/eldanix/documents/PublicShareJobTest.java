/*
 * Shares a page by public link without an account and checks the recipient's side. The create
 * reply gives a code and a URL ending in share=code. Opening the share marks it opened, and a
 * reply is echoed back. A second test sends malformed requests and expects a specific error code
 * for each bad field.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** A page shared by public link: the recipient opens and answers; the sender sees it opened. */
class PublicShareJobTest extends DocumentsJobTest {

    @Test
    void pageSharedByLinkIsOpenedAndAnswered() throws Exception {
        HttpResponse<String> created = call("POST", "/v1/public/share", null, Map.of("kind", "page", "mode", "view",
                "slug", "invoice-1", "page", Map.of("title", "Invoice", "blocks",
                        List.of(Map.of("type", "p", "text", "Pay 100")))));
        assertEquals(201, created.statusCode(), created.body());
        String code = json(created).path("code").asText();
        // The returned URL carries the code as its share parameter, at the very end.
        assertTrue(json(created).path("url").asText().endsWith("share=" + code));

        JsonNode opened = json(call("GET", "/v1/public/share/" + code, null, null));
        assertEquals("Invoice", opened.path("page").path("title").asText());
        // The status is checked after the open above, so it must already report opened.
        JsonNode status = json(call("GET", "/v1/public/share/" + code + "/status", null, null));
        assertTrue(status.path("opened").asBoolean());
        HttpResponse<String> reply = call("POST", "/v1/public/share/" + code + "/reply", null,
                Map.of("answer", "agree", "name", "Bob"));
        assertEquals(200, reply.statusCode(), reply.body());
        // The reply echoes the chosen answer back.
        assertEquals("agree", json(reply).path("answer").asText());
    }

    @Test
    void shapeErrorsAreRefused() throws Exception {
        HttpResponse<String> kind = call("POST", "/v1/public/share", null, Map.of("kind", "video", "mode", "view", "slug", "x"));
        assertEquals(400, kind.statusCode());
        // An unsupported kind is rejected with 400 and ERR_SHARE_KIND.
        assertEquals("ERR_SHARE_KIND", json(kind).path("error").asText());
        HttpResponse<String> slug = call("POST", "/v1/public/share", null, Map.of("kind", "page", "mode", "view",
                "slug", "../etc", "page", Map.of("title", "x")));
        // A slug containing dots and a slash is refused with ERR_SHARE_SLUG.
        assertEquals("ERR_SHARE_SLUG", json(slug).path("error").asText());
        HttpResponse<String> page = call("POST", "/v1/public/share", null, Map.of("kind", "page", "mode", "view",
                "slug", "ok-slug", "page", List.of("not", "an", "object")));
        // The page must be a JSON object; a list is refused with ERR_SHARE_PAGE.
        assertEquals("ERR_SHARE_PAGE", json(page).path("error").asText());
        HttpResponse<String> reminder = call("POST", "/v1/public/share", null, Map.of("kind", "page", "mode", "view",
                "slug", "ok-slug", "page", Map.of("title", "x"), "remindIfUnopened", true));
        // A reminder for an unopened share needs an account, so asking for one without a token
        // gives 401.
        assertEquals(401, reminder.statusCode());
        // An unknown code is answered with 404.
        assertEquals(404, call("GET", "/v1/public/share/nosuchcode000000000000000", null, null).statusCode());
    }
}
