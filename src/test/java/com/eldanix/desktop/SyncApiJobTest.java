/*
 * Calls the server's sync endpoints the way clients do: init, cursor, push, changes, full and the
 * event stream. It also covers the office-box peer routes, which authenticate with a shared key
 * header instead of a bearer token. Most tests first read nowSeq or maxSeq and then push or read
 * relative to it, so rows from other tests don't interfere. Two device ids shared by the class
 * play a user's two devices: changes pushed as DEVICE_A are read as DEVICE_B. Background indexing
 * and paged scans are awaited with bounded loops.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;

/** Job sync-api: the server side of sync, as the desktop program and other clients drive it. */
class SyncApiJobTest extends ServerJobTest {

    /**
     * Random per run, and static, so every test in the class uses the same two device ids.
     */
    private static final String DEVICE_A = UUID.randomUUID().toString();
    private static final String DEVICE_B = UUID.randomUUID().toString();

    /**
     * cursorSeq tells the server how far the pushing device had synced.
     */
    private HttpResponse<String> push(String token, String device, long cursor, Object changes) throws Exception {
        return call("POST", "/v1/sync/push?deviceId=" + device + "&cursorSeq=" + cursor, token, changes);
    }

    private static Map<String, Object> folderCreate(String folderId, String workspaceId, String opId) throws Exception {
        // data is sent as a JSON string inside the change rather than as a nested object.
        String data = JSON.writeValueAsString(Map.of("id", folderId, "name", "Synced folder",
                "parentId", workspaceId, "parentType", "WORKSPACE"));
        // clientOpId is what a retried push is matched by; the duplicate push below relies on it.
        return Map.of("entityType", "FOLDER", "entityId", folderId, "operation", "CREATE",
                "timestamp", System.currentTimeMillis(), "data", data, "clientOpId", opId);
    }

    /**
     * An empty result means the entity was not delivered in that changes array.
     */
    private static List<JsonNode> entries(JsonNode changes, String entityId) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode c : changes) if (entityId.equals(c.path("entityId").asText())) out.add(c);
        return out;
    }

    @Test
    void pushedFolderReachesTheUsersOtherDeviceOnly() throws Exception {
        String alice = signUp("SyncAlice");
        String bob = signUp("SyncBob");
        HttpResponse<String> init = call("GET", "/v1/sync/init", alice, null);
        assertEquals(200, init.statusCode(), init.body());
        String ws = json(init).path("workspace").path("id").asText();
        // init's workspace must be the user's active one.
        assertEquals(ws, json(init).path("user").path("activeWorkspaceId").asText());
        // nowSeq is the current end of the change log, so anything pushed afterwards lies beyond
        // it.
        long cursor = json(call("GET", "/v1/sync/cursor?deviceId=" + DEVICE_A, alice, null)).path("nowSeq").asLong();

        String folder = UUID.randomUUID().toString();
        HttpResponse<String> pushed = push(alice, DEVICE_A, cursor, List.of(folderCreate(folder, ws, "op-" + folder)));
        assertEquals(200, pushed.statusCode(), pushed.body());
        // Sent again as a client retries: the operation is applied once.
        assertEquals(200, push(alice, DEVICE_A, cursor, List.of(folderCreate(folder, ws, "op-" + folder))).statusCode());

        // DEVICE_B reads from the same cursor and must see the folder exactly once, even after the
        // duplicate push.
        JsonNode onB = json(call("GET", "/v1/sync/changes?deviceId=" + DEVICE_B + "&cursorSeq=" + cursor + "&limit=500", alice, null));
        List<JsonNode> seen = entries(onB, folder);
        assertEquals(1, seen.size(), onB.toString());
        assertEquals("CREATE", seen.get(0).path("operation").asText());
        assertTrue(seen.get(0).path("data").asText().contains("Synced folder"));

        // Bob asks with the same device id and cursor and sees nothing of Alice's folder.
        JsonNode onBob = json(call("GET", "/v1/sync/changes?deviceId=" + DEVICE_B + "&cursorSeq=" + cursor + "&limit=500", bob, null));
        assertTrue(entries(onBob, folder).isEmpty(), onBob.toString());

        // The full listing of the workspace includes the folder as well.
        JsonNode full = json(call("GET", "/v1/sync/full?limit=100&workspaceId=" + ws, alice, null));
        assertTrue(full.toString().contains(folder), full.toString());
    }

    @Test
    void aPageDeletedThroughSyncLeavesSearch() throws Exception {
        String dana = signUp("SyncDana");
        String ws = json(call("GET", "/v1/sync/init", dana, null)).path("workspace").path("id").asText();
        HttpResponse<String> created = call("POST", "/v1/pages/ui", dana, Map.of("title", "Budget",
                "content", "quokkafig budget", "plainText", "quokkafig budget",
                "workspaceId", ws, "parentId", ws, "parentType", 1));
        assertEquals(201, created.statusCode(), created.body());
        String page = json(created).path("id").asText();
        String search = "/v1/search?query=quokkafig&workspaceIds=" + ws;
        String hits = "";
        // The index is written by a background worker: wait for it, before and after the delete.
        for (int i = 0; i < 60 && !hits.contains(page); i++) {
            // No sleep before the first try; 60 tries 500 ms apart give about 30 seconds.
            if (i > 0) Thread.sleep(500);
            hits = call("POST", search, dana, Map.of()).body();
        }
        assertTrue(hits.contains(page), hits);

        long cursor = json(call("GET", "/v1/sync/cursor?deviceId=" + DEVICE_A, dana, null)).path("nowSeq").asLong();
        // A DELETE change carries no data field.
        HttpResponse<String> deleted = push(dana, DEVICE_A, cursor, List.of(Map.of("entityType", "PAGE",
                "entityId", page, "operation", "DELETE", "timestamp", System.currentTimeMillis(),
                "clientOpId", "op-" + page)));
        assertEquals(200, deleted.statusCode(), deleted.body());
        // Sleeps first, since the last read still held the page.
        for (int i = 0; i < 60 && hits.contains(page); i++) {
            Thread.sleep(500);
            hits = call("POST", search, dana, Map.of()).body();
        }
        assertFalse(hits.contains(page), hits);
    }

    @Test
    void staleCursorsForeignUsersAndBadOperationsAreRefused() throws Exception {
        String alice = signUp("SyncCarol");
        // A cursor of -1 is refused with 409 and the code REBOOTSTRAP_REQUIRED.
        HttpResponse<String> stale = call("GET", "/v1/sync/changes?deviceId=" + DEVICE_A + "&cursorSeq=-1", alice, null);
        assertEquals(409, stale.statusCode(), stale.body());
        assertEquals("REBOOTSTRAP_REQUIRED", json(stale).path("code").asText());

        // Asking init for another user's id gets 403, and a cursor request without a token gets
        // 401.
        assertEquals(403, call("GET", "/v1/sync/init?userId=" + UUID.randomUUID(), alice, null).statusCode());
        assertEquals(401, call("GET", "/v1/sync/cursor", null, null).statusCode());

        long cursor = json(call("GET", "/v1/sync/cursor?deviceId=" + DEVICE_A, alice, null)).path("nowSeq").asLong();
        String id = UUID.randomUUID().toString();
        // A folder MOVE is refused with 400 and SYNC_BAD_OPERATION.
        HttpResponse<String> bad = push(alice, DEVICE_A, cursor, List.of(Map.of("entityType", "FOLDER", "entityId", id,
                "operation", "MOVE", "timestamp", 1, "data", "{}")));
        assertEquals(400, bad.statusCode(), bad.body());
        assertEquals("SYNC_BAD_OPERATION", json(bad).path("code").asText());

        List<Map<String, Object>> tooMany = new ArrayList<>();
        // A batch of 1001 entries is refused as too large with 413.
        for (int i = 0; i < 1001; i++) tooMany.add(Map.of("entityType", "FOLDER", "operation", "DELETE"));
        HttpResponse<String> big = push(alice, DEVICE_A, cursor, tooMany);
        assertEquals(413, big.statusCode(), big.body());
    }

    @Test
    void aUserFarBehindOthersWorkCatchesUpPageByPage() throws Exception {
        String carol = signUp("FarBehind");
        String ws = json(call("GET", "/v1/sync/init", carol, null)).path("workspace").path("id").asText();
        long cursor = json(call("GET", "/v1/sync/cursor?deviceId=" + DEVICE_A, carol, null)).path("nowSeq").asLong();
        // The cursor and since are taken before the other user's work, so all of that work lies
        // after them.
        long since = System.currentTimeMillis();
        String other = signUp("BusyOther");
        String otherWs = json(call("GET", "/v1/sync/init", other, null)).path("workspace").path("id").asText();
        List<Map<String, Object>> work = new ArrayList<>();
        // 120 folder creations by another user fill the log around Carol's single change, and none
        // of them is hers.
        for (int i = 0; i < 120; i++) work.add(folderCreate(UUID.randomUUID().toString(), otherWs, "op-" + UUID.randomUUID()));
        assertEquals(200, push(other, UUID.randomUUID().toString(), cursor, work).statusCode());
        String mine = UUID.randomUUID().toString();
        assertEquals(200, push(carol, DEVICE_A, cursor, List.of(folderCreate(mine, ws, "op-" + mine))).statusCode());

        // A scan reads at most 200 rows (jobs/desktop.properties): short of the end it names the seq it reached.
        List<JsonNode> got = new ArrayList<>();
        // Each page asks for 50 entries from the cursor. The cursor moves to the highest seq
        // received and, when X-Sync-Scan-Seq is present, to the seq the scan reached, so a page
        // with few or no entries of Carol's still moves forward. For example, a scan that reads
        // 200 rows and finds one of Carol's returns that entry plus the header, and the next
        // request starts from the larger of the two.
        for (int pages = 1; ; pages++) {
            HttpResponse<String> r = call("GET", "/v1/sync/changes?deviceId=" + DEVICE_B + "&cursorSeq=" + cursor + "&limit=50", carol, null);
            assertEquals(200, r.statusCode(), r.body());
            java.util.Optional<String> reached = r.headers().firstValue("X-Sync-Scan-Seq");
            for (JsonNode c : json(r)) {
                got.add(c);
                cursor = Math.max(cursor, c.path("seq").asLong());
            }
            // No scan header and fewer than 50 entries means the end of the log was reached.
            if (reached.isEmpty() && json(r).size() < 50) break;
            cursor = Math.max(cursor, reached.map(Long::parseLong).orElse(cursor));
            // Twenty pages is the bound before the test fails.
            assertTrue(pages < 20, "no end after " + pages + " pages");
        }
        // Carol's folder arrives exactly once across all pages.
        assertEquals(1, entries(JSON.valueToTree(got), mine).size());
        // Reading by timestamp reports in X-Sync-Scan-Ts the time it scanned to, which must be
        // later than since; orElse("0") makes a missing header fail.
        HttpResponse<String> byTime = call("GET", "/v1/sync/changes?deviceId=" + DEVICE_B + "&lastKnownTs=" + since + "&limit=50", carol, null);
        assertTrue(Long.parseLong(byTime.headers().firstValue("X-Sync-Scan-Ts").orElse("0")) > since, byTime.body());
    }

    /**
     * Sends only the shared key header, with no Authorization; a null body goes out empty.
     */
    private HttpResponse<String> officeBox(String method, String path, String key, Object body) throws Exception {
        java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url("/v1/office-box/sync" + path)))
                .header("Content-Type", "application/json").header("X-Office-Box-Key", key);
        b.method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
                : java.net.http.HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void officeBoxPeerPushesOnceWithTheSharedKeyAndReadsChangesBack() throws Exception {
        // This key is accepted where wrong-key gets 401, so it matches the key the test server
        // uses.
        String key = "office-box-test-shared-secret-0123456789";
        String alice = signUp("BoxAlice");
        JsonNode init = json(call("GET", "/v1/sync/init", alice, null));
        String ws = init.path("workspace").path("id").asText();
        String user = init.path("user").path("id").asText();
        assertEquals(401, officeBox("GET", "/cursor", "wrong-key", null).statusCode());
        // maxSeq is the end of the log before the push; changes are read after it.
        long after = json(officeBox("GET", "/cursor", key, null)).path("maxSeq").asLong();

        String folder = UUID.randomUUID().toString();
        String data = JSON.writeValueAsString(Map.of("id", folder, "name", "From box B", "parentId", ws, "parentType", "WORKSPACE"));
        // The op names its origin node, origin operation id and acting user; sent twice, it counts
        // once as accepted and once as a duplicate.
        Map<String, Object> op = Map.of("originNodeId", "office-box-b", "originOperationId", "op-" + folder, "cursorSeq", 1,
                "actorUserId", user, "entityType", "FOLDER", "entityId", folder, "operation", "CREATE", "data", data,
                "timestamp", System.currentTimeMillis());
        HttpResponse<String> pushed = officeBox("POST", "/push", key, List.of(op));
        assertEquals(200, pushed.statusCode(), pushed.body());
        assertEquals(1, json(pushed).path("accepted").asInt());
        assertEquals(1, json(officeBox("POST", "/push", key, List.of(op))).path("duplicates").asInt());

        // The peer reads the change log back and finds the operation by its origin id.
        JsonNode changes = json(officeBox("GET", "/changes?afterSeq=" + after + "&limit=200", key, null));
        assertTrue(changes.toString().contains("op-" + folder), changes.toString());
        // The user's own devices also get exactly one CREATE for the folder.
        JsonNode onAlice = json(call("GET", "/v1/sync/changes?deviceId=" + DEVICE_B + "&cursorSeq=" + after + "&limit=500", alice, null));
        assertEquals(1, entries(onAlice, folder).stream().filter(c -> "CREATE".equals(c.path("operation").asText())).count());
    }

    @Test
    void officeBoxPeerReadsAPushedOperationThatChangedNothingHere() throws Exception {
        String key = "office-box-test-shared-secret-0123456789";
        String user = json(call("GET", "/v1/sync/init", signUp("BoxBob"), null)).path("user").path("id").asText();
        long after = json(officeBox("GET", "/cursor", key, null)).path("maxSeq").asLong();
        // The folder never existed, so the delete changes nothing here, yet it is accepted and
        // still shows in the peer's change feed.
        String gone = UUID.randomUUID().toString();
        Map<String, Object> op = Map.of("originNodeId", "office-box-b", "originOperationId", "op-" + gone, "cursorSeq", 1,
                "actorUserId", user, "entityType", "FOLDER", "entityId", gone, "operation", "DELETE",
                "timestamp", System.currentTimeMillis());
        assertEquals(1, json(officeBox("POST", "/push", key, List.of(op))).path("accepted").asInt());
        JsonNode changes = json(officeBox("GET", "/changes?afterSeq=" + after + "&limit=200", key, null));
        assertTrue(changes.toString().contains("op-" + gone), changes.toString());
    }

    @Test
    void streamPokesTheUsersDeviceWhenItsWorkspaceChanges() throws Exception {
        String alice = signUp("StreamAlice");
        String ws = json(call("GET", "/v1/sync/init", alice, null)).path("workspace").path("id").asText();
        // The stream is read as raw bytes so that a separate thread can consume its lines while
        // the test waits.
        java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url("/v1/sync/stream?deviceId=" + UUID.randomUUID())))
                .header("Authorization", "Bearer " + alice).header("Accept", "text/event-stream").build();
        java.io.InputStream in = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream()).body();
        java.util.concurrent.BlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        // The reader thread puts each line into a queue; as a daemon, a stalled read can't keep
        // the JVM alive.
        Thread reader = new Thread(() -> new java.io.BufferedReader(new java.io.InputStreamReader(in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        try {
            // The stream opens with a hello event before any workspace change.
            assertTrue(awaitLine(lines, "hello"), "no hello event");
            call("POST", "/v1/pages/ui", alice, Map.of("title", "Poke me", "content", "x", "plainText", "x",
                    "workspaceId", ws, "parentId", ws, "parentType", 1));
            // Creating a page in the workspace must bring a stream line that names the workspace
            // id.
            assertTrue(awaitLine(lines, ws), "no poke for workspace " + ws);
        } finally {
            // Closing the input stream ends the reader thread's loop.
            in.close();
        }
    }

    private static boolean awaitLine(java.util.concurrent.BlockingQueue<String> lines, String part) throws InterruptedException {
        // Waits up to 30 seconds, polling the queue 500 ms at a time; lines that don't contain
        // part are dropped.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            String line = lines.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line != null && line.contains(part)) return true;
        }
        return false;
    }

    @Test
    void syncInitLeavesTheTwoFactorSecretOut() throws Exception {
        String dora = signUp("SyncDora");
        // Enabling TOTP gives the user a secret, which init must still leave out of the user
        // object.
        assertEquals(200, call("POST", "/v1/me/totp", dora, null).statusCode());
        JsonNode user = json(call("GET", "/v1/sync/init", dora, null)).path("user");
        assertTrue(user.has("id") && !user.has("totpSecret"), user.toString());
    }
}
