/*
 * Replaces the whole chapter set of one source attachment in a single transaction: existing rows
 * are deleted first, then the given inputs are saved in list order.
 */
package com.eldanix.service;

import com.eldanix.dto.video.VideoChaptersPutRequestDTO;
import com.eldanix.model.VideoChapter;
import com.eldanix.repository.VideoChapterRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Запись набора глав видео в БД
 */
@Service
@RequiredArgsConstructor
public class VideoChapterSetPublisher {

    private final VideoChapterRepository chapterRepo;

    /** Убираем все что было на вложении и вписываем переданное */
    @Transactional
    public void replaceAll(UUID sourceAttachmentId, List<VideoChaptersPutRequestDTO.VideoChapterInput> chapters,
            String source) {
        // The check runs before anything is deleted.
        if (sourceAttachmentId == null) throw new IllegalArgumentException("sourceAttachmentId is required");
        // Because this runs inside the transaction, a runtime exception from a later save rolls
        // back this delete as well.
        chapterRepo.deleteBySourceAttachmentId(sourceAttachmentId);
        // Null or empty input leaves the attachment with no chapters, since the delete has already
        // run.
        if (chapters == null || chapters.isEmpty()) return;
        Date now = new Date();
        // A chapter's position in the list becomes its idx, from 0 to n-1. startSec is stored as
        // given, without sorting or checks.
        int idx = 0;
        for (VideoChaptersPutRequestDTO.VideoChapterInput ch : chapters) {
            VideoChapter chapter = new VideoChapter();
            chapter.setId(UUID.randomUUID());
            chapter.setSourceAttachmentId(sourceAttachmentId);
            chapter.setIdx(idx++);
            chapter.setStartSec(ch.getStartSec());
            chapter.setTitle(ch.getTitle());
            chapter.setSource(source);
            // All rows written in one call share the same created and updated time.
            chapter.setCreatedAt(now);
            chapter.setUpdatedAt(now);
            chapterRepo.save(chapter);
        }
    }
}
