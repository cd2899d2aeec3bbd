package com.eldanix.customfield;

import com.eldanix.model.CustomField;
import com.eldanix.model.Page;
import com.eldanix.repository.CustomFieldRepository;
import com.eldanix.repository.PageRepository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * A page's field scope: a field sits on a page when it attaches to the page itself or to any of its
 * ancestors. The ancestor chain follows the stored parent ids and stops at the first missing or
 * deleted page. No live page → empty chain and empty field list.
 */
@Component
@RequiredArgsConstructor
public class PageFieldScope {

    /** Bound on the parent walk. */
    private static final int MAX_DEPTH = 64;

    private final PageRepository pageRepository;
    private final CustomFieldRepository fieldRepository;
    private final CustomFieldLocationService locationService;

    /** The page if it exists and is not deleted, or empty. */
    public Optional<Page> findLive(UUID pageId) {
        return pageRepository.findById(pageId).filter(page -> !page.isDeleted());
    }

    /**
     * The live ancestor ids, starting with the page itself, nearest first. The walk stops at a
     * missing or deleted parent, at {@link #MAX_DEPTH}, or when a page repeats (a cycle).
     */
    public List<UUID> chain(UUID pageId) {
        Set<UUID> chain = new LinkedHashSet<>();
        Optional<Page> current = findLive(pageId);
        // chain.add is tested last, so a repeated page stops the walk without being added: A→B→A
        // gives [A, B]. MAX_DEPTH caps the chain at 64 ids.
        while (current.isPresent() && chain.size() < MAX_DEPTH && chain.add(current.get().getId())) {
            UUID parentId = current.get().getParentId();
            // A null parent ends the chain at a root page.
            current = parentId == null ? Optional.empty() : findLive(parentId);
        }
        return new ArrayList<>(chain);
    }

    /** The live fields attaching to a page — the page itself, or any of its ancestors. */
    public List<CustomField> fieldsOf(UUID pageId) {
        List<UUID> chain = chain(pageId);
        // An empty chain skips the query and returns an immutable empty list.
        return chain.isEmpty() ? List.of() : fieldRepository.findLiveAtLocations(chain);
    }

    /** A field sits on a page when it is attached to one of the chain's pages. */
    public boolean applies(CustomField field, List<UUID> chain) {
        // An empty chain never applies.
        return chain.stream().anyMatch(id -> locationService.isAttachedTo(field, id));
    }
}
