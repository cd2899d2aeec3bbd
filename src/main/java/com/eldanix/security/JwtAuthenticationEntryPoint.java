/*
 * Answers requests that fail authentication with a 401 JSON error, after recording the denial in
 * the audit log when the request path maps to an auditable item.
 */
package com.eldanix.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.audit.AuditService;
import com.eldanix.audit.AuditTargetResolver;
import com.eldanix.payload.response.ApiErrorResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class JwtAuthenticationEntryPoint implements AuthenticationEntryPoint {
	private final AuditService auditService;
	private final AuditTargetResolver auditTargetResolver;

	public JwtAuthenticationEntryPoint(AuditService auditService, AuditTargetResolver auditTargetResolver) {
		this.auditService = auditService;
		this.auditTargetResolver = auditTargetResolver;
	}

	@Override
	public void commence(
			HttpServletRequest request,
			HttpServletResponse response,
			AuthenticationException authException) throws IOException, ServletException {

		// If the response is already committed, don't try to set status/headers/body.
		if (response.isCommitted()) {
			return;
		}

		// The denial is recorded only when the path resolves to an item target; the first argument
		// and one later argument are passed as null.
		try {
			String path = request != null ? request.getRequestURI() : null;
			auditTargetResolver.resolveFromPath(path)
					.ifPresent(t -> auditService.logDenied(null, t.itemId(), t.itemType(), null, request, 401, "UNAUTHORIZED"));
		} catch (Exception ignored) {
			// auditing must never break error handling
		}

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

        // For example, an exception message "Full authentication is required" gives the message
        // "UNAUTHORIZED: Full authentication is required", the code ERR_UNAUTHORIZED and false as
        // the first field.
        ApiErrorResponse apiError = new ApiErrorResponse(
                false,
                "UNAUTHORIZED: " + authException.getMessage(),
                "ERR_UNAUTHORIZED"
        );
        
        // A new mapper with default settings is built on each call, so configuration on any shared
        // application mapper does not apply to this body.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValue(response.getOutputStream(), apiError);
	}
}
