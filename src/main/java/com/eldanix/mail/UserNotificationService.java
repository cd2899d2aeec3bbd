package com.eldanix.mail;

import com.eldanix.model.User;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Desktop notification service — sends no email.
 * <p>
 * Activated only for the {@code desktop} Spring profile.
 */
@Service
@Profile("desktop")
public class UserNotificationService {

    /**
     * Every send method returns at once and ignores its arguments, so callers under the desktop
     * profile go through their usual flow and no mail is ever sent.
     */
    public void sendRegistrationEmail(User user, String confirmationLink) { /* desktop: no email */ }

    public void sendPasswordResetEmail(User user, String resetLink) { /* desktop: no email */ }

    public void sendRightsChangeEmail(String to, String username, String newRole, String workspace, String loginLink) { /* desktop: no email */ }

    public void sendInvitationEmail(String to, String username, String inviterName, String workspace, String confirmationLink) { /* desktop: no email */ }

    public void sendConfirmInviteEmail(String to, String username, String loginLink) { /* desktop: no email */ }

    public void sendNotificationEmail(String to, String subject, String body) { /* desktop: no email */ }
}
