package com.eldanix.desktop.sync;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@Profile("desktop")
public class DesktopUxSnapshotService {

    private final DesktopUxService uxService;

    /**
     * Only delegates to DesktopUxService. The bean exists only under the "desktop" profile.
     */
    public DesktopUxSnapshotDTO snapshot(String serverUrl) {
        return uxService.snapshot(serverUrl);
    }
}
