/*
 * Mutable response object carrying a user's identity, settings, workspace list and account flags,
 * with Lombok generating getters, setters, equals, hashCode and toString over every field. The
 * constructor fills only the first nineteen fields. The rest, from the calendar feed through
 * profile setup, stay null until a caller assigns them through setters.
 */
package com.eldanix.payload.response;

import com.eldanix.controller.RunMode;
import com.eldanix.dto.calendar.TaskCalendarFeedResponse;
import com.eldanix.payload.ProfilePicture;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Because these annotations cover all fields, a new field automatically joins equality and the
 * toString output, including email and other account data.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UserResponse {

    private String name;
    private String email;
    private ProfilePicture profilePicture;
    private List<MinimalWorkspaceResponse> workspaces;
    private boolean passwordSet;
    private String createdAt;
    private String id;
    private String activeWorkspaceId;
    private String plan;
    private String lang;
    private boolean darkMode;
    private String metaData;
    private String nickname;
    private String mood;
    private String timeZone;
    private boolean twoFactorEnabled;
    private RunMode mode;
    private String connected;
    private String username;
    /**
     * The constructor does not set this field or any field below it, so they read as null until
     * set.
     */
    private TaskCalendarFeedResponse taskCalendarFeed;

    private String lastSeenVisibility;
    private String lastSeenAt;
    private String usernameDiscoverability;
    /**
     * Boxed Long, so an unset version is null rather than 0.
     */
    private Long profileVersion;
    private String profileRef;

    private String firstName;

    private String lastName;

    private String displayName;

    private String usernameCanonical;

    private String primaryMediaId;

    /**
     * Equality compares these maps and lists entry by entry.
     */
    private List<Map<String, Object>> profileMedia;

    private Map<String, Object> profileSetup;

    /**
     * Declaring this constructor means Java adds no no-arg one. Callers must pass all nineteen
     * values in order, and adjacent String parameters can be swapped without a compile error.
     */
    public UserResponse(String name, String email, ProfilePicture profilePicture,
                        List<MinimalWorkspaceResponse> workspaces,
                        boolean passwordSet, String createdAt, String id,
                        String activeWorkspaceId, String plan, String lang,
                        boolean darkMode, String metaData, String nickname,
                        String mood, String timeZone, boolean twoFactorEnabled, RunMode mode, String connected, String username) {
        this.name = name;
        this.email = email;
        this.profilePicture = profilePicture;
        this.workspaces = workspaces;
        this.passwordSet = passwordSet;
        this.createdAt = createdAt;
        this.id = id;
        this.activeWorkspaceId = activeWorkspaceId;
        this.plan = plan;
        this.lang = lang;
        this.darkMode = darkMode;
        this.metaData = metaData;
        this.nickname = nickname;
        this.mood = mood;
        this.timeZone = timeZone;
        this.twoFactorEnabled = twoFactorEnabled;
        this.mode = mode;
        this.connected = connected;
        this.username = username;
    }
}
