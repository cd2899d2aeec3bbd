package com.eldanix.service;

import com.eldanix.consent.ConsentType;
import com.eldanix.consent.UserConsent;
import com.eldanix.consent.UserConsentRepository;
import com.eldanix.model.MeetingPerson;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class VoiceprintConsentService {

    /** Version of the disclosure that each recorded decision refers to. */
    static final String DOCUMENT_VERSION = "voiceprint-v1";

    private static final int IP_MAX = 64;
    private static final int USER_AGENT_MAX = 512;

    private final UserConsentRepository consents;
    private final MeetingPersonRepository persons;

    /**
     * Consent is append-only, so the latest row for this type is the decision. A user with no row on
     * file is treated as not consenting.
     */
    public boolean hasConsent(UUID userId) {
        if (userId == null) return false;
        List<UserConsent> history = consents
                .findByUserIdAndConsentTypeOrderByRecordedAtDesc(userId, ConsentType.MEETING_VOICEPRINT);
        return !history.isEmpty() && history.get(0).isAccepted();
    }

    /** The meeting persons linked to this account; there can be several. */
    public List<MeetingPerson> personsOf(UUID userId) {
        if (userId == null) return List.of();
        return persons.findByLinkedUserId(userId);
    }

    /**
     * Appends the account's decision, accepted or refused, together with the request's IP address and
     * user agent.
     */
    @Transactional
    public void record(UUID userId, boolean accepted, HttpServletRequest request) {
        UserConsent entry = new UserConsent();
        entry.setUserId(userId);
        entry.setConsentType(ConsentType.MEETING_VOICEPRINT);
        entry.setAccepted(accepted);
        entry.setDocumentVersion(DOCUMENT_VERSION);
        entry.setSource("SETTINGS");
        entry.setIpAddress(clip(ClientIpResolver.resolve(request), IP_MAX));
        entry.setUserAgent(clip(request == null ? null : request.getHeader("User-Agent"), USER_AGENT_MAX));
        entry.setRecordedAt(new Date());
        consents.save(entry);
    }

    /** Audit columns are bounded; a long value must not become a failed write. */
    private static String clip(String value, int max) {
        if (value == null || value.isBlank()) return null;
        return value.length() <= max ? value : value.substring(0, max);
    }
}
