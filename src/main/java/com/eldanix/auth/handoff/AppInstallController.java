/*
 * Serves the app-install nudge endpoints for the signed-in user and leaves every decision to
 * AppInstallNudgeService. GET /state merges the service's install and prompt flags with card
 * counts from an optional CardPhoneDemand bean. POST /prompt asks for a prompt slot, and POST
 * /answer records the user's reply.
 */
package com.eldanix.auth.handoff;

import com.eldanix.cards.CardPhoneDemand;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/v1/app-install")
public class AppInstallController {

    private final AppInstallNudgeService nudges;
    /**
     * Resolved on each request with getIfAvailable, so the controller starts and /state still
     * answers when no CardPhoneDemand bean exists.
     */
    private final ObjectProvider<CardPhoneDemand> cards;

    public AppInstallController(AppInstallNudgeService nudges, ObjectProvider<CardPhoneDemand> cards) {
        this.nudges = nudges;
        this.cards = cards;
    }

    @GetMapping("/state")
    @Operation(summary = "Стоит ли приложение, можно ли сегодня позвать и сколько карточек ждут телефон")
    public Map<String, Object> state(@CurrentUser @Parameter(hidden = true) UserPrincipal user) {
        // Calling state may also record a mobile install that the service finds through the user's
        // registered devices.
        AppInstallNudgeService.State s = nudges.state(user.getId());
        // A LinkedHashMap keeps the keys in insertion order and, unlike Map.of, accepts the null
        // firstPromptAt.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mobileInstalled", s.mobileInstalled());
        out.put("desktopInstalled", s.desktopInstalled());
        out.put("declined", s.declined());
        out.put("promptAvailable", s.promptAvailable());
        out.put("firstPromptAt", s.firstPromptAt() == null ? null : s.firstPromptAt().toString());
        // How many of the user's cards are waiting for the phone app.
        // Absent bean == cards disabled.
        CardPhoneDemand demand = cards.getIfAvailable();
        CardPhoneDemand.Count count = demand == null ? null : demand.count(user.getId());
        out.put("cardsEnabled", demand != null);
        // Waiting cards drop to 0 once the mobile app counts as installed, while cardsTotal keeps
        // the full count; with 3 waiting of 5 and mobile installed this yields 0 and 5.
        out.put("cardsWaitingPhone", count != null && !s.mobileInstalled() ? count.waiting() : 0);
        out.put("cardsTotal", count == null ? 0 : count.total());
        return out;
    }

    @PostMapping("/prompt")
    public Map<String, Object> prompt(@CurrentUser @Parameter(hidden = true) UserPrincipal user,
                                      @RequestBody(required = false) Map<String, String> body) {
        // The body is optional, so a missing body or missing surface key passes a null surface to
        // the service.
        String surface = body == null ? null : body.get("surface");
        return Map.of("granted", nudges.takePrompt(user.getId(), surface));
    }

    @PostMapping("/answer")
    public ResponseEntity<?> answer(@CurrentUser @Parameter(hidden = true) UserPrincipal user,
                                    @RequestBody Map<String, String> body) {
        // Only IllegalArgumentException, which the service raises for an answer other than later,
        // never or install, turns into a 400 with its message; success is a 204 with no body.
        try {
            nudges.answer(user.getId(), body.get("surface"), body.get("answer"));
            return ResponseEntity.noContent().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", e.getMessage()));
        }
    }
}
