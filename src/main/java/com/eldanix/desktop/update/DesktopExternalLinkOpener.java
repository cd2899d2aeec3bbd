/*
 * Abstraction for opening a URL externally; implementations may throw any exception.
 */
package com.eldanix.desktop.update;

public interface DesktopExternalLinkOpener {
    void open(String url) throws Exception;
}
