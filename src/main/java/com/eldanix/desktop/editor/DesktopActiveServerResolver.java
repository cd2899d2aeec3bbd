package com.eldanix.desktop.editor;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Resolves the <em>active</em> server base URL in desktop mode: honour an explicit override if present and
 * it names the server of a stored {@link AuthData} row, otherwise pick the first locally-authenticated
 * {@link AuthData} row with a non-blank server URL.
 */
@Profile("desktop")
@Service
@RequiredArgsConstructor
public class DesktopActiveServerResolver {

    private final AuthDataService authDataService;

    /**
     * Never throws for a failed lookup. An explicit URL resolves only if a stored row names that
     * server. Otherwise the first authenticated row wins, in the order the service lists them.
     */
    public Optional<String> resolve(String serverUrlOrNull) {
        List<AuthData> rows;
        try {
            rows = authDataService.listAllAuthDataWithoutChangingActive();
        } catch (Exception e) {
            rows = List.of();
        }
        if (serverUrlOrNull != null && !serverUrlOrNull.isBlank()) {
            String requested = serverUrlOrNull.trim();
            String requestedKey = normalize(requested);
            boolean known = rows.stream()
                    .filter(row -> row != null)
                    .map(AuthData::getServerUrl)
                    .filter(url -> url != null && !url.isBlank())
                    .anyMatch(url -> normalize(url).equalsIgnoreCase(requestedKey));
            // Returns the caller's trimmed spelling, trailing slashes included, not the stored
            // row's URL.
            return known ? Optional.of(requested) : Optional.empty();
        }
        return rows.stream()
                .filter(row -> row != null && row.isAuthenticated())
                .map(AuthData::getServerUrl)
                .filter(url -> url != null && !url.isBlank())
                .map(String::trim)
                .findFirst();
    }

    private static String normalize(String url) {
        return url.trim().replaceAll("/+$", "");
    }
}
