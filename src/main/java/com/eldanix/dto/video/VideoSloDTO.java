package com.eldanix.dto.video;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoSloDTO {
    private UUID videoId;
    private UUID attachmentId;

    private String ext;              // mp4,mov,mkv...
    private Long   bytesTotal;

    private Long createdAt;
    private Long uploadDoneAt;
    private Long proxyLqReadyAt;
    private Long proxyHqReadyAt;
    private Long vodReadyAt;
    private Long firstPlayAt;        // primera vez que lo reproduce el usuario

    /** Segundos epoch de la fecha, o 0 si es null. */
    public static long epoch(java.util.Date d) {
        // Integer division drops the milliseconds, so 1234567 ms becomes 1234 s; a null date also
        // yields 0.
        return (d == null) ? 0L : d.getTime() / 1000L;
    }
}
