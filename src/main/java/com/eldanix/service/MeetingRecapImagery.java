package com.eldanix.service;

import java.util.Date;
import java.util.UUID;

/**
 * Picks, per story beat, what to draw. Pure — every input arrives as plain data, so the branch
 * order is checkable without a database.
 *
 * <p>Priority, first match wins:
 * <ol>
 *   <li>the meeting's own footage at the beat's timestamp — only when the recording has a picture,
 *       and only for the room or for a person whose portrait was captured today;</li>
 *   <li>the person appearing in the meeting — today's portrait;</li>
 *   <li>a portrait the layer already holds — the other-day portrait (with its date), else the
 *       account avatar;</li>
 *   <li>a plain card.</li>
 * </ol>
 */
public final class MeetingRecapImagery {

    private MeetingRecapImagery() {}

    /** Where a beat's frame comes from. */
    public enum Source { MEETING_FOOTAGE, MEETING_PORTRAIT, OBJECT_PORTRAIT, ACCOUNT_AVATAR, PLAIN_CARD }

    /** What the layer already holds about one person of the meeting. */
    public record Known(
            /** The person this is about. */
            UUID personId,
            /** A person face recognized in THIS meeting, or null. */
            UUID todaysPortraitAttachmentId,
            /** A person face recognized on ANOTHER day, or null. */
            UUID otherDayPortraitAttachmentId,
            /** That other-day portrait's moment, for the card. */
            Date otherDayOccurredAt,
            /** The account avatar, or null. */
            UUID accountAvatarAttachmentId) {

        public static Known nothing(UUID personId) {
            return new Known(personId, null, null, null, null);
        }
    }

    /**
     * A chosen frame. MEETING_FOOTAGE carries a timestamp inside the recording; every other source
     * (except the plain card) an attachment id.
     */
    public record Frame(Source source, Double startSec, double seconds, UUID attachmentId, Date fromDay) {}

    /**
     * @param recordingHasPicture whether the recording has a picture to cut footage from
     * @param roomAssembledSec    footage is only used for beats anchored at or after this point
     *                            (null = no such limit)
     */
    public static Frame choose(MeetingRecapScript.Beat beat, boolean recordingHasPicture,
            Known known, Double roomAssembledSec) {

        // A missing beat still yields a frame, a plain card with zero screen time.
        if (beat == null) return new Frame(Source.PLAIN_CARD, null, 0.0, null, null);

        double seconds = beat.seconds();
        boolean forTheRoom = beat.personId() == null;
        boolean todaysFaceCaptured = known != null && known.todaysPortraitAttachmentId() != null;
        // This is true when there is no limit or the beat has no anchor. With the room assembled
        // at 14.5, a beat anchored at 10.0 fails here and falls through to a portrait or a card.
        boolean footageOpensLater = roomAssembledSec == null
                || beat.anchorSec() == null || beat.anchorSec() >= roomAssembledSec;
        // Footage needs an actual anchor, even though a null anchor passes the limit check above.
        // A named person gets footage only if today's face was captured.
        if (recordingHasPicture && beat.anchorSec() != null && footageOpensLater
                && (forTheRoom || todaysFaceCaptured)) {
            return new Frame(Source.MEETING_FOOTAGE, beat.anchorSec(), seconds, null, null);
        }

        // Room beats never get a portrait. A person with no known data gets the plain card.
        if (!forTheRoom && known != null) {
            if (todaysFaceCaptured) {
                return new Frame(Source.MEETING_PORTRAIT, null, seconds, known.todaysPortraitAttachmentId(), null);
            }
            // An other-day portrait outranks the account avatar and carries its own date for the
            // card.
            if (known.otherDayPortraitAttachmentId() != null) {
                return new Frame(Source.OBJECT_PORTRAIT, null, seconds,
                        known.otherDayPortraitAttachmentId(), known.otherDayOccurredAt());
            }
            if (known.accountAvatarAttachmentId() != null) {
                return new Frame(Source.ACCOUNT_AVATAR, null, seconds, known.accountAvatarAttachmentId(), null);
            }
        }
        return new Frame(Source.PLAIN_CARD, null, seconds, null, null);
    }
}
