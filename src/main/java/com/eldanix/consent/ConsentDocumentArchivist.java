package com.eldanix.consent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes the {@link ConsentDocument} snapshot of the wording in force.
 *
 * <p>The write runs in its own transaction ({@code REQUIRES_NEW}), so a failure here, such as a
 * duplicate key on {@code (consent_type, language, version)}, does not mark the caller's transaction
 * rollback-only.
 *
 * <p>An existing key is left as it is: the wording row describes the document, not any one user's
 * answer.
 */
@Service
public class ConsentDocumentArchivist {

    private static final Logger log = LoggerFactory.getLogger(ConsentDocumentArchivist.class);

    private final ConsentDocumentRepository repository;

    public ConsentDocumentArchivist(ConsentDocumentRepository repository) {
        this.repository = repository;
    }

    /**
     * Snapshots one wording, skipping a key that is already present.
     *
     * @throws ArchiveFailed if the snapshot could not be written; the caller records the consent anyway
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void capture(ConsentType type, String language, String version, String content) {
        // Every failure here, including one in the existence check, becomes ArchiveFailed, the one
        // exception ConsentService catches.
        try {
            // Check-then-insert is not atomic. Two concurrent captures of a new key can both pass
            // this check, and the unique index then fails the second one.
            if (repository.findByConsentTypeAndLanguageAndVersion(type, language, version).isPresent()) {
                return;
            }
            ConsentDocument document = new ConsentDocument();
            document.setConsentType(type);
            document.setLanguage(language);
            document.setVersion(version);
            document.setContent(content);
            // Flushing inside the try turns a constraint violation into ArchiveFailed here, rather
            // than at commit after this method returns.
            repository.saveAndFlush(document);
        } catch (Exception e) {
            log.warn("Could not archive the wording of {} ({}): {}", type, version, e.toString());
            throw new ArchiveFailed(e);
        }
    }

    /** The snapshot failed; the consent row itself is recorded regardless. */
    static class ArchiveFailed extends RuntimeException {

        ArchiveFailed(Throwable cause) {
            super(cause);
        }
    }
}
