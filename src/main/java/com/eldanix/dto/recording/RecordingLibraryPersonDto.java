/*
 * A person in the recording library, given as a user id and a name.
 */
package com.eldanix.dto.recording;

import java.util.UUID;

public record RecordingLibraryPersonDto(UUID userId, String name) {}
