package com.eldanix.ai.assistant;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Blocks the {@code /v1/assistant} API when the assistant may not run — the
 * module is off or AI is disabled (see {@link AssistantModuleAccess}).
 *
 * <p>The denial is a 403 carrying an {@code error.code} and a message. One
 * endpoint stays open: {@code /v1/assistant/config}.
 */
@Component
public class AssistantModuleFilter extends OncePerRequestFilter {

    private static final String PREFIX = "/v1/assistant";
    private static final String CONFIG_PATH = "/v1/assistant/config";

    private final AssistantModuleAccess module;

    public AssistantModuleFilter(AssistantModuleAccess module) {
        this.module = module;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // A null URI passes through. The config endpoint is excluded by its suffix so it stays
        // reachable while the assistant is disabled.
        String uri = request.getRequestURI();
        // Substring match, so the prefix is found anywhere in the path.
        return uri == null || !uri.contains(PREFIX) || uri.endsWith(CONFIG_PATH);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // When both are off, the module code is the one reported.
        if (!module.isModuleEnabled()) {
            deny(response, AssistantModuleAccess.MODULE_DISABLED_CODE,
                    "Модуль помощника выключен");
            return;
        }
        if (!module.isAiEnabled()) {
            deny(response, AssistantModuleAccess.AI_DISABLED_CODE,
                    "ИИ выключен в настройках установки");
            return;
        }
        chain.doFilter(request, response);
    }

    private static void deny(HttpServletResponse response, String code, String message) throws IOException {
        // The encoding must be set before getWriter is called, otherwise the non-ASCII messages
        // are not written as UTF-8.
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        // No request-derived input is interpolated: both values are fixed
        // constants passed by the callers above.
        response.getWriter().write("{\"error\":{\"code\":\"" + code
                + "\",\"message\":\"" + message + "\"}}");
    }
}
