/*
 * Contract for publishing a local preview file, given by absolute path, to shared storage.
 */
package com.eldanix.service.preview;

import java.nio.file.Path;

public interface PreviewSharedStoragePublisher {

    void tryPublishPreviewFile(Path absolutePath);
}
