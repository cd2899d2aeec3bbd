package com.eldanix.payload.request;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ссылка на упоминание пользователя с якорем места, где оно сделано. */
@Data @NoArgsConstructor @AllArgsConstructor
public class MentionRef {
    private UUID userId;          // упомянутый
    /**
     * anchorType and anchorId together locate where the mention was made.
     */
    private String anchorType;
    private UUID anchorId;
    private String preview;       // короткий текст отрывка
}
