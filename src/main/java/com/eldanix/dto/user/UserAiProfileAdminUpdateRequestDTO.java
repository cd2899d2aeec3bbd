package com.eldanix.dto.user;

/**
 * Admin update of a user's AI profile flags.
 */
public class UserAiProfileAdminUpdateRequestDTO {

    private boolean privileged;

    public boolean isPrivileged() {
        return privileged;
    }

    public void setPrivileged(boolean privileged) {
        this.privileged = privileged;
    }
}
