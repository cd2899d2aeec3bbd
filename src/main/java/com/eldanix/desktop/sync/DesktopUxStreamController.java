package com.eldanix.desktop.sync;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RequiredArgsConstructor
@RestController
@Profile("desktop")
public class DesktopUxStreamController {

    private final DesktopUxStreamService stream;

    /**
     * serverUrl is a required parameter, so Spring rejects a request without it before the service
     * is called. The emitter is returned open and never times out.
     */
    @GetMapping(value = "/desktop/ux/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream(@RequestParam String serverUrl) {
        return stream.open(serverUrl);
    }
}
