/*
 * REST endpoints under /v1/cards/lida for the signed-in user, registered only when
 * layers.cards.enabled is true. Each handler takes the id from the injected principal, passes the
 * work to LidaService or LidaRemindService, and returns their view record as the response body.
 */
package com.eldanix.cards;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
@RequestMapping("/v1/cards/lida")
public class LidaController {

    private final LidaService service;
    private final LidaRemindService remind;

    public LidaController(LidaService service, LidaRemindService remind) {
        this.service = service; this.remind = remind;
    }

    /**
     * GET on the base path returns the user's overview as LidaService builds it.
     */
    @GetMapping
    public LidaService.Overview overview(@CurrentUser UserPrincipal user) {
        return service.overview(user.getId());
    }

    /**
     * The case id comes from the path and the deadline details from the JSON body, and both are
     * passed on unchanged.
     */
    @PostMapping("/cases/{caseId}/deadline")
    public LidaService.DeadlineView deadline(@CurrentUser UserPrincipal user, @PathVariable String caseId,
                                             @RequestBody LidaService.DeadlineRequest request) {
        return service.addDeadline(user.getId(), caseId, request);
    }

    /**
     * This POST is answered by LidaRemindService rather than LidaService.
     */
    @PostMapping("/remind")
    public LidaRemindService.RemindView remind(@CurrentUser UserPrincipal user,
                                               @RequestBody LidaRemindService.RemindRequest request) {
        return remind.remind(user.getId(), request);
    }
}
