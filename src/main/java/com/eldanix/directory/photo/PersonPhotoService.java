/*
 * Applies a web photo the user picked to a person card. apply loads the person, downloads the
 * image through the fetcher, stores the bytes as a workspace-scoped attachment through an
 * in-memory MultipartFile, and then points the card's photo fields at the new attachment.
 * workspaceOf lets a caller compare a card's workspace with its own before calling apply.
 */
package com.eldanix.directory.photo;

import com.eldanix.model.Attachment;
import com.eldanix.model.MeetingPerson;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.service.AttachmentService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Применяет выбранное пользователем фото и связывает вложение с персоной.
 *
 * <p>Картинка скачивается через {@link PersonPhotoFetcher}, а байты ложатся
 * в обычную подсистему вложений.
 */
@Service
@Profile("server")
public class PersonPhotoService {

    /** Значение источника фото персоны для фото, выбранного в вебе. */
    public static final String PHOTO_SOURCE_WEB = "WEB_CHOSEN";

    private final MeetingPersonRepository persons;
    private final PersonPhotoFetcher fetcher;
    private final AttachmentService attachments;

    public PersonPhotoService(MeetingPersonRepository persons,
                               PersonPhotoFetcher fetcher,
                               AttachmentService attachments) {
        this.persons = persons;
        this.fetcher = fetcher;
        this.attachments = attachments;
    }

    /** Воркспейс карточки — чтобы вызвавший отсёк не свои person-id. */
    public UUID workspaceOf(UUID personId) {
        // Returns null both for an unknown id and for a card without a workspace, so a caller
        // comparing workspaces rejects both.
        return persons.findById(personId).map(MeetingPerson::getWorkspaceId).orElse(null);
    }

    /**
     * Скачивает {@code imageUrl} и привязывает как фото к карточке.
     *
     * @return id созданного вложения
     */
    @Transactional
    public UUID apply(UUID personId, String imageUrl, String sourceUrl, UUID userId) {
        // An unknown id fails with PERSON_NOT_FOUND before anything is downloaded.
        MeetingPerson person = persons.findById(personId)
                .orElseThrow(() -> new IllegalArgumentException("PERSON_NOT_FOUND"));

        // The download sits outside the try below, so anything the fetcher throws reaches the
        // caller unchanged.
        PersonPhotoFetcher.Photo photo = fetcher.fetch(imageUrl);
        Attachment saved;
        try {
            // The attachment belongs to the card's workspace, not to the calling user.
            saved = attachments.saveAttachmentIncremental(
                    new InMemoryImage(photo.fileName(), photo.contentType(), photo.bytes()),
                    person.getWorkspaceId(), "WORKSPACE", userId, null);
        } catch (IOException | IllegalAccessException failure) {
            // Both checked failures become the single code PHOTO_NOT_SAVED, and the cause is not
            // kept.
            throw new IllegalArgumentException("PHOTO_NOT_SAVED");
        }

        person.setPhotoAttachmentId(saved.getId());
        person.setPhotoSource(PHOTO_SOURCE_WEB);
        // A blank source is stored as null and any other value is trimmed, so "  page  " is stored
        // as "page".
        person.setPhotoSourceUrl(sourceUrl == null || sourceUrl.isBlank() ? null : sourceUrl.trim());
        person.setPhotoCapturedAt(new Date());
        // Cleared together with the new source, so no recording id from an earlier photo stays on
        // the card.
        person.setPhotoRecordingId(null);
        persons.save(person);
        return saved.getId();
    }

    /** {@link MultipartFile} поверх байтов в памяти — без временного файла. */
    private record InMemoryImage(String filename, String contentType, byte[] content)
            implements MultipartFile {
        @Override public String getName()              { return "file"; }
        @Override public String getOriginalFilename()  { return filename; }
        @Override public String getContentType()       { return contentType; }
        /**
         * Zero bytes count as empty, and getBytes hands out the record's own array, so a caller
         * that changes it changes this image.
         */
        @Override public boolean isEmpty()             { return content.length == 0; }
        @Override public long getSize()                { return content.length; }
        @Override public byte[] getBytes()             { return content; }
        @Override public InputStream getInputStream()  { return new ByteArrayInputStream(content); }
        @Override public void transferTo(File destination) throws IOException {
            Files.write(destination.toPath(), content);
        }
    }
}
