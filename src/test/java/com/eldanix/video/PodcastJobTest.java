/*
 * Checks podcast generation from a page's text over HTTP. A generate request returns a pending
 * job, which is polled until it completes or fails; the finished job carries a duration and an
 * audio URL that serves MPEG audio and is also recorded against the page. The second test covers a
 * missing title, a user outside the page, another user's job and an unknown job id.
 */
package com.eldanix.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job podcast (podcast.enabled): a page read out as a two-voice dialogue through the model provider stand-in. */
class PodcastJobTest extends VideoJobs {

    @Test
    void pageBecomesAPodcast() throws Exception {
        String alice = signUp("Alice");
        String page = page(alice);
        JsonNode job = json(call("POST", "/v1/podcast/generate", alice, Map.of("pageId", page, "title", "Pets",
                "content", "Cats sleep a lot. Dogs like walks. Birds sing in the morning.")));
        assertEquals("pending", job.path("status").asText(), job.toString());
        // Polls every half second for at most 60 rounds, about thirty seconds, and stops early on
        // either final status.
        for (int i = 0; i < 60 && !"completed".equals(job.path("status").asText()) && !"failed".equals(job.path("status").asText()); i++) {
            Thread.sleep(500);
            job = json(call("GET", "/v1/podcast/jobs/" + job.path("jobId").asText(), alice, null));
        }
        assertEquals("completed", job.path("status").asText(), job.toString());
        assertTrue(job.path("durationSeconds").asDouble() > 0, job.toString());

        // The audio is fetched as bytes directly rather than through call, because the body is
        // binary.
        HttpResponse<byte[]> audio = HTTP.send(HttpRequest.newBuilder(URI.create(url(job.path("audioUrl").asText())))
                .header("Authorization", "Bearer " + alice).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, audio.statusCode());
        assertEquals("audio/mpeg", audio.headers().firstValue("Content-Type").orElse(""));
        // An MPEG audio frame starts with a sync byte of all ones, so the first byte must read
        // 0xFF.
        assertEquals(0xFF, audio.body()[0] & 0xFF, "an MPEG audio frame");
        // The page lookup returns the same audio URL as the job, which ties the result to the
        // page.
        assertEquals(job.path("audioUrl").asText(), json(call("GET", "/v1/podcast/pages/" + page, alice, null)).path("audioUrl").asText());
    }

    @Test
    void incompleteRequestsAndStrangersAreRefused() throws Exception {
        String alice = signUp("Alice");
        String page = page(alice);
        // The body has a page and content but no title, which gives 400.
        assertEquals(400, call("POST", "/v1/podcast/generate", alice, Map.of("pageId", page, "content", "x")).statusCode());
        String mallory = signUp("Mallory");
        assertEquals(403, call("POST", "/v1/podcast/generate", mallory, Map.of("pageId", page, "title", "Mine", "content", "x")).statusCode());
        // This job is made by the page's owner, and the outsider may not read it even by its id.
        String jobId = json(call("POST", "/v1/podcast/generate", alice, Map.of("pageId", page, "title", "T", "content", "Short text."))).path("jobId").asText();
        assertEquals(403, call("GET", "/v1/podcast/jobs/" + jobId, mallory, null).statusCode());
        assertEquals(404, call("GET", "/v1/podcast/jobs/" + java.util.UUID.randomUUID(), alice, null).statusCode());
        // More than one voice is offered, as a two-voice dialogue needs.
        assertTrue(json(call("GET", "/v1/podcast/voices", alice, null)).path("voices").size() > 1);
    }
}
