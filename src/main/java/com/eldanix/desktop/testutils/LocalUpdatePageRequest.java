package com.eldanix.desktop.testutils;

import lombok.Data;

@Data
public class LocalUpdatePageRequest {
    private String serverUrl;
    private String pageId;
    private String title;
    private String content;
    private Long version;
}
