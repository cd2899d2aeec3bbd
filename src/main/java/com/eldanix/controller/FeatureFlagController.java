/*
 * Returns the result of evaluating one feature flag, named by key, for the authenticated caller,
 * optionally within a workspace given as a query parameter.
 */
package com.eldanix.controller;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.FeatureFlagService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Evaluate a flag for the calling user (+ optional workspace context). */
@RestController
@RequestMapping("/v1/feature-flags")
@RequiredArgsConstructor
public class FeatureFlagController {

    private final FeatureFlagService featureFlagService;

    @GetMapping("/evaluate/{key}")
    @PreAuthorize("isAuthenticated()")
    public FeatureFlagService.Evaluation evaluate(
            @CurrentUser UserPrincipal user,
            @PathVariable String key,
            @RequestParam(name = "workspaceId", required = false) UUID workspaceId) {
        // The Evaluation object from FeatureFlagService becomes the response body as is. A missing
        // workspaceId is passed on as null.
        return featureFlagService.evaluate(key, user.getId(), workspaceId);
    }
}
