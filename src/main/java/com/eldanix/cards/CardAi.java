/*
 * Sends chat-completion requests for a feature through the routed AI call and returns the raw JSON
 * response, charging spend when that bean exists. complete resolves a route, builds a body of
 * messages plus a temperature suited to the charged model, then either calls directly or wraps the
 * call in spend.charge with a context of payer workspace, user, feature, model and estimated cost.
 * content extracts the first choice's text for callers.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.registry.AiChatCall;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.Route;
import com.eldanix.aigate.AiSpend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** Chat completion for cards, with spend accounting when available. */
@Component
@ConditionalOnProperty(name="layers.cards.enabled", havingValue="true")
public class CardAi {
    private final AiChatCall chat;
    @Autowired(required=false) com.eldanix.aigate.AiSpend spend;
    @Autowired(required=false) com.eldanix.aigate.AiPayer payers;
    @Autowired(required=false) com.eldanix.aigate.AiEstimate estimate;
    public CardAi(AiChatCall chat){ this.chat=chat; }

    /** Returns the raw JSON response body. */
    public JsonNode complete(AiFeature feature, UUID userId, List<Map<String,String>> messages, double temperature) throws Exception {
        // A null route or one with no stops fails with IOException before any request is made.
        Route route = chat.route(feature, null); if(route == null || route.stops().isEmpty()) throw new java.io.IOException("AI is not configured");
        String model = route.chargedModelId();
        Map<String,Object> body = new LinkedHashMap<>(); body.put("messages", messages); ModelParams.temperature(body, model, temperature);
        if(spend == null) return chat.complete(feature, route, body).value();
        // Input size is estimated at four characters per token, e.g. contents of 300 and 101
        // characters give 401/4 = 100; a null content counts as the four characters of "null".
        int chars = messages.stream().mapToInt(m -> String.valueOf(m.get("content")).length()).sum();
        // The payer workspace is null without the payer bean, and the estimate is 0 without the
        // estimate bean.
        AiSpend.Context c = new AiSpend.Context(payers == null ? null : payers.workspaceOf(userId, null), userId, feature.name(), model, estimate == null ? 0L : estimate.editor(model, chars/4));
        // The model call runs inside charge, which receives the response, the model that actually
        // answered and the usage block read from it.
        return spend.charge(c, () -> { JsonNode r = chat.complete(feature, route, body).value(); return new AiSpend.Outcome<>(r, AiSpend.answeredModelOf(r), AiSpend.usageOf(r.path("usage"))); });
    }
    /** Extracts the first choice's content, stripping a surrounding code fence. */
    public static String content(JsonNode body){ String s = body == null ? "" : body.at("/choices/0/message/content").asText(""); return s.replaceFirst("^\\s*```(?:json)?\\s*", "").replaceFirst("\\s*```\\s*$", "").trim(); }
}
