package com.eldanix.mailbox.repository;

import java.util.Date;
import java.util.UUID;

/**
 * Une ligne de la vue « tous les fichiers » : un fichier et assez du message qui le porte pour
 * l'afficher, sans charger le corps du message.
 */
public interface MailboxAttachmentListRow {
    /**
     * These getter names must match the aliases selected in findAllFiles, or the projection fields
     * stay unfilled.
     */
    UUID getAttachmentId();
    UUID getMessageId();
    String getFileName();
    String getContentType();
    long getSizeBytes();
    /** Sujet du mail d'où vient le fichier. */
    String getSubject();
    /** Expéditeur du mail d'où vient le fichier, en JSON. */
    String getSenderJson();
    Date getReceivedAt();
}
