package com.eldanix.desktop.update;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Outcome of a local desktop update action such as opening the download page. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DesktopUpdateActionResponse {
    private boolean success;
    private String action;
    private String message;
    private String serverUrl;
    private String downloadUrl;
    private long performedAtMs;
}
