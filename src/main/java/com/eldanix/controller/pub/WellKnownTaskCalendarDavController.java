/*
 * Answers the two discovery paths with a 308 whose Location is the matching DAV root, so a client
 * that follows it repeats the same method and body at the new address.
 */
package com.eldanix.controller.pub;

import com.eldanix.util.PublicRequestUrlUtils;

import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// Redirects the well-known CalDAV/CardDAV discovery paths to the DAV endpoints.
@RestController
@RequestMapping("/.well-known")
public class WellKnownTaskCalendarDavController {
    /**
     * With no method attribute, this mapping and the one below match any request method that
     * reaches the controller.
     */
    @RequestMapping("/caldav")
    public ResponseEntity<Void> redirectToTaskCalendarDav() {
        return permanentRedirect("/caldav/");
    }

    @RequestMapping("/carddav")
    public ResponseEntity<Void> redirectToContactsDav() {
        return permanentRedirect("/carddav/");
    }

    private ResponseEntity<Void> permanentRedirect(String path) {
        // The target is the current context path with the trailing-slash path appended; URI.create
        // throws IllegalArgumentException if that text is not a valid URI.
        URI location = URI.create(PublicRequestUrlUtils.currentContextPathWith(path));
        return ResponseEntity.status(HttpStatus.PERMANENT_REDIRECT)
                .header("Location", location.toString())
                .build();
    }
}
