/*
 * Serves a neighbouring node's POST request for the public projection of one of our users, and is
 * registered only when the property network.users.enabled equals "true". The body is optional at
 * binding, so a missing body arrives here as null and is rejected the same way as a missing or
 * blank ref. Every other field is passed unchanged to ProfileFederationService.serveProjection,
 * and the map it returns is sent back with status 200.
 */
package com.eldanix.profile;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Входящий endpoint федерации профиля: соседний узел запрашивает публичную проекцию
 * нашего человека. Включается флагом {@code network.users.enabled}.
 */
@RestController
@RequestMapping("/v1/network/users")
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true")
public class NetworkProfileController {

    private final ProfileFederationService federation;

    public NetworkProfileController(ProfileFederationService federation) {
        this.federation = federation;
    }

    @PostMapping("/profile")
    @Operation(summary = "Соседний узел просит публичную проекцию нашего человека")
    public ResponseEntity<Object> projection(@RequestBody(required = false) ProjectionBody body) {
        // A null body, a null ref or a whitespace-only ref fails. The ProfileException becomes an
        // error response through ProfileApiExceptionHandler, which covers this package.
        if (body == null || body.ref() == null || body.ref().isBlank()) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "нужен ref и карточка узла");
        }
        // This method does not check the node card, the signatures or issuedAt. The knownVersion
        // value may be null when the requester has no copy yet.
        Map<String, Object> answer = federation.serveProjection(body.requesterNodeCard(),
                body.requesterCardSignature(), body.ref(), body.issuedAt(), body.requestSignature(),
                body.knownVersion());
        return ResponseEntity.ok(answer);
    }

    /**
     * Запрос проекции от соседнего узла. {@code knownVersion} — версия, уже имеющаяся у
     * запросившего (может быть null).
     */
    public record ProjectionBody(
            Map<String, Object> requesterNodeCard,
            String requesterCardSignature,
            String ref,
            String issuedAt,
            String requestSignature,
            Long knownVersion) {
    }
}
