package com.eldanix.network;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Owner check for the network endpoints: the caller is this node's administrator when the admin
 * token filter has put admin claims ({@code typ} = ADMIN) on the request.
 */
@Component
public class NetworkAdminGuard {

    public boolean isAdmin(HttpServletRequest request) {
        Claims claims = claims(request);
        return claims != null && "ADMIN".equalsIgnoreCase(claims.get("typ", String.class));
    }

    /** The administrator's login from the token; the literal "admin" when the request has no claims. */
    public String subject(HttpServletRequest request) {
        Claims claims = claims(request);
        return claims == null || claims.getSubject() == null ? "admin" : claims.getSubject();
    }

    private static Claims claims(HttpServletRequest request) {
        Object value = request == null ? null : request.getAttribute("claims");
        return value instanceof Claims c ? c : null;
    }
}
