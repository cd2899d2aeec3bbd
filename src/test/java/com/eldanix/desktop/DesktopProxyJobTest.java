/*
 * Checks that calls to the desktop program on /v1 routes reach the server with the stored session
 * and come back unchanged. Each test signs a fresh desktop account in. It then compares what the
 * desktop answers with what the server answers when called directly. The tests also cover
 * refreshing a session the server has logged out, an encoded path segment, and joining a server
 * event stream again after a reset. The last test saves a session row in the desktop's
 * AuthDataRepository that points at a local socket, and removes it afterwards.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;

import org.junit.jupiter.api.Test;

/** Job desktop-proxy: routes the desktop program forwards to its server with the stored session. */
class DesktopProxyJobTest extends DesktopJobs {

    @Test
    void uiPreferencesSetOnTheDesktopAreKeptOnTheServer() throws Exception {
        // The token field of the sign-in answer serves both direct server calls and calls through
        // the desktop.
        String token = signInDesktop(desktopAccount()).path("token").asText();
        HttpResponse<String> put = desktop("PUT", "/v1/ui-prefs/sidebar", token, "{\"collapsed\":true}");
        assertEquals(200, put.statusCode(), put.body());
        // Reading the preference from the server itself proves the PUT was forwarded rather than
        // kept only on the desktop.
        assertEquals(true, json(call("GET", "/v1/ui-prefs", token, null)).path("sidebar").path("collapsed").asBoolean());
        // The same read through the desktop checks that GET is forwarded too.
        assertEquals(true, json(desktop("GET", "/v1/ui-prefs", token, null)).path("sidebar").path("collapsed").asBoolean());
        // The server's refusal comes back through the desktop program as it is.
        HttpResponse<String> bad = desktop("PUT", "/v1/ui-prefs/sidebar", token, "not json{");
        // A malformed body gets the server's 400 as is, not a status chosen by the desktop.
        assertEquals(400, bad.statusCode(), bad.body());
        // Other forwarded route families only need to answer 200 here.
        assertEquals(200, desktop("GET", "/v1/favorites/rooms", token, null).statusCode());
        assertEquals(200, desktop("GET", "/v1/notifications/room-prefs", token, null).statusCode());
        String ws = json(call("GET", "/v1/me", token, null)).path("activeWorkspaceId").asText();
        // The rooms answer is compared by status and element count, not by content, so the check
        // holds whatever rooms the workspace has.
        HttpResponse<String> rooms = call("GET", "/v1/livekit/rooms?workspaceId=" + ws, token, null);
        HttpResponse<String> viaDesktop = desktop("GET", "/v1/livekit/rooms?workspaceId=" + ws, token, null);
        assertEquals(rooms.statusCode(), viaDesktop.statusCode(), viaDesktop.body());
        assertEquals(json(rooms).size(), json(viaDesktop).size(), viaDesktop.body());
    }

    @Test
    void aTokenTheServerRefusedIsRefreshedAndTheCallAnswers() throws Exception {
        signInDesktop(desktopAccount());
        // Five rounds show that refreshing works again and again, not only on the first refusal.
        for (int i = 0; i < 5; i++) {
            // Each round reads the token the desktop stores for this server, which the previous
            // round's refresh may have replaced.
            String token = json(desktop("GET", "/desktop/auth-data/get?serverUrl=" + enc(server()), null, null)).path("token").asText();
            // Logging the stored token out on the server makes the server refuse it, so the next
            // forwarded call meets a refusal.
            assertEquals(200, call("POST", "/v1/auth/logout", token, null).statusCode());
            // This call carries the refused token, so a 200 shows the desktop got a fresh session
            // and answered with it.
            HttpResponse<String> pins = desktop("GET", "/v1/dm/pins", token, null);
            assertEquals(200, pins.statusCode(), "refusal " + i + ": " + pins.body());
        }
    }

    @Test
    void aPreferenceKeyWithASpaceReachesTheServerAsTyped() throws Exception {
        String token = signInDesktop(desktopAccount()).path("token").asText();
        // %20 goes out encoded, and the server must store the key with a plain space, so
        // forwarding must neither double-encode the segment nor drop it.
        HttpResponse<String> put = desktop("PUT", "/v1/ui-prefs/board%20view", token, "{\"zoom\":2}");
        assertEquals(200, put.statusCode(), put.body());
        // Looking up "board view" on the server confirms the name arrived decoded.
        assertEquals(2, json(call("GET", "/v1/ui-prefs", token, null)).path("board view").path("zoom").asInt());
    }

    @Test
    void theServersEventStreamIsJoinedAgainAfterTheServerResetsIt() throws Exception {
        String token = signInDesktop(desktopAccount()).path("token").asText();
        // The repository comes from the running desktop context, so rows saved here are the ones
        // the desktop reads.
        AuthDataRepository auths = DesktopProgram.bean(AuthDataRepository.class);
        // Port 0 picks a free port, and binding to loopback keeps the socket local.
        try (ServerSocket remote = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String srv = "http://127.0.0.1:" + remote.getLocalPort();
            // A stored session for the socket's URL gives the desktop a server to follow for this
            // request; the finally block deletes it.
            AuthData auth = auths.save(new AuthData(srv, "stream", "", "remote-token"));
            // The stand-in server sends one event and resets the connection, then sends a second one.
            Thread.ofVirtual().start(() -> {
                // Two connections are served in turn, so seeing "two" proves the desktop opened a
                // second connection after the first was reset.
                for (String event : new String[] {"one", "two"}) {
                    try (Socket s = remote.accept()) {
                        // Reads the request headers up to the blank line and discards them;
                        // count() only forces the lazy stream.
                        new BufferedReader(new InputStreamReader(s.getInputStream())).lines().takeWhile(l -> !l.isEmpty()).count();
                        // A minimal HTTP/1.1 answer with an event-stream content type and one data
                        // line ended by a blank line.
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\ndata: " + event + "\n\n")
                                .getBytes(StandardCharsets.UTF_8));
                        // Linger on with a zero timeout makes close send a TCP reset instead of a
                        // normal close, so the desktop sees an abrupt drop.
                        if ("one".equals(event)) s.setSoLinger(true, 0);
                    } catch (Exception ignored) {
                    }
                }
            });
            // ofLines hands the body over line by line as it arrives, so the check can finish once
            // the second event shows up.
            HttpResponse<Stream<String>> r = HTTP.send(HttpRequest.newBuilder(URI.create(DesktopProgram.url(
                    "/desktop/ux/old/stream?serverUrl=" + enc(srv)))).header("Authorization", "Bearer " + token).build(),
                    HttpResponse.BodyHandlers.ofLines());
            try (Stream<String> lines = r.body()) {
                // anyMatch stops at the first match; it returns false only once the stream ends
                // without "data: two".
                assertTrue(lines.anyMatch("data: two"::equals));
            } finally {
                // The session row is removed even when the assertion fails, so later tests don't
                // see this server.
                auths.delete(auth);
            }
        }
    }
}
