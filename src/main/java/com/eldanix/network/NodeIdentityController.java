/*
 * Serves this node's signed card and checks cards from other nodes over HTTP. GET
 * /v1/node/identity gets the card and signature from NodeIdentityService, then returns chosen card
 * fields at the top level, plus the whole card as a map and the signature. POST /v1/node/verify
 * turns the posted map into a NodeCard and passes it and the signature to verifyForeign. It
 * answers with that verdict's valid flag, nodeId and reason.
 */
package com.eldanix.network;

import io.swagger.v3.oas.annotations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Network node identity + signed-card verification: serves this installation's signed node card and
 * checks cards presented by other nodes.
 */
@RestController
@RequestMapping("/v1/node")
@RequiredArgsConstructor
public class NodeIdentityController {

    private final NodeIdentityService identity;

    @GetMapping("/identity")
    @Operation(summary = "This installation's node card")
    public ResponseEntity<?> identity() {
        NodeIdentityService.SignedNodeCard signed = identity.signedCard();
        NodeCard card = signed.card();

        // A LinkedHashMap keeps the JSON keys in the order they are put.
        Map<String, Object> body = new LinkedHashMap<>();
        // issuedAt and encryptionKey, which canonicalBytes signs, are not among these top-level
        // fields.
        body.put("nodeId", card.nodeId());
        body.put("name", card.name());
        body.put("publicKey", card.publicKey());
        body.put("capabilities", card.capabilities());
        body.put("version", card.version());
        body.put("keyId", card.keyId());
        body.put("endpoints", card.endpoints());
        // The full signed card, so a peer verifies the same fields the signature covers.
        body.put("card", card.toMap());
        body.put("signature", signed.signature());
        return ResponseEntity.ok(body);
    }

    @PostMapping("/verify")
    @Operation(summary = "Check another node's signed card")
    public ResponseEntity<?> verify(@RequestBody VerifyRequest body) {
        // A missing body passes a null card and signature to verifyForeign. The reply is 200 OK
        // whatever the verdict, so callers must read "valid".
        NodeCard card = body == null ? null : NodeCard.fromMap(body.nodeCard());
        String signature = body == null ? null : body.signature();

        NodeIdentityService.CardVerification verification = identity.verifyForeign(card, signature);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("valid", verification.valid());
        out.put("nodeId", verification.nodeId());
        out.put("reason", verification.reason());
        return ResponseEntity.ok(out);
    }

    public record VerifyRequest(Map<String, Object> nodeCard, String signature) {
    }
}
