/*
 * Maps email addresses to avatar URLs by first filling the result from user profile pictures. If
 * the optional meeting-person repository is present, it then fills the remaining addresses with an
 * attachment path built from the person's photo id. Lookups use normalised addresses, and
 * senderEmail produces that same normalised form from a message's from list.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.model.MeetingPerson;
import com.eldanix.model.User;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.UserRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Подбирает аватарки отправителей писем по их адресам: из профилей
 * пользователей, а если там нет — из фото участников встреч.
 */
@Service
@Profile("server")
public class MailboxFaceService {

    private final UserRepository users;

    /**
     * The repository is optional; when no bean exists the field stays null and only profile
     * pictures are used.
     */
    @Autowired(required = false)
    private MeetingPersonRepository persons;

    public MailboxFaceService(UserRepository users) {
        this.users = users;
    }

    /**
     * Какие адреса из набора принадлежат людям Layers — с ссылкой на аватарку.
     * email нормализуется (lower-case, trim); адрес без аватарки в результат
     * не входит.
     */
    public Map<String, String> facesFor(Set<String> emails) {
        // The result is never null; empty or all-blank input returns it empty without any query.
        Map<String, String> faces = new LinkedHashMap<>();
        if (emails == null || emails.isEmpty()) {
            return faces;
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (String email : emails) {
            if (email != null && !email.isBlank()) {
                wanted.add(email.trim().toLowerCase(Locale.ROOT));
            }
        }
        if (wanted.isEmpty()) {
            return faces;
        }
        // Any failure in the user query is swallowed, keeping whatever was added so far, and the
        // meeting step still runs.
        try {
            for (User user : users.findByEmailInLower(new ArrayList<>(wanted))) {
                if (user == null || user.getEmail() == null) {
                    continue;
                }
                String avatar = user.getProfilePictureUrl();
                if (avatar != null && !avatar.isBlank()) {
                    // Keys come from the stored user address, normalised the same way as the
                    // input. When two users normalise to the same address, the later one
                    // overwrites the earlier.
                    faces.put(user.getEmail().trim().toLowerCase(Locale.ROOT), avatar);
                }
            }
        } catch (Exception ignored) {
        }
        if (persons == null) {
            return faces;
        }
        try {
            // фото участника встречи — только для адресов, у которых ещё нет аватарки
            for (MeetingPerson person : persons.findByInvitedEmailInLower(new ArrayList<>(wanted))) {
                if (person == null || person.getInvitedEmail() == null) {
                    continue;
                }
                String key = person.getInvitedEmail().trim().toLowerCase(Locale.ROOT);
                // Profile pictures always take precedence, and among meeting persons the first one
                // seen for an address wins.
                if (faces.containsKey(key) || person.getPhotoAttachmentId() == null) {
                    continue;
                }
                // The value is a relative attachment path, not an absolute URL.
                faces.put(key, "/v1/attachments/" + person.getPhotoAttachmentId());
            }
        } catch (Exception ignored) {
        }
        return faces;
    }

    /** Нормализованный email первого адреса из поля from. */
    public static String senderEmail(List<MailboxResponses.Address> from) {
        // Only the first address counts; a null or empty list, a null first entry or a blank email
        // give null.
        if (from == null || from.isEmpty()) {
            return null;
        }
        var first = from.get(0);
        return first == null || first.email() == null || first.email().isBlank()
                ? null
                : first.email().trim().toLowerCase(Locale.ROOT);
    }
}
