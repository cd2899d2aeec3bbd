/*
 * Serves a server-sent events stream to the local browser. The handler sets event-stream headers,
 * then writes and flushes a ": connected" comment so the client sees the response open at once. It
 * then hands the output stream to DesktopUxSseProxyService.pipe, which relays the remote stream.
 * The request thread stays inside pipe until the relay stops.
 */
package com.eldanix.desktop;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * SSE proxy
 * GET /desktop/ux/old/stream?serverUrl=...
 *
 * Браузеру НЕ нужно локально иметь refresh_token/token.
 */
@Profile("desktop")
@RestController
@RequestMapping("/desktop/ux/old")
@RequiredArgsConstructor
public class DesktopUxSseProxyController {

    private final DesktopUxSseProxyService svc;

    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public void stream(
            @RequestParam("serverUrl") String serverUrl,
            HttpServletResponse resp
    ) throws IOException {
        // The status and headers are set here because the flush below commits the response, after
        // which they can no longer change.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/event-stream");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Connection", "keep-alive");

        ServletOutputStream os = resp.getOutputStream();
        os.print(": connected\n\n");
        os.flush();

        svc.pipe(serverUrl, os);
    }
}
