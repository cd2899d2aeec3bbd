/*
 * Carries one section's title, body text and list of bullet strings.
 */
package com.eldanix.service;

import java.util.List;

public record MeetingEditorialSection(
    String title,
    String body,
    List<String> bullets
) {
}
