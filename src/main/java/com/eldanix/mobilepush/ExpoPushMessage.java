/*
 * One Expo push row; null channelId and categoryId are left out when sent.
 */
package com.eldanix.mobilepush;

import java.util.Map;

public record ExpoPushMessage(
        String to,
        String title,
        String body,
        Map<String, Object> data,
        String channelId,
        String categoryId
) {
}
