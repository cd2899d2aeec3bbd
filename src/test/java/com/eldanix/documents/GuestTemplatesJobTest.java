/*
 * Exercises the public template gallery without an account. It lists the templates, opens one by
 * slug, fills its markers through a page draft, and checks that copying needs a token. It also
 * checks that the server-rendered page and the sitemap name the template. An unknown slug must
 * answer 404 and stay out of the sitemap.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** The template gallery: a guest finds a template, fills it in, a member copies it; search engines get its page. */
class GuestTemplatesJobTest extends DocumentsJobTest {

    @Test
    void guestOpensAndFillsTemplateAndMemberCopiesIt() throws Exception {
        JsonNode list = json(call("GET", "/v1/public/templates", null, null)).path("templates");
        // The match is on the raw JSON text, so the slug must appear with exactly this key and
        // quoting.
        assertTrue(list.toString().contains("\"slug\":\"paluwagan-template\""), list.toString());
        JsonNode open = json(call("GET", "/v1/public/templates/paluwagan-template", null, null));
        assertEquals("page", open.path("kind").asText());
        assertTrue(open.path("markdown").asText().contains("[AMOUNT]"));
        assertEquals(404, call("GET", "/v1/public/templates/no-such-template", null, null).statusCode());

        // answers replace the template's markers, escaped as text
        HttpResponse<String> filled = call("POST", "/v1/public/templates/paluwagan-template/page-draft", null,
                Map.of("fill", "{\"amount\":\"500 *pesos*\"}"));
        String md = json(filled).path("markdown").asText();
        // The asterisks come back backslash-escaped, so a filled answer cannot add markdown
        // emphasis. The marker must also be gone from the result.
        assertTrue(md.contains("500 \\*pesos\\*") && !md.contains("[AMOUNT]"), md);
        // The fill must be a JSON object string; a JSON array such as [1] is refused with this
        // code.
        assertEquals("ERR_FILL_INVALID", json(call("POST", "/v1/public/templates/paluwagan-template/page-draft",
                null, Map.of("fill", "[1]"))).path("code").asText());

        String token = signUp("Member");
        // Without a token the copy is refused with 401.
        assertEquals(401, call("POST", "/v1/templates/paluwagan-template/copy", null, null).statusCode());
        HttpResponse<String> copied = call("POST", "/v1/templates/paluwagan-template/copy", token, null);
        assertEquals(200, copied.statusCode(), copied.body());
        assertEquals("page", json(copied).path("kind").asText());

        // The page under /t/ is fetched without a token and must carry the template's title text.
        HttpResponse<String> seo = call("GET", "/t/paluwagan-template", null, null);
        assertEquals(200, seo.statusCode(), seo.body());
        assertTrue(seo.body().contains("Paluwagan group agreement"));
        String sitemap = call("GET", "/sitemap.xml", null, null).body();
        assertTrue(sitemap.contains("/t/paluwagan-template"), sitemap);
        assertFalse(sitemap.contains("no-such-template"));
    }
}
