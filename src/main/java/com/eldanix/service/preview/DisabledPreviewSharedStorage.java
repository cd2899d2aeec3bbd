package com.eldanix.service.preview;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Active in every profile except "server", so open and probe always report DISABLED and never hand
 * out a resource.
 */
@Component
@Profile("!server")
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
