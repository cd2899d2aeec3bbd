package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.model.MailboxCalendarInvitation;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MailboxCalendarInvitationRepository extends JpaRepository<MailboxCalendarInvitation, UUID> {

    /** L'invitation déjà enregistrée pour cet événement, s'il y en a une. */
    Optional<MailboxCalendarInvitation> findByAccountIdAndCalendarUid(UUID accountId, String calendarUid);

    /** Les invitations d'un message. */
    List<MailboxCalendarInvitation> findByUserIdAndMessageId(UUID userId, UUID messageId);

    /** Les invitations d'un ensemble de messages. */
    List<MailboxCalendarInvitation> findByUserIdAndMessageIdIn(UUID userId, Collection<UUID> messageIds);

    /** Les invitations d'un compte pour un ensemble d'UID d'événements. */
    List<MailboxCalendarInvitation> findByAccountIdAndCalendarUidIn(UUID accountId, Collection<String> calendarUids);

    /**
     * The owner is part of the lookup.
     */
    Optional<MailboxCalendarInvitation> findByIdAndUserId(UUID id, UUID userId);

    /** Les invitations qui empiètent sur une plage. */
    List<MailboxCalendarInvitation> findByUserIdAndStartAtLessThanAndEndAtGreaterThanOrderByStartAtAscIdAsc(
            UUID userId, Date end, Date start);

    /** Efface les invitations d'un compte. */
    @Modifying
    @Query("delete from MailboxCalendarInvitation invitation where invitation.accountId = :accountId")
    int deleteByAccountId(@Param("accountId") UUID accountId);
}
