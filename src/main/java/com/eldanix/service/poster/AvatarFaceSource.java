/*
 * Looks up a user's stored profile picture, loads and decodes its attachment, and returns the
 * image only when a face detector finds a face that passes a portrait quality check. faceOf drives
 * the chain: user lookup, picture-to-attachment mapping, readImage for the bytes, then hasFace for
 * the face test. Every missing piece yields an empty Optional, and any exception is logged and
 * also yields empty. Two settings, an on/off switch and a minimum face size, shape the outcome.
 */
package com.eldanix.service.poster;

import com.eldanix.model.Attachment;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.portrait.FaceFinder;
import com.eldanix.service.portrait.PortraitFrameQuality;
import com.eldanix.util.UserAvatarUrl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Читает аватар пользователя и возвращает его ТОЛЬКО если на нём есть лицо.
 *
 * <p>Аватар-логотип или картинка без лица отпадает и на обложку не идёт. Что-то не
 * прочиталось — обложка обойдётся без него.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AvatarFaceSource {

    private final UserRepository userRepository;
    private final AttachmentService attachmentService;
    private final FaceFinder faceFinder;

    /**
     * When false, faceOf returns empty before touching the repository; the initializer keeps the
     * default if the object is built without injection.
     */
    @Value("${meeting.poster.avatar-faces-enabled:true}")
    private boolean enabled = true;
    /**
     * Passed to PortraitFrameQuality.judge as the minimum face size; defaults to 48.
     */
    @Value("${meeting.poster.avatar-min-face-pixels:48}")
    private int minFacePixels = 48;

    /** Лицо из аватара пользователя, если оно на нём есть. */
    public Optional<AvatarFace> faceOf(UUID userId) {
        if (!enabled || userId == null) {
            return Optional.empty();
        }
        // The catch below turns repository, storage and decoding failures into an empty result, so
        // the caller never sees an exception from here.
        try {
            User user = userRepository.findById(userId).orElse(null);
            if (user == null) {
                return Optional.empty();
            }
            String stored = user.getProfilePictureUrl();
            if (!UserAvatarUrl.isResolvablePicture(stored)) {
                return Optional.empty();
            }
            // A picture that passes the resolvable check but maps to no attachment id cannot be
            // read, so it also yields empty.
            Optional<UUID> attachmentId = UserAvatarUrl.attachmentId(stored);
            if (attachmentId.isEmpty()) {
                return Optional.empty();
            }
            BufferedImage image = readImage(attachmentId.get());
            if (image == null) {
                return Optional.empty();
            }
            if (!hasFace(userId, attachmentId.get(), image)) {
                return Optional.empty();
            }
            return Optional.of(new AvatarFace(attachmentId.get(), image));
        } catch (Exception e) {
            // Only the exception's class name is logged, not its message.
            log.info("Аватар не прочитан, обложка обойдётся без него. userId={} тип={}",
                    userId, e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /** Есть ли в аватаре лицо, пригодное по правилам {@link PortraitFrameQuality}. */
    private boolean hasFace(UUID userId, UUID attachmentId, BufferedImage image) {
        List<FaceFinder.Face> faces = faceFinder.facesIn(image);
        if (faces.isEmpty()) {
            log.info("В аватаре нет лица, на обложку он не идёт. userId={} attachmentId={}", userId, attachmentId);
            return false;
        }
        // Only the first detected face is judged; the total count goes to judge alongside it.
        FaceFinder.Face face = faces.get(0);
        boolean smiling = faceFinder.smiles(image, face.box());
        PortraitFrameQuality.Verdict verdict = PortraitFrameQuality.judge(
                image, face, faces.size(), smiling, minFacePixels, true);
        if (!verdict.usable()) {
            log.info("Аватар не годится на обложку. userId={} attachmentId={} причина={}",
                    userId, attachmentId, verdict.reason());
            return false;
        }
        return true;
    }

    /**
     * Returns null for a missing or deleted attachment, a non-image content type or empty bytes,
     * and ImageIO.read also returns null when no reader recognises the format.
     */
    private BufferedImage readImage(UUID attachmentId) throws Exception {
        Attachment attachment = attachmentService.findAttachmentById(attachmentId).orElse(null);
        if (attachment == null || attachment.isDeleted()) {
            return null;
        }
        String contentType = attachment.getContentType();
        // Lowercasing with Locale.ROOT lets "IMAGE/PNG" pass regardless of the server locale.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
            return null;
        }
        Optional<byte[]> content = attachmentService.loadAttachmentContentForInternalProcessing(attachmentId);
        if (content.isEmpty() || content.get().length == 0) {
            return null;
        }
        try (InputStream in = new ByteArrayInputStream(content.get())) {
            return ImageIO.read(in);
        }
    }

    /** Лицо в аватаре и сам аватар, на котором оно найдено. */
    public record AvatarFace(UUID attachmentId, BufferedImage image) {
    }
}
