/*
 * Turns a user's profile picture reference into something a peer node can render. The reference is
 * parsed for an attachment id; without one, only an http or https address passes through. With
 * one, the attachment record is looked up, its bytes are loaded from storage, decoded,
 * centre-cropped to a square, scaled to a thumbnail and re-encoded as a base64 JPEG data URI. A
 * missing record, a deleted attachment, an unreadable image or any thrown exception yields null.
 */
package com.eldanix.network.users;

import com.eldanix.model.Attachment;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.User;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.service.ContentStorageService;
import com.eldanix.util.UserAvatarUrl;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The avatar a peer node gets for a matched user: another node cannot call this node's
 * authenticated avatar route, so a stored avatar is sent as a small JPEG {@code data:} URI; an
 * avatar held elsewhere (an http(s) address) is passed as that address. {@code null} when the
 * user has none.
 */
@Component
public class NetworkUserAvatarThumb {

    private static final Logger log = LoggerFactory.getLogger(NetworkUserAvatarThumb.class);
    private static final int SIZE = 64;

    private final AttachmentRepository attachments;
    private final ContentStorageService storage;

    public NetworkUserAvatarThumb(AttachmentRepository attachments, ContentStorageService storage) {
        this.attachments = attachments;
        this.storage = storage;
    }

    public String forUser(User user) {
        String picture = user == null ? null : user.getProfilePictureUrl();
        if (picture == null || picture.isBlank()) return null;
        Optional<UUID> attachmentId = UserAvatarUrl.attachmentId(picture);
        if (attachmentId.isEmpty()) {
            String p = picture.trim();
            // The trimmed address is returned; anything else, such as a relative path, gives null.
            return p.startsWith("https://") || p.startsWith("http://") ? p : null;
        }
        try {
            Attachment a = attachments.findById(attachmentId.get()).orElse(null);
            if (a == null || a.isDeleted()) return null;
            // LOCAL storage receives only the last path segment of the stored name; other storage
            // types get the name unchanged.
            String ref = a.getStorageType() == FileStorageType.LOCAL
                    ? Paths.get(a.getFileName()).getFileName().toString() : a.getFileName();
            byte[] bytes = storage.loadFileBytes(ref, a.getStorageType()).orElse(null);
            if (bytes == null) return null;
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null when no registered reader recognises the bytes.
            if (source == null) return null;
            // RGB without alpha because the output is JPEG; transparent source pixels end up over
            // the black initial fill.
            BufferedImage thumb = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Centre square crop, scaled to SIZE.
            int side = Math.min(source.getWidth(), source.getHeight());
            // Example: a 200x120 source gives side 120, x 40 and y 0, so columns 40 to 160 are
            // drawn.
            int x = (source.getWidth() - side) / 2;
            int y = (source.getHeight() - side) / 2;
            g.drawImage(source, 0, 0, SIZE, SIZE, x, y, x + side, y + side, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            log.debug("network: no avatar thumbnail for user {}: {}", user.getId(), e.toString());
            return null;
        }
    }
}
