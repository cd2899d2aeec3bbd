/*
 * Exposes the Mama test call as a POST for the signed-in user. It hands the user id to
 * MamaTestCallService.request and turns the Booked result into a JSON body. Any Refusal thrown
 * while handling the request is caught by the local handler, which copies its HTTP status, code
 * and text into a failure body.
 */
package com.eldanix.carecall;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Lets the user ask Mama for a one-time test call. The call is scheduled by
 *  {@link MamaTestCallService}; refusals (card off, limit reached) are returned as JSON. */
@RestController
@RequestMapping("/v1/cards")
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class MamaTestCallController {

    private final MamaTestCallService testCalls;

    public MamaTestCallController(MamaTestCallService testCalls) {
        this.testCalls = testCalls;
    }

    @PostMapping("/mama/test-call")
    public ResponseEntity<Map<String, Object>> testCall(@CurrentUser UserPrincipal user) {
        MamaTestCallService.Booked scheduled = testCalls.request(user.getId());
        // The answer is 202 Accepted because the call only rings after the service's delay. callAt
        // is the Instant's ISO-8601 text, and left is how many requests remain in the current
        // window.
        return ResponseEntity.status(HttpStatus.ACCEPTED)
                .body(Map.of("success", true,
                        "callAt", scheduled.callAt().toString(),
                        "left", scheduled.left()));
    }

    @ExceptionHandler(CareCallService.Refusal.class)
    public ResponseEntity<Map<String, Object>> refused(CareCallService.Refusal refusal) {
        // The handler belongs to this controller, so it only catches refusals from its own
        // endpoint. The refusal's own status becomes the response status, for example 409 when the
        // card is off or 429 when the limit is reached.
        return ResponseEntity.status(refusal.status())
                .body(Map.of("success", false, "error", refusal.code(), "text", refusal.text()));
    }
}
