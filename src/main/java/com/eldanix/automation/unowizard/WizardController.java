package com.eldanix.automation.unowizard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.ModelParams;
import com.eldanix.ai.registry.AiFeature;
import com.eldanix.ai.registry.AiRouter;
import com.eldanix.ai.registry.Answer;
import com.eldanix.ai.registry.HttpResult;
import com.eldanix.ai.registry.Route;
import com.eldanix.ai.registry.Stop;
import com.eldanix.aigate.AiEstimate;
import com.eldanix.aigate.AiPayer;
import com.eldanix.aigate.AiSpend;
import com.eldanix.automation.unowizard.wizard.Step1Request;
import com.eldanix.automation.unowizard.wizard.Step2Request;
import com.eldanix.automation.unowizard.wizard.Step3Request;
import com.eldanix.automation.unowizard.wizard.WizardSession;
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.UnoCollection;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UnoService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * <p>
 * Controller that runs a multi-step Wizard.<br>
 * 1) Step1: Receive user description → request recommended fields from AI → store session<br>
 * 2) Step2: The client passes the confirmed field list → AI generates JSON schema → saves to session<br>
 * 3) Step3: Validate the stored schema → create collection
 * </p>
 */
@Profile("server")
@RestController
@RequestMapping("/api/wizards")
@RequiredArgsConstructor
public class WizardController {

    private static final Pattern FENCE = Pattern.compile("^```(?:json)?\\s*|\\s*```$", Pattern.MULTILINE);

    private final ObjectMapper objectMapper = new ObjectMapper();

    // In-memory session store.
    private final Map<String, WizardSession> wizardSessions = Collections.synchronizedMap(new HashMap<>());

    private RestTemplate restTemplate;
    @PostConstruct
    private void init() {
        restTemplate = new RestTemplate();
    }

    private final UnoService unoService;
    private final ExternalConfig externalConfig;
    private final AiRouter router;
    private final AiSpend spend;
    private final AiEstimate estimate;
    private final AiPayer payers;

    /**
     * STEP 1: Accept user description → request AI recommendations → store
     * Returns the WizardSession with the recommended fields.
     */
    @PostMapping("/step1")
    public WizardSession step1(@RequestBody Step1Request userInput, @CurrentUser UserPrincipal currentUser) throws IOException {
        String sessionId = UUID.randomUUID().toString();

        WizardSession session = new WizardSession();
        session.setCreatedBy(currentUser.getId());
        session.setSessionId(sessionId);
        session.setUserDescription(userInput.getDescription());
        wizardSessions.put(sessionId, session);

        // AI recommendations based on the description
        String prompt = """
                I am creating a UNO collection for: %s.
                Suggest typical field names, one per line (free-form, not JSON).
                """.formatted(userInput.getDescription());

        // Call LLM and parse fields
        String aiResponse = callOpenAiAPI(currentUser.getId(), prompt);
        List<String> fields = extractFieldsFromText(aiResponse);

        session.setRecommendedFields(fields);
        return session;
    }

    /**
     * STEP 2: Accept the confirmed field list → AI generates actual JSON schema
     */
    @PostMapping("/step2")
    public WizardSession step2(@RequestBody Step2Request request, @CurrentUser UserPrincipal currentUser) throws IOException {
        WizardSession session = wizardSessions.get(request.getSessionId());
        if (session == null || !currentUser.getId().equals(session.getCreatedBy())) {
            throw new RuntimeException("Wizard session not found");
        }

        session.setCollectionName(request.getCollectionName());
        session.setFinalFields(request.getFields());

        String fieldsMarkdown = request.getFields().stream()
                .map(f -> "- " + f)
                .reduce("", (acc, line) -> acc + line + "\n");

        String prompt = """
                Please create a UNO JSON schema for a new collection "%s".
                Field list:
                %s
                Format:
                {
                  "fields": [
                    { "name": "...", "type": "...", "required": false }
                  ]
                }
                Only JSON, no explanations.
                """.formatted(request.getCollectionName(), fieldsMarkdown);

        String rawJson = callOpenAiAPI(currentUser.getId(), prompt);
        session.setFinalSchemaJson(rawJson);
        return session;
    }

    /**
     * STEP 3: Create the actual collection from the final schema.
     */
    @PostMapping("/step3")
    public String step3(@RequestBody Step3Request req, @CurrentUser UserPrincipal currentUser) throws IOException {
        WizardSession session = wizardSessions.get(req.getSessionId());
        if (session == null || !currentUser.getId().equals(session.getCreatedBy())) {
            return "Error: wizard session not found";
        }

        JsonNode schemaNode;
        try {
            schemaNode = objectMapper.readTree(session.getFinalSchemaJson());
        } catch (Exception e) {
            return "Error: schemaJson is not valid JSON: " + e.getMessage();
        }

        if (!schemaNode.has("fields")) {
            return "Error: 'fields' node is missing in schemaJson";
        }

        if (!wizardSessions.remove(req.getSessionId(), session)) {
            return "Error: wizard session not found";
        }

        // Create the collection in UNO via service
        UnoCollection created =
                unoService.createCollection(session.getCollectionName(), session.getFinalSchemaJson(), session.getCreatedBy());

        return "Collection created successfully: " + created.getId();
    }

    /**
     * Call OpenAI API (chat format) and return assistant content
     *
     * @param userId user the request is charged to
     * @param prompt user prompt
     * @return assistant content string
     * @throws IOException if API call fails or response is empty
     */
    private String callOpenAiAPI(UUID userId, String prompt) throws IOException {
        Route route = router.resolve(AiFeature.WIZARD, null);
        if (route.stops().isEmpty()) throw new IOException("AI API key is not configured");

        // temperature is applied per model policy (see ModelParams)
        String model = route.chargedModelId();
        Map<String, Object> reqBody = new LinkedHashMap<>();
        reqBody.put("messages", List.of(Map.of("role", "user", "content", prompt)));
        ModelParams.temperature(reqBody, model, 0.7);

        // Charge context with a rough prompt-token estimate (about 4 chars per token)
        var context = new AiSpend.Context(payers.workspaceOf(userId, null), userId, "WIZARD", model, estimate.editor(model, prompt.length() / 4));

        try {
            return spend.charge(context, () -> {
                // The body is serialized inside the supplier, once per attempt
                Answer<JsonNode> answer = router.execute(route, AiFeature.WIZARD, () -> objectMapper.writeValueAsString(reqBody), this::chat);
                JsonNode root = answer.value();

                JsonNode choices = root.path("choices");
                if (choices.isArray() && !choices.isEmpty()) {
                    String content = choices.get(0).path("message").path("content").asText("");

                    // Minimal safety if empty response
                    if (content.isBlank()) throw new IOException("OpenAI response content is empty");

                    String cleaned = FENCE.matcher(content).replaceAll("").trim();

                    // Report the actual answering model and usage to the charge
                    return new AiSpend.Outcome<>(cleaned, AiSpend.answeredModelOf(root), AiSpend.usageOf(root.path("usage")));
                }
                throw new IOException("OpenAI response has no choices");
            });
        } catch (IOException | RuntimeException known) {
            throw known;
        } catch (Exception unexpected) {
            throw new IOException(unexpected);
        }
    }

    /**
     * Extract fields from AI text response (simple non-JSON list)
     *
     * @param text raw text from AI
     * @return list of field names
     */
    private List<String> extractFieldsFromText(String text) {
        // Naive implementation: split by lines, trim, ignore empty
        List<String> result = new ArrayList<>();
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * POST chat/completions → JsonNode.
     * In: the selected provider Stop, the serialized body. Out: HttpResult.
     */
    private HttpResult<JsonNode> chat(Stop stop, String payload) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(stop.apiKey());
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> upstream = restTemplate.exchange(
                stop.chatUrl(), HttpMethod.POST, new HttpEntity<>(payload, headers), String.class);

        if (upstream.getBody() == null) throw new IOException("OpenAI response is empty");

        return new HttpResult<>(upstream.getStatusCode().value(),
                objectMapper.readTree(upstream.getBody()));
    }
}
