package com.eldanix.sendlink;

import java.util.UUID;

import org.springframework.http.ResponseEntity;

/**
 * Renders the snapshot behind a send link.
 */
@FunctionalInterface
public interface SendLinkSnapshots {

    /**
     * The response for a link at {@code page}, given the client's entity tag.
     */
    ResponseEntity<Object> render(UUID linkId, Integer page, String ifNoneMatch);
}
