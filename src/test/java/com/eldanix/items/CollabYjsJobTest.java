package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job collab-yjs: live co-editing of a page over /ws/collab/{pageId} in the y-protocols sync framing. */
class CollabYjsJobTest extends ItemsJobs {

    /** SyncStep1 of an empty Y.Doc: message sync (0), step 1 (0), state vector [0] as varuint8array. */
    private static final byte[] STEP1 = {0, 0, 1, 0};
    /** Y.encodeStateAsUpdate of a doc where client 1 typed "a" into getText("t"): one struct, no deletes. */
    private static final byte[] UPDATE = {1, 1, 1, 0, 4, 1, 1, 't', 1, 'a', 0};

    @Test
    void editsRelayToOtherEditorsAndReachLaterJoins() throws Exception {
        String alice = signUp("Alice");
        String p = page(alice, workspace(alice, "Collab"), "Shared", "start");

        Client first = join(alice, p);
        first.send(STEP1);
        assertEquals("{\"shouldBootstrap\":true}", first.texts.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {0, 1, 2, 0, 0}, first.next());

        Client second = join(alice, p);
        second.send(STEP1);
        second.next();
        byte[] frame = frame(2, UPDATE);
        first.send(frame);
        assertArrayEquals(frame, second.next());

        Client later = join(alice, p);
        later.send(STEP1);
        assertArrayEquals(frame(1, UPDATE), later.next());
    }

    @Test
    void viewersOnlyReadAndStrangersAreRefused() throws Exception {
        String alice = signUp("Alice");
        String p = page(alice, workspace(alice, "Collab"), "Shared", "start");
        String bob = signUp("Bob");
        call("POST", "/v1/access/add-user?workspaceItemId=" + p + "&userId=" + userId(bob) + "&role=mG&accessRight=VIEW", alice, null);

        Client viewer = join(bob, p);
        viewer.send(frame(2, UPDATE));
        viewer.send(STEP1);
        assertArrayEquals(new byte[] {0, 1, 2, 0, 0}, viewer.next(), "a viewer's update must not be stored");

        ExecutionException refused = assertThrows(ExecutionException.class, () -> join(signUp("Mallory"), p));
        assertTrue(refused.getCause() instanceof WebSocketHandshakeException, refused.toString());
    }

    /** A sync message: type 0, the given sync step, the update as varuint8array (short updates: one length byte). */
    private static byte[] frame(int step, byte[] update) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(step);
        out.write(update.length);
        out.writeBytes(update);
        return out.toByteArray();
    }

    private Client join(String token, String pageId) throws Exception {
        Client c = new Client();
        c.ws = HTTP.newWebSocketBuilder()
                .buildAsync(URI.create(url("/ws/collab/" + pageId + "?token=" + token).replace("http:", "ws:")), c)
                .get(10, TimeUnit.SECONDS);
        return c;
    }

    /** An editor's connection: the binary and text messages the server sent it, in order. */
    private static final class Client implements WebSocket.Listener {
        WebSocket ws;
        final BlockingQueue<byte[]> binaries = new LinkedBlockingQueue<>();
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        private final ByteArrayOutputStream part = new ByteArrayOutputStream();

        void send(byte[] message) {
            ws.sendBinary(ByteBuffer.wrap(message), true).join();
        }

        byte[] next() throws InterruptedException {
            byte[] b = binaries.poll(10, TimeUnit.SECONDS);
            if (b == null) throw new AssertionError("no message from the server");
            return b;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            part.writeBytes(bytes);
            if (last) {
                binaries.add(part.toByteArray());
                part.reset();
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            texts.add(data.toString());
            webSocket.request(1);
            return null;
        }
    }
}
