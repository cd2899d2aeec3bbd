/*
 * Re-indexes each page that findPagesWithVideoEmbed returns for the video id and source attachment
 * id, passed as strings, indexing each page under its top workspace. Nothing happens when either
 * id is null.
 */
package com.eldanix.service;

import com.eldanix.repository.EntityManager;
import com.eldanix.repository.PageRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class VideoPageReindexService {

    private final PageRepository pageRepository;
    private final EntityManager entityManager;
    private final IndexingService indexingService;

    @Transactional(readOnly = true)
    public void reindexPagesContainingVideo(UUID videoId, UUID sourceAttachmentId) {
        if (videoId != null && sourceAttachmentId != null) {
            var pages = pageRepository.findPagesWithVideoEmbed(videoId.toString(), sourceAttachmentId.toString());
            for (var page : pages) {
                // A failure on one page is swallowed, so the remaining pages are still indexed.
                try {
                    UUID topWorkspaceId = entityManager.findTopWorkspaceIdForItem(page);
                    indexingService.indexWorkspaceItem(page, topWorkspaceId);
                } catch (Exception ignored) {
                    // swallow
                }
            }
        }
    }
}
