/*
 * Reports whether a user is privileged for video AI by passing the user id straight to
 * UserAiProfileService.
 */
package com.eldanix.ai;

import com.eldanix.service.UserAiProfileService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class VideoAiPrivilegeService {

    private final UserAiProfileService userAiProfileService;

    public boolean isPrivileged(UUID userId) {
        return userAiProfileService.isPrivileged(userId);
    }
}
