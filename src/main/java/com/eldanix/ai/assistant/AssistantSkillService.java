/*
 * Stores and edits one user's assistant skills, passing every input through the static normalizers
 * before it reaches the entity. Update and delete first load the row through owned, so a skill id
 * belonging to someone else answers 404 exactly like a missing one. Create and update stamp
 * updatedAt and return a SkillView built from the saved entity. A new skill takes the position
 * after the user's current highest: with a highest of 4 it gets 5, and a user with no skills
 * starts at 0.
 */
package com.eldanix.ai.assistant;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * CRUD for the user's assistant skills.
 */
@Service
public class AssistantSkillService {

    private final AssistantSkillRepository skills;

    /**
     * What the client sees. {@code instructions} is included in full.
     */
    public record SkillView(UUID id, String name, String description, String instructions,
                            boolean alwaysOn, int position, Instant createdAt, Instant updatedAt) {

        static SkillView of(AssistantSkill s) {
            return new SkillView(s.getId(), s.getName(), s.getDescription(), s.getInstructions(),
                    s.isAlwaysOn(), s.getPosition(), s.getCreatedAt(), s.getUpdatedAt());
        }
    }

    public AssistantSkillService(AssistantSkillRepository skills) {
        this.skills = skills;
    }

    /** The user's skills in manual order, full instructions included. */
    @Transactional(readOnly = true)
    public List<SkillView> list(UUID userId) {
        // Sorting by name after position keeps the order stable when several skills share a
        // position, which update allows.
        return skills.findByUserIdOrderByPositionAscNameAsc(userId)
                .stream().map(SkillView::of).toList();
    }

    @Transactional
    public SkillView create(UUID userId, String name, String description, String instructions, Boolean alwaysOn) {
        AssistantSkill skill = new AssistantSkill();
        skill.setUserId(userId);
        skill.setName(normalizeName(name));
        skill.setDescription(normalizeDescription(description));
        skill.setInstructions(normalizeInstructions(instructions));
        // A null alwaysOn is stored as false.
        skill.setAlwaysOn(Boolean.TRUE.equals(alwaysOn));
        // A new skill is appended at the end of the manual order.
        skill.setPosition(skills.findMaxPosition(userId).map(max -> max + 1).orElse(0));
        // One timestamp feeds both fields, so a new row has createdAt equal to updatedAt.
        Instant now = Instant.now();
        skill.setCreatedAt(now);
        skill.setUpdatedAt(now);
        return SkillView.of(skills.save(skill));
    }

    /** Partial update — only the provided fields change. */
    @Transactional
    public SkillView update(UUID userId, UUID skillId, String name, String description,
                            String instructions, Boolean alwaysOn, Integer position) {
        AssistantSkill skill = owned(userId, skillId);
        // Null means leave the field unchanged, but a blank name or blank instructions is still
        // rejected with 400 rather than ignored.
        if (name != null) skill.setName(normalizeName(name));
        if (description != null) skill.setDescription(normalizeDescription(description));
        if (instructions != null) skill.setInstructions(normalizeInstructions(instructions));
        if (alwaysOn != null) skill.setAlwaysOn(alwaysOn);
        // Negative positions are clamped to 0, and other skills are not shifted, so two skills can
        // end up sharing a position.
        if (position != null) skill.setPosition(Math.max(0, position));
        skill.setUpdatedAt(Instant.now());
        return SkillView.of(skills.save(skill));
    }

    @Transactional
    public void delete(UUID userId, UUID skillId) {
        // Going through owned means a delete aimed at another user's skill throws 404 and removes
        // nothing.
        skills.delete(owned(userId, skillId));
    }

    private AssistantSkill owned(UUID userId, UUID skillId) {
        return skills.findByIdAndUserId(skillId, userId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Skill not found"));
    }

    private static String normalizeName(String name) {
        if (name == null || name.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "name is required");
        }
        // Strips, then clips to 255 characters: a 300-character name keeps its first 255.
        String trimmed = name.strip();
        return trimmed.length() <= 255 ? trimmed : trimmed.substring(0, 255);
    }

    /** Blank becomes null; longer text is clipped to 500 characters. */
    private static String normalizeDescription(String description) {
        if (description == null || description.isBlank()) return null;
        String trimmed = description.strip();
        return trimmed.length() <= 500 ? trimmed : trimmed.substring(0, 500);
    }

    /**
     * Rejects empty instructions and caps the size at 20000 characters.
     */
    private static String normalizeInstructions(String instructions) {
        if (instructions == null || instructions.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "instructions are required");
        }
        // Length is checked on the raw value, which is stored unstripped; 20001 characters is
        // rejected, never clipped.
        if (instructions.length() > 20000) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "instructions must be at most 20000 characters");
        }
        return instructions;
    }
}
