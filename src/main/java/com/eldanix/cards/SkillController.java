/*
 * REST endpoints under /v1/skills that pass every request on to SkillService: list skills, start a
 * session, send messages to it, then finish it. Each call takes the user id from the authenticated
 * principal. list and start also look up the user's language and fall back to "ru" when no user
 * row is found. The controller is registered only when layers.cards.enabled is "true".
 */
package com.eldanix.cards;

import com.eldanix.repository.UserRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Sessions can only be started through the chat channel. */
@RestController
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
@RequestMapping("/v1/skills")
public class SkillController {
    private final SkillService service;
    private final UserRepository users;

    public SkillController(SkillService service, UserRepository users) { this.service = service; this.users = users; }

    @GetMapping
    public List<SkillService.SkillView> list(@CurrentUser UserPrincipal user) {
        return service.list(user.getId(), users.findById(user.getId()).map(u -> u.getLang()).orElse("ru"));
    }

    @PostMapping("/{skillId}/sessions")
    public SkillService.Started start(@CurrentUser UserPrincipal user, @PathVariable String skillId,
                                      @RequestBody Map<String, String> body) {
        // Only a body whose "channel" value is exactly "chat" is accepted. A null body or any
        // other value throws IllegalArgumentException before the service is reached.
        if (body == null || !"chat".equals(body.get("channel"))) {
            throw new IllegalArgumentException("channel must be chat");
        }
        return service.start(user.getId(), skillId, users.findById(user.getId()).map(u -> u.getLang()).orElse("ru"));
    }

    @PostMapping("/sessions/{sessionId}/messages")
    public SkillService.Reply reply(@CurrentUser UserPrincipal user, @PathVariable UUID sessionId,
                                    @RequestBody Map<String, String> body) {
        // The user id goes along with the path session id. The message is the body's "text" entry,
        // which is null when that key is absent.
        return service.reply(user.getId(), sessionId, body.get("text"));
    }

    @PostMapping("/sessions/{sessionId}/finish")
    public SkillService.Reply finish(@CurrentUser UserPrincipal user, @PathVariable UUID sessionId) {
        // Needs no body; ends the session through SkillService.conclude with the caller's id.
        return service.conclude(user.getId(), sessionId);
    }
}
