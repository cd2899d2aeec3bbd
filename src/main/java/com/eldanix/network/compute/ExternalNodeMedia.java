package com.eldanix.network.compute;

import com.eldanix.model.Attachment;
import com.eldanix.model.VideoAsset;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Media a neighbouring node lent this installation for work. It is stored like any attachment and
 * video, owned by the fixed {@link #OWNER_ID} that no real user has, which is how it is told apart
 * from this installation's own library.
 */
public final class ExternalNodeMedia {

    /** Owner of every attachment and video asset holding borrowed media. */
    public static final UUID OWNER_ID =
            UUID.nameUUIDFromBytes("layers:network:external-node-media".getBytes(StandardCharsets.UTF_8));

    private ExternalNodeMedia() {
    }

    public static boolean isExternalNodeMedia(Attachment attachment) {
        return attachment != null && OWNER_ID.equals(attachment.getOwnerId());
    }

    public static boolean isExternalNodeMedia(VideoAsset video) {
        return video != null && OWNER_ID.equals(video.getOwnerId());
    }
}
