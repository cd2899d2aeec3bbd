/*
 * Creates, deletes and reads reaction rows on comments through CommentReactionRepository, which is
 * the only state this service holds. A new reaction stores the same id as both its parent id and
 * its comment id, so the by-parent and by-comment reads both find it. Reads come back paged,
 * unpaged, or batched for many comments and grouped by comment id.
 */
package com.eldanix.service;

import com.eldanix.model.CommentReaction;
import com.eldanix.repository.CommentReactionRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CommentReactionService {

    private final CommentReactionRepository reactionRepository;

    /**
     * Add a new reaction to a comment.
     */
    public CommentReaction addReaction(UUID parentId, String parentType, UUID userId, String reaction) {
        // The given parentId is written into both parentId and commentId, so the returned reaction
        // is found by getReactionsByParentId and by the comment-id reads alike; each call builds a
        // row with a fresh random id, version 0 and the current time.
        CommentReaction commentReaction = CommentReaction.builder()
                .id(UUID.randomUUID() )
                .parentId(parentId)
                .commentId(parentId)
                .parentType(parentType)
                .version(0L)
                .userId(userId)
                .reaction(reaction)
                .createdAt(new Date())
                .build();

        return reactionRepository.save(commentReaction);
    }

    /**
     * Remove a reaction from a comment.
     */
    public void removeReaction(UUID reactionId) {
        reactionRepository.deleteById(reactionId);
    }

    /**
     * Get paginated reactions for a specific parent ID.
     */
    public Page<CommentReaction> getReactionsByParentId(UUID parentId, Integer page, Integer size) {
        // A null page or size falls back to the first page of 10; PageRequest.of rejects a
        // negative page or a size below 1, so those values reach the caller as an
        // IllegalArgumentException.
        int currentPage = page == null ? 0 : page;
        int currentSize = size == null ? 10 : size; // Default page size
        Pageable pageable = PageRequest.of(currentPage, currentSize);
        return reactionRepository.findAllByParentId(parentId, pageable);
    }


    /**
     * Get paginated reactions for a specific comment ID.
     */
    public Page<CommentReaction> getReactionsByCommentId(UUID commentId, Integer page, Integer size) {
        // Same defaults and limits as the by-parent read, but rows are matched on commentId
        // instead.
        int currentPage = page == null ? 0 : page;
        int currentSize = size == null ? 10 : size; // Default page size
        Pageable pageable = PageRequest.of(currentPage, currentSize);
        return reactionRepository.findAllByCommentId(commentId, pageable);
    }
    
    /**
     * Get all reactions for a comment (unpaginated).
     */
    public List<CommentReaction> getAllReactionsByCommentId(UUID commentId) {
        return reactionRepository.findByCommentId(commentId);
    }
    
    /**
     * Get all reactions for a list of comments (unpaginated), grouped by comment ID.
     */
    public Map<UUID, List<CommentReaction>> getAllReactionsByCommentIds(Collection<UUID> commentIds) {
        // Returning early avoids a repository call with an empty IN list; callers get an immutable
        // empty map.
        if (commentIds == null || commentIds.isEmpty()) {
            return Collections.emptyMap();
        }
        List<CommentReaction> allReactions = reactionRepository.findByCommentIdIn(commentIds);
        // Grouping is by each reaction's commentId, so a requested id with no reactions is absent
        // from the map rather than mapped to an empty list; callers need getOrDefault or a null
        // check.
        return allReactions.stream()
                .collect(Collectors.groupingBy(CommentReaction::getCommentId));
    }
}
