/*
 * Connects Page to the collab strategy contract: content maps to contentText, version to the page
 * version, and saving goes through PageRepository.
 */
package com.eldanix.collab;

import com.eldanix.model.Page;
import com.eldanix.repository.PageRepository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Collab content strategy for Page entities.
 * Implements entity-specific lifecycle operations for the page content model.
 */
@Component
public class PageCollabStrategy implements CollabContentStrategy<Page> {
    
    private final PageRepository pageRepository;
    
    public PageCollabStrategy(PageRepository pageRepository) {
        this.pageRepository = pageRepository;
    }
    
    @Override
    public Optional<Page> loadEntity(UUID id) {
        // Goes through the repository's payload-loading finder, so the flush compares against the
        // stored contentText.
        return pageRepository.findOneWithPayloadById(id);
    }
    
    @Override
    public Long getVersion(Page page) {
        return page.getVersion();
    }
    
    @Override
    public String getContent(Page page) {
        return page.getContentText();
    }
    
    @Override
    public void applyContent(Page page, String content, String plainText) {
        // Plain text is stored alongside the HTML. Both draft fields are then cleared, so the
        // flushed content replaces any pending draft.
        page.setContentText(content);
        page.setPlainText(plainText);
        // Clear draft fields
        page.setDraftContent(null);
        page.setDraftPlain(null);
    }
    
    @Override
    public void setVersion(Page page, long newVersion) {
        page.setVersion(newVersion);
    }
    
    @Override
    public void save(Page page) {
        // Persists the content, plain text, cleared drafts and new version set earlier in the same
        // flush.
        pageRepository.save(page);
    }
}
