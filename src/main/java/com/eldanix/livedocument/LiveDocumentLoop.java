/*
 * Listens to signups and records a recipient row when a new user arrived through a valid
 * live-object code belonging to someone else; becameSender later stamps that row once. Both steps
 * emit a funnel event for the user.
 */
package com.eldanix.livedocument;

import com.eldanix.analytics.SignupAttribution;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Связывает регистрацию по коду живого объекта с получателем и отмечает, когда получатель стал отправителем. */
@Service
@RequiredArgsConstructor
public class LiveDocumentLoop implements SignupAttribution.Listener {
    private final LiveDocumentObjectRepository objects;
    private final LiveDocumentRecipientRepository recipients;
    private final LiveDocumentAnalytics analytics;

    @Override
    @Transactional
    public void signedUp(UUID userId, String source, String via, String invitedBy) {
        // Source must be "live-object" after trimming and the code must match the object code
        // pattern; an existing recipient row stops the check, so only the first attribution
        // counts.
        if (userId == null || source == null || !"live-object".equals(source.trim()) || invitedBy == null || !LiveDocumentObjectService.CODE.matcher(invitedBy).matches() || recipients.existsById(userId)) return;
        // Objects are found by the hash of the code, not by the raw code.
        LiveDocumentObject object = objects.findByCodeHash(LiveDocumentObjectService.codeHash(invitedBy)).orElse(null);
        // An owner signing up through their own code is not counted as a recipient.
        if (object == null || object.getOwnerUserId().equals(userId)) return;
        LiveDocumentRecipient recipient = new LiveDocumentRecipient();
        recipient.setUserId(userId);
        recipient.setViaObjectId(object.getId());
        recipient.setSignedUpAt(Instant.now());
        recipients.save(recipient);
        analytics.emitFunnel(userId, object, "recipient_signup", "registered_after_document");
    }

    /** Отмечает первый раз, когда получатель сам создал объект. */
    @Transactional
    public void becameSender(UUID userId, LiveDocumentObject ownObject) {
        if (userId == null || ownObject == null) return;
        LiveDocumentRecipient recipient = recipients.findById(userId).orElse(null);
        // Users without a recipient row are ignored, and only the first time is stamped; later
        // calls change nothing and emit nothing.
        if (recipient == null || recipient.getBecameSenderAt() != null) return;
        recipient.setBecameSenderAt(Instant.now());
        recipients.save(recipient);
        analytics.emitFunnel(userId, ownObject, "recipient_became_sender", "created_after_document");
    }
}
