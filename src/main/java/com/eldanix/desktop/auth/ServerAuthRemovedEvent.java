package com.eldanix.desktop.auth;

import org.springframework.context.ApplicationEvent;

/**
 * Application event carrying the URL of the server whose authentication it
 * concerns.
 */
public class ServerAuthRemovedEvent extends ApplicationEvent {

    private final String serverUrl;

    public ServerAuthRemovedEvent(Object source, String serverUrl) {
        super(source);
        // The URL is stored as given, without trimming or a null check.
        this.serverUrl = serverUrl;
    }

    /**
     * @return the server URL
     */
    public String getServerUrl() {
        return serverUrl;
    }
}
