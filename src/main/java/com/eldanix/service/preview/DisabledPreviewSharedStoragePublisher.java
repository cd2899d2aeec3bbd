package com.eldanix.service.preview;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component
public class DisabledPreviewSharedStoragePublisher implements PreviewSharedStoragePublisher {

    /**
     * Shared (S3) preview storage is off in this build, so publishing is silently skipped.
     */
    @Override
    public void tryPublishPreviewFile(Path absolutePath) {
    }
}
