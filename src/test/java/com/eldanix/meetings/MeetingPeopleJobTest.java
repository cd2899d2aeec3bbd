/*
 * Tests how the people in a meeting are recorded: a transcript speaker is bound to a person,
 * persons and organizations form a workspace directory, and a mention scan finds their names in
 * the transcript. Speakers left unbound become workspace guests, whom a viewer may list but not
 * rename. Binding requests are refused when fields are missing, when fields conflict, or when a
 * workspace is foreign. Photo candidates come from a Wikimedia stub process whose port is read
 * from jobs/meetings.properties. A portrait scan of a recorded call is expected to find two
 * portraits.
 */
package com.eldanix.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import com.eldanix.ai.AiStubs;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** People in meetings: speakers bound to persons, the directory, mentions found in the transcript, guests, photo search. */
class MeetingPeopleJobTest extends MeetingsJobs {

    @Test
    void speakersDirectoryMentionsAndGuests() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        // The extra line names a person and an organization that are created later, so the mention
        // scan has something to match.
        ok(call("POST", "/v1/meetings/import-from-text", alice, Map.of("title", "Vendor call", "parentId", ws,
                "transcript", TRANSCRIPT + "\nBob: Ask Dmitry Ivanov from Acme about the contract.")));
        String recordingId = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0).path("id").asText();

        // Binding by display name alone creates the person and confirms the binding; the new
        // person's id is then used for the directory and appearance checks.
        JsonNode bound = ok(call("POST", "/v1/meetings/" + recordingId + "/speakers/bind", alice,
                Map.of("speakerKey", "imported:bob", "displayName", "Bob Smith")));
        assertEquals("CONFIRMED", bound.path("binding").path("state").asText());
        String bob = bound.path("person").path("id").asText();
        assertEquals("Bob Smith", ok(call("GET", "/v1/workspaces/" + ws + "/persons", alice, null)).path("persons").get(0).path("displayName").asText());
        // The person's appearances are expected to lead back to the recording the speaker was
        // bound in.
        assertEquals(recordingId, ok(call("GET", "/v1/persons/" + bob + "/appearances", alice, null)).path("appearances").get(0).path("recordingId").asText());

        String acme = ok(call("POST", "/v1/workspaces/" + ws + "/organizations", alice, Map.of("displayName", "Acme"))).path("organization").path("id").asText();
        String dmitry = ok(call("POST", "/v1/workspaces/" + ws + "/persons", alice, Map.of("displayName", "Dmitry Ivanov"))).path("person").path("id").asText();
        assertEquals("Dima", ok(call("POST", "/v1/objects/PERSON/" + dmitry + "/aliases", alice, Map.of("alias", "Dima"))).path("alias").path("alias").asText());
        assertEquals("WORKS_AT", ok(call("POST", "/v1/objects/PERSON/" + dmitry + "/relations", alice,
                Map.of("objectType", "ORGANIZATION", "objectId", acme, "kind", "WORKS_AT"))).path("relation").path("kind").asText());

        // A person and an organization are named in the transcript, and the scan is expected to
        // confirm exactly 2 mentions.
        assertEquals(2, ok(call("POST", "/v1/meetings/" + recordingId + "/mentions/scan", alice, null)).path("confirmed").asInt());
        JsonNode mention = ok(call("GET", "/v1/persons/" + dmitry + "/mentions", alice, null)).path("mentions").get(0);
        assertEquals("Dmitry Ivanov", mention.path("surfaceForm").asText());
        assertEquals(1, ok(call("GET", "/v1/organizations/" + acme, alice, null)).path("organization").path("mentionCount").asInt());
        ok(call("POST", "/v1/meetings/" + recordingId + "/mentions/scan", alice, null));
        // Scanning the same meeting again must leave the organization's count at 1, so repeated
        // scans add no duplicate mentions.
        assertEquals(1, ok(call("GET", "/v1/organizations/" + acme, alice, null)).path("organization").path("mentionCount").asInt(), "a rescan counts nothing twice");

        // speakers not bound to anyone become guests of the workspace
        ok(call("POST", "/v1/meetings/guests/scan?recordingId=" + recordingId, alice, null));
        // The first guest listed is expected to be a speaker that was not bound, since the bound
        // speaker is now a person.
        JsonNode guests = ok(call("GET", "/v1/meetings/guests?workspaceId=" + ws, alice, null)).path("guests");
        assertEquals("Alice", guests.get(0).path("name").asText());

        // a person who may only view the workspace sees its guests but cannot rename them
        String vera = signUp("Vera");
        String veraId = json(call("GET", "/v1/profile/me", vera, null)).path("id").asText();
        // The viewer gets VIEW rights on the workspace item, enough to read the guest list but not
        // to change it.
        assertEquals(200, call("POST", "/v1/access/permissions", alice, Map.of("workspaceItemId", ws, "userId", veraId,
                "accessRight", "VIEW", "accessType", "PRIVATE")).statusCode());
        assertEquals(200, call("GET", "/v1/meetings/guests?workspaceId=" + ws, vera, null).statusCode());
        // A rename by the viewer is refused, and the owner's list below shows that the refused
        // name was not stored.
        assertEquals(403, call("POST", "/v1/meetings/guests/" + guests.get(0).path("id").asText() + "/name", vera,
                Map.of("name", "Mallory")).statusCode());
        assertFalse(ok(call("GET", "/v1/meetings/guests?workspaceId=" + ws, alice, null)).toString().contains("Mallory"));
    }

    @Test
    void bindingRulesAndOutsiders() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        importMeeting(alice, ws, "Closed call");
        String recordingId = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0).path("id").asText();
        String bind = "/v1/meetings/" + recordingId + "/speakers/bind";
        // Either a person id or a display name must come with the speaker key: with neither, with
        // no key, or with both, the answer is 400.
        assertEquals(400, call("POST", bind, alice, Map.of("speakerKey", "imported:bob")).statusCode());
        assertEquals(400, call("POST", bind, alice, Map.of("displayName", "Bob")).statusCode());
        String other = ok(call("POST", "/v1/workspaces/" + ws + "/persons", alice, Map.of("displayName", "Zed"))).path("person").path("id").asText();
        assertEquals(400, call("POST", bind, alice, Map.of("speakerKey", "imported:bob", "personId", other, "displayName", "Bob")).statusCode());

        String bob = signUp("Bob");
        // A user outside the workspace is refused both binding and reading the persons list.
        assertEquals(403, call("POST", bind, bob, Map.of("speakerKey", "imported:bob", "displayName", "Bob")).statusCode());
        assertEquals(403, call("GET", "/v1/workspaces/" + ws + "/persons", bob, null).statusCode());
        String bobsPerson = ok(call("POST", "/v1/workspaces/" + workspaceOf(bob) + "/persons", bob, Map.of("displayName", "Bob"))).path("person").path("id").asText();
        // Even the owner cannot bind a speaker to a person who belongs to another user's
        // workspace; this answers 403.
        assertEquals(403, call("POST", bind, alice, Map.of("speakerKey", "imported:bob", "personId", bobsPerson)).statusCode());
    }

    @Test
    void photoCandidatesComeFromWikidataAndWikipedia() throws Exception {
        // The TSV rows (name, description, file name) are data for the Wikimedia stub; the second
        // row shares the name as a prefix, and the third is another person.
        Path people = Files.createTempFile("people", ".tsv");
        Files.writeString(people, "Ada Lovelace\tEnglish mathematician and writer\tAda Lovelace portrait.jpg\n"
                + "Ada Lovelace Bridge\tbridge over a river\tBridge.jpg\nGrace Hopper\tAmerican computer scientist\tGrace Hopper.jpg\n");
        Properties settings = new Properties();
        settings.load(getClass().getResourceAsStream("/jobs/meetings.properties"));
        // The stub's port comes from the same settings file the server reads, so the server's wiki
        // calls reach this process.
        String port = settings.getProperty("layers.test.meetings.wiki-port");
        Process wiki = AiStubs.start(Integer.parseInt(port), "stubs/WikimediaStub.java", port, people.toString());
        try {
            String alice = signUp("Alice");
            String ada = ok(call("POST", "/v1/workspaces/" + workspaceOf(alice) + "/persons", alice,
                    Map.of("displayName", "Ada Lovelace"))).path("person").path("id").asText();
            JsonNode found = ok(call("GET", "/v1/persons/" + ada + "/photo/candidates?refresh=true&name=Ada%20Lovelace", alice, null));
            // Of the three rows, exactly one candidate is expected: the row whose name equals the
            // requested one.
            assertEquals(1, found.size(), found.toString());
            String image = found.get(0).path("imageUrl").asText();
            assertEquals("http://127.0.0.1:" + port + "/wiki/Special:FilePath/Ada%20Lovelace%20portrait.jpg?width=600", image);
            // choosing it stays refused: no photo is fetched from this machine
            assertEquals("PHOTO_URL_INTERNAL", json(call("PUT", "/v1/persons/" + ada + "/photo", alice, Map.of("imageUrl", image))).path("code").asText());
        } finally {
            // The stub process is stopped even when an assertion fails, so a later run can bind
            // the same port.
            wiki.destroy();
        }
    }

    @Test
    void portraitScanOfARecordedCallFindsTheFace() throws Exception {
        String alice = signUp("Alice");
        String recordingId = recordedCall(alice, signUp("Bob")).path("id").asText();
        // The scan runs on the call recorded from the drawn face and two voices; it must finish as
        // DONE with two portraits.
        JsonNode scan = ok(call("POST", "/v1/meetings/portraits/scan?recordingId=" + recordingId, alice, null));
        assertEquals("DONE", scan.path("status").asText(), scan.toString());
        assertEquals(2, scan.path("portraits").size(), scan.toString());
        // Each portrait URL is expected to be an attachment path whose details the owner can read.
        assertEquals(200, call("GET", scan.path("portraits").get(0).path("url").asText() + "/details", alice, null).statusCode());
    }
}
