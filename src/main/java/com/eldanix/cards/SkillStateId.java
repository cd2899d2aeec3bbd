/*
 * Composite key class for SkillState. Its field names match SkillState's two @Id fields, as
 * @IdClass requires, and equals and hashCode compare both fields.
 */
package com.eldanix.cards;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class SkillStateId implements Serializable {
    public UUID userId;
    public String skillId;

    public SkillStateId() {}

    public SkillStateId(UUID userId, String skillId) {
        this.userId = userId;
        this.skillId = skillId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkillStateId s
            && Objects.equals(userId, s.userId) && Objects.equals(skillId, s.skillId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, skillId);
    }
}
