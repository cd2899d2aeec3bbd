/*
 * Maps between ContactDto and vCard 3.0 text using the ez-vcard library. Writing starts from a new
 * card or overlays the contact's fields on a previously stored card, clearing and refilling the
 * modelled properties (email, first telephone, title, note, organization, photo) while leaving
 * others in place. Reading parses the first card in a text into a ContactVCardPatch of trimmed
 * fields with null for blanks, and separate helpers extract an embedded photo or test for a
 * formatted name or a PHOTO property.
 */
package com.eldanix.carddav;

import com.eldanix.payload.response.ContactDto;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Uid;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Converts the narrow contact shape to and from vCard.
 */
public final class ContactVCard {
    /**
     * Stripped case-insensitively from UID values, so both a bare UUID and "urn:uuid:" followed by
     * a UUID are accepted.
     */
    private static final String URN_UUID_PREFIX = "urn:uuid:";

    private ContactVCard() {}

    public static String write(ContactDto contact) {
        return write(contact, null, null);
    }

    public static String write(ContactDto contact, String existing) {
        return write(contact, existing, null);
    }

    /**
     * Writes the narrow contact shape over a complete parsed card when one is
     * supplied, so properties without an application model (NICKNAME/URL/ADR/
     * BDAY/CATEGORIES, for example) are kept.
     */
    public static String write(ContactDto contact, String existing, byte[] photo) {
        // A null, blank or unparsable existing text yields an empty card; otherwise unmodelled
        // properties carry over.
        VCard card = parseOrNew(existing);
        // The version is forced to 3.0 even when the stored card was another version, and the
        // output below is also written as 3.0.
        card.setVersion(VCardVersion.V3_0);
        // The UID is always the contact's ID, replacing any UID from the stored card.
        card.setUid(new Uid(contact.getId().toString()));
        String formattedName = formattedName(contact);
        card.setFormattedName(formattedName);
        // N is derived from FN rather than kept, so an imported N is replaced on every write.
        card.setStructuredName(structuredName(formattedName));

        card.getEmails().clear();
        if (contact.isEmailVisible() && hasText(contact.getEmail())) {
            // The contact has a single email; clearing first replaces the
            // imported list instead of appending to it.
            card.addEmail(contact.getEmail().trim());
        }
        replacePrimaryTelephone(card, contact.getPhone());

        // Titles and notes are cleared before the single position and comment are added, so
        // repeated writes do not pile up copies.
        card.getTitles().clear();
        card.getNotes().clear();
        // Passing null removes ORG when the contact has neither organization nor department.
        card.setOrganization(organization(contact));
        if (hasText(contact.getPosition())) {
            card.addTitle(contact.getPosition().trim());
        }
        if (hasText(contact.getComment())) {
            card.addNote(contact.getComment().trim());
        }

        // Existing photos are replaced; the stored photo is written as JPEG.
        card.getPhotos().clear();
        if (photo != null && photo.length > 0) {
            card.addPhoto(new Photo(photo, ImageType.JPEG));
        }

        return Ezvcard.write(card).version(VCardVersion.V3_0).go();
    }

    private static VCard parseOrNew(String existing) {
        if (existing == null || existing.isBlank()) return new VCard();
        VCard parsed = Ezvcard.parse(existing).first();
        return parsed != null ? parsed : new VCard();
    }

    private static void replacePrimaryTelephone(VCard card, String phone) {
        // Replaces only the first TEL; further numbers from an imported card
        // are kept.
        List<Telephone> telephones = card.getTelephoneNumbers();
        // Removing index 0 and inserting at 0 keeps the new number first, where firstTelephone
        // reads it back; with a blank phone the old first number is dropped and the second one
        // moves up.
        if (!telephones.isEmpty()) telephones.remove(0);
        if (!hasText(phone)) return;
        Telephone telephone = new Telephone(phone.trim());
        telephone.getTypes().add(TelephoneType.CELL);
        telephones.add(0, telephone);
    }

    public static ContactVCardPatch read(String raw) {
        VCard card = Ezvcard.parse(raw).first();
        // Unlike readPhoto and the has* checks, text with no card is rejected with
        // IllegalArgumentException.
        if (card == null) throw new IllegalArgumentException("vCard is empty");
        // ORG values are positional, index 0 being the organization and index 1 the department, as
        // organization() writes them: ORG:North;Sales reads back as organization North and
        // department Sales.
        List<String> organizationValues = card.getOrganization() != null
                ? card.getOrganization().getValues() : List.of();
        return new ContactVCardPatch(
                uid(card),
                card.getFormattedName() != null ? trimToNull(card.getFormattedName().getValue()) : null,
                firstEmail(card),
                firstTelephone(card),
                trimToNull(valueAt(organizationValues, 0)),
                trimToNull(valueAt(organizationValues, 1)),
                card.getTitles().isEmpty() ? null : trimToNull(card.getTitles().get(0).getValue()),
                card.getNotes().isEmpty() ? null : trimToNull(card.getNotes().get(0).getValue()));
    }

    /**
     * Returns the first embedded PHOTO that fits within {@code maxBytes}.
     * URI photos carry no data and are skipped.
     */
    public static Optional<IncomingPhoto> readPhoto(String raw, int maxBytes) {
        VCard card = Ezvcard.parse(raw).first();
        if (card == null || card.getPhotos().isEmpty()) return Optional.empty();
        for (Photo photo : card.getPhotos()) {
            byte[] data = photo.getData();
            // Empty, URI-only and oversized photos are skipped: with maxBytes 1000, a 5000-byte
            // first photo is passed over for a 400-byte second one.
            if (data == null || data.length == 0 || data.length > maxBytes) continue;
            ImageType type = photo.getContentType();
            // The media type is null when the PHOTO has no recognised type.
            return Optional.of(new IncomingPhoto(data, type == null ? null : type.getMediaType()));
        }
        return Optional.empty();
    }

    public static boolean hasFormattedName(String raw) {
        VCard card = Ezvcard.parse(raw).first();
        return card != null && card.getFormattedName() != null
                && hasText(card.getFormattedName().getValue());
    }

    /**
     * True for any PHOTO, including URI photos that readPhoto skips.
     */
    public static boolean hasPhotoProperty(String raw) {
        VCard card = Ezvcard.parse(raw).first();
        return card != null && !card.getPhotos().isEmpty();
    }

    /** A decoded inbound PHOTO; the content type may be null. */
    public record IncomingPhoto(byte[] bytes, String contentType) {}

    /**
     * Falls back from display name to name to the contact ID, so FN is never empty.
     */
    private static String formattedName(ContactDto contact) {
        if (hasText(contact.getDisplayName())) return contact.getDisplayName().trim();
        if (hasText(contact.getName())) return contact.getName().trim();
        return contact.getId().toString();
    }

    private static StructuredName structuredName(String formattedName) {
        StructuredName structuredName = new StructuredName();
        // Splits at the first space only: "first middle last" gives given "first" and family
        // "middle last"; a name without a space has no family name.
        int separator = formattedName.indexOf(' ');
        if (separator < 0) {
            structuredName.setGiven(formattedName);
        } else {
            structuredName.setGiven(formattedName.substring(0, separator));
            structuredName.setFamily(trimToNull(formattedName.substring(separator + 1)));
        }
        return structuredName;
    }

    private static Organization organization(ContactDto contact) {
        boolean hasOrganization = hasText(contact.getOrganization());
        boolean hasDepartment = hasText(contact.getDepartment());
        if (!hasOrganization && !hasDepartment) return null;
        Organization organization = new Organization();
        // An empty first value keeps the department at index 1 when only a department is set,
        // matching the positions read expects.
        organization.getValues().add(hasOrganization ? contact.getOrganization().trim() : "");
        if (hasDepartment) organization.getValues().add(contact.getDepartment().trim());
        return organization;
    }

    private static UUID uid(VCard card) {
        if (card.getUid() == null || !hasText(card.getUid().getValue())) return null;
        String value = card.getUid().getValue().trim();
        if (value.regionMatches(true, 0, URN_UUID_PREFIX, 0, URN_UUID_PREFIX.length())) {
            value = value.substring(URN_UUID_PREFIX.length());
        }
        try {
            // A UID that is not a UUID yields null rather than an error.
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Blank emails are skipped; the first non-blank one is returned trimmed.
     */
    private static String firstEmail(VCard card) {
        return card.getEmails().stream()
                .map(email -> trimToNull(email.getValue()))
                .filter(v -> v != null)
                .findFirst()
                .orElse(null);
    }

    private static String firstTelephone(VCard card) {
        for (Telephone telephone : card.getTelephoneNumbers()) {
            String text = trimToNull(telephone.getText());
            if (text != null) return text;
        }
        return null;
    }

    /**
     * A missing position gives null instead of an index error, so an ORG with one value reads as
     * having no department.
     */
    private static String valueAt(List<String> values, int index) {
        return index < values.size() ? values.get(index) : null;
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    private static String trimToNull(String value) {
        return hasText(value) ? value.trim() : null;
    }
}
