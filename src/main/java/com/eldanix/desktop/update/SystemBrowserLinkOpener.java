package com.eldanix.desktop.update;

import java.awt.Desktop;
import java.net.URI;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Opens links in the system's default browser. Where the machine has no desktop to open it on
 * (a headless run), the call fails and the caller reports the failure.
 */
@Component
@Profile("desktop")
public class SystemBrowserLinkOpener implements DesktopExternalLinkOpener {

    @Override
    public void open(String url) throws Exception {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new UnsupportedOperationException("no desktop browser on this machine");
        }
        Desktop.getDesktop().browse(URI.create(url));
    }
}
