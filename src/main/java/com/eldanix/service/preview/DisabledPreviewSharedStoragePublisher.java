package com.eldanix.service.preview;

import java.nio.file.Path;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!server")
public class DisabledPreviewSharedStoragePublisher implements PreviewSharedStoragePublisher {

    /**
     * Does nothing outside the "server" profile, so publishing is silently skipped.
     */
    @Override
    public void tryPublishPreviewFile(Path absolutePath) {
    }
}
