package com.eldanix.service.preview;

import org.springframework.stereotype.Component;

/**
 * Shared (S3) preview storage is off in this build, so open and probe always report DISABLED and
 * never hand out a resource; previews are served from local disk.
 */
@Component
public class DisabledPreviewSharedStorage implements PreviewSharedStorage {

    @Override
    public OpenResult open(String storagePath) {
        return OpenResult.disabled();
    }

    @Override
    public ProbeResult probe(String storagePath) {
        return ProbeResult.disabled();
    }
}
