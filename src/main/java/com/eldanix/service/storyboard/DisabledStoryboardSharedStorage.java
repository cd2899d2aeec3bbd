package com.eldanix.service.storyboard;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Storyboard storage while shared (S3) storage is off, as it is in this build.
 *
 * <p>Every probe reports {@link StoryboardSharedStorage.ReadyOutcome#DISABLED}
 * and every {@code open*} call returns a disabled result.
 */
@Component
public class DisabledStoryboardSharedStorage implements StoryboardSharedStorage {

    /**
     * With ready() false, this profile never reports storyboard files as available.
     */
    @Override
    public StoryboardSharedStorage.ReadyResult probeReady(UUID attachmentId) {
        return new StoryboardSharedStorage.ReadyResult(
            StoryboardSharedStorage.ReadyOutcome.DISABLED);
    }

    /**
     * Every open call returns a disabled result with a null resource.
     */
    @Override
    public StoryboardSharedStorage.OpenResult openVtt(UUID attachmentId) {
        return StoryboardSharedStorage.OpenResult.disabled();
    }

    @Override
    public StoryboardSharedStorage.OpenResult openMeta(UUID attachmentId) {
        return StoryboardSharedStorage.OpenResult.disabled();
    }

    /**
     * sheetIndex is ignored; every index gives the same disabled result.
     */
    @Override
    public StoryboardSharedStorage.OpenResult openSheet(UUID attachmentId, int sheetIndex) {
        return StoryboardSharedStorage.OpenResult.disabled();
    }
}
