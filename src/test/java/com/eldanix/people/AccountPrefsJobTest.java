/*
 * Checks the per-person settings endpoints: privacy choices, feature switches, free-form UI
 * preferences, consents and the AI profile key. It also checks the refusals around them. Each test
 * signs up fresh accounts and checks writes both in the response and in a later read.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class AccountPrefsJobTest extends ServerJobTest {

    @Test
    void personSetsPrivacyFeaturesUiPrefsConsentAndAiKey() throws Exception {
        String t = signUp("Pref");
        // " contacts " with spaces and in lower case comes back as CONTACTS. whoCanAddToGroups,
        // never sent, keeps its CONTACTS_AND_COLLEAGUES default.
        JsonNode privacy = json(call("PUT", "/v1/me/privacy", t, Map.of("whoCanDm", " contacts ", "whoCanCall", "NOBODY")));
        assertEquals("CONTACTS", privacy.path("whoCanDm").asText());
        assertEquals("NOBODY", privacy.path("whoCanCall").asText());
        assertEquals("CONTACTS_AND_COLLEAGUES", privacy.path("whoCanAddToGroups").asText());
        assertEquals("NOBODY", json(call("GET", "/v1/me/privacy", t, null)).path("whoCanCall").asText());

        // PATCH changes only smartPasteEnabled; the following GET proves the false value was
        // stored.
        assertFalse(json(call("PATCH", "/v1/me/features", t, Map.of("smartPasteEnabled", false))).path("smartPasteEnabled").asBoolean());
        assertFalse(json(call("GET", "/v1/me/features", t, null)).path("smartPasteEnabled").asBoolean());

        // The body "320" is a bare JSON number stored under the dotted key sidebar.width, while
        // theme holds an object.
        assertEquals(200, call("PUT", "/v1/ui-prefs/sidebar.width", t, "320").statusCode());
        assertEquals(200, call("PUT", "/v1/ui-prefs/theme", t, Map.of("mode", "dark")).statusCode());
        // prefix=side matches the key sidebar.width whole, dot included, and leaves theme out.
        JsonNode side = json(call("GET", "/v1/ui-prefs?prefix=side", t, null));
        assertEquals(320, side.path("sidebar.width").asInt());
        assertFalse(side.has("theme"));
        // Deleting answers 204, and the key is then absent from the full unfiltered list.
        assertEquals(204, call("DELETE", "/v1/ui-prefs/theme", t, null).statusCode());
        assertFalse(json(call("GET", "/v1/ui-prefs", t, null)).has("theme"));

        assertFalse(json(call("GET", "/v1/me/voiceprint-consent", t, null)).path("consented").asBoolean(), "no opt-in yet");
        // Even a refusal (accepted false) is recorded: the loop below finds a MEETING_VOICEPRINT
        // entry among the consents.
        assertEquals(false, json(call("PUT", "/v1/me/voiceprint-consent", t, Map.of("accepted", false))).path("consented").asBoolean());
        JsonNode consents = json(call("GET", "/v1/consents/me", t, null)).path("consents");
        boolean voice = false;
        String personalData = null;
        for (JsonNode c : consents) {
            // The |= keeps voice true once any entry matches. personalData takes the document
            // version of the last PERSONAL_DATA entry.
            voice |= "MEETING_VOICEPRINT".equals(c.path("consentType").asText());
            if ("PERSONAL_DATA".equals(c.path("consentType").asText())) personalData = c.path("documentVersion").asText();
        }
        assertTrue(voice, consents.toString());
        assertEquals("builtin:1.0", personalData, "the configured edition is recorded: " + consents);

        // Both the write and a later read report hasOpenAiKey true.
        assertTrue(json(call("PUT", "/v1/users/me/ai-profile", t, Map.of("openAiApiKey", "sk-test-0123456789abcdef0123456789")))
                .path("hasOpenAiKey").asBoolean());
        assertTrue(json(call("GET", "/v1/users/me/ai-profile", t, null)).path("hasOpenAiKey").asBoolean());
    }

    @Test
    void badValuesAreRefusedAndOthersConsentsAreClosed() throws Exception {
        String t = signUp("Strict");
        String other = signUp("Other");
        String otherId = json(call("GET", "/v1/profile/me", other, null)).path("id").asText();
        // An unknown value comes back as ERR_VALIDATION, and the next read shows whoCanDm still at
        // its default.
        JsonNode bad = json(call("PUT", "/v1/me/privacy", t, Map.of("whoCanDm", "martians")));
        assertEquals("ERR_VALIDATION", bad.path("errorCode").asText());
        assertEquals("CONTACTS_AND_COLLEAGUES", json(call("GET", "/v1/me/privacy", t, null)).path("whoCanDm").asText());
        // An empty consent body is a 400, and reading another account's consents by its id is a
        // 403.
        assertEquals(400, call("PUT", "/v1/me/voiceprint-consent", t, Map.of()).statusCode());
        assertEquals(403, call("GET", "/v1/consents/" + otherId, t, null).statusCode());
    }
}
