package com.eldanix.ai.registry;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/** Настройки ИИ не приняты: сообщение и список того, чего не хватает (409). */
public class AiConfigRefused extends ResponseStatusException {

    private final List<String> missing;

    public AiConfigRefused(String message, List<String> missing) {
        super(HttpStatus.CONFLICT, message);
        this.missing = List.copyOf(missing);
    }

    public List<String> missing() {
        return missing;
    }
}
