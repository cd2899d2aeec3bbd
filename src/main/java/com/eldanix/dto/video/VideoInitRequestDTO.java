/*
 * Request body for starting an upload, with the parent's id and type, the file's name, content
 * type and size, and a flag.
 */
package com.eldanix.dto.video;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoInitRequestDTO {
    private String parentId;
    private String parentType;
    private FileMeta file;
    /**
     * This is boxed, so null means the client left the flag out.
     */
    private Boolean autogenDisabled;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileMeta {
        private String originalFileName;
        private String contentType;
        private Long bytesTotal;
    }
}
