/*
 * Runs a three-step AI wizard that drafts, refines and then creates a UNO collection schema for
 * the calling user. start asks the routed chat model for a draft and keeps it in an in-memory
 * session under a random id. refine sends the stored draft plus the user's change and replaces the
 * draft with the reply. finish asks for bare JSON, parses it, removes the session and creates the
 * collection. Every model call goes through callOpenAiAPI, which bills the user's workspace and
 * posts to the routed endpoint through chat.
 */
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
import com.eldanix.config.ExternalConfig;
import com.eldanix.model.UnoCollection;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.UnoService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.Data;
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

@RestController
@RequestMapping("/api/v1/wizards")
@Profile("server")
@RequiredArgsConstructor
public class UnoController {
  /**
   * Serializes the outgoing request body and parses both raw model replies and the final schema
   * text in finish.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  // session storage in memory
  private final Map<String, WizardSessionv1> sessions = new ConcurrentHashMap<>();
  /**
   * Not final, so the Lombok constructor leaves it out; init assigns it after injection, and chat
   * depends on that.
   */
  private RestTemplate restTemplate;
  private final UnoService unoService;
  private final ExternalConfig externalConfig;
  private final AiRouter router;
  private final AiSpend spend;
  private final AiEstimate estimate;
  private final AiPayer payers;

  @PostConstruct
  private void init() {
    this.restTemplate = new RestTemplate();
  }

  @PostMapping("/start")
  public UnoController.WizardResponse startWizard(
    @RequestBody final UnoController.StartRequest req,
    @CurrentUser final UserPrincipal currentUser
  ) throws IOException {
    // Rejects bad input before any model call is charged.
    if (req == null || req.getDescription() == null || req.getDescription().isBlank()) {
      throw new IllegalArgumentException("Description is required");
    }
    // The client must send this id back to refine and finish.
    String sessionId = UUID.randomUUID().toString();
    
    String prompt = """
            A user wants to create a new UNO collection:
            "%s"

            1) Suggest a list of recommended fields (with explanations).
            2) Immediately output a draft UNO JSON schema in the form:
               {
                 "fields": [
                   { "name": "...", "type": "...", "required": false },
                   ...
                 ]
               }
               Feel free to add comments or explanations.
            3) Finish by stating that it is only a draft and the user may
               request further edits.
            """.formatted(req.getDescription());
    
    // If this throws, nothing is stored and no session id is returned.
    String rawResponse = callOpenAiAPI (currentUser.getId(), prompt);
    
    WizardSessionv1 session = new WizardSessionv1 ();
    // refine and finish compare this owner with the caller and reject anyone else.
    session.setCreatedBy (currentUser.getId ());
    session.setSessionId(sessionId);
    session.setDescription(req.getDescription());
    session.setDraftResponse(rawResponse);
    sessions.put(sessionId, session);
    WizardResponse resp = new WizardResponse();
    resp.setSessionId(sessionId);
    resp.setContent(rawResponse);
    return resp;
  }

  @PostMapping("/refine")
  public UnoController.WizardResponse refine(
    @RequestBody final UnoController.RefineRequest req,
      @CurrentUser final UserPrincipal currentUser
  ) throws IOException {
    if (req == null || req.getSessionId() == null || req.getSessionId().isBlank()) {
      throw new IllegalArgumentException("sessionId is required");
    }
    WizardSessionv1 session = sessions.get(req.getSessionId());
    // A missing session and one owned by another user give the same error, so the reply does not
    // show whether the id exists.
    if (session == null || !currentUser.getId().equals(session.getCreatedBy())) {
      throw new RuntimeException("Wizard session not found");
    }

    // The whole previous draft goes into the prompt, so each refinement builds on the latest reply
    // rather than on the original description.
    String prompt = """
            Current draft (with comments):
            %s

            The user requests the following change: "%s"

            Please update the draft JSON schema (and comments) accordingly,
            adding/removing fields as requested while keeping the same format
            (text + JSON).
            """.formatted(session.getDraftResponse(), req.getRefineCommand());

    String rawResponse = callOpenAiAPI(currentUser.getId(), prompt);
    // The map holds this same object, so setting the draft here updates the stored session without
    // a put.
    session.setDraftResponse(rawResponse);

    WizardResponse resp = new WizardResponse();
    resp.setSessionId(req.getSessionId());
    resp.setContent(rawResponse);
    return resp;
  }

  @PostMapping(value = "/finish", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> finish(
    @RequestBody final UnoController.FinishRequest req,
      @CurrentUser final UserPrincipal currentUser
  ) throws IOException {
    // Unlike start and refine, finish reports errors as 400 responses instead of throwing.
    if (req == null || req.getSessionId() == null || req.getSessionId().isBlank()) {
      return ResponseEntity.badRequest().body("Error: sessionId is required");
    }
    if (req.getCollectionName() == null || req.getCollectionName().isBlank()) {
      return ResponseEntity.badRequest().body("Error: collection name is required");
    }
    WizardSessionv1 session = sessions.get(req.getSessionId());
    if (session == null || !currentUser.getId().equals(session.getCreatedBy())) {
      return ResponseEntity.badRequest().body("Error: session not found");
    }

    String prompt = """
            Here is the current draft (with comments):
            %s

            Now please return the final UNO JSON schema only,
            without explanations or comments, strictly in the format:
            {
              "fields": [
                { "name": "...", "type": "...", "required": false },
                ...
              ]
            }
            """.formatted(session.getDraftResponse());

    // This is a separate model call and is charged again.
    String finalJson = callOpenAiAPI(currentUser.getId(), prompt);

    // callOpenAiAPI already applies FENCE; applying it again leaves fence-free text unchanged.
    finalJson = FENCE.matcher(finalJson).replaceAll("").trim();

    JsonNode root;
    try {
      root = objectMapper.readTree(finalJson);
    } catch (Exception e) {
      return ResponseEntity.badRequest().body("Error: invalid JSON – " + e.getMessage());
    }
    // Only the presence of the key is checked, not the shape of its entries.
    if (!root.has("fields")) {
      return ResponseEntity.badRequest().body("Error: 'fields' node is missing");
    }

    // The collection is created only after the model reply parses as JSON and has "fields".
    // The session is consumed here, so a second finish on the same session cannot create another
    // collection.
    if (!sessions.remove(req.getSessionId(), session)) {
      // The two-argument remove succeeds only while the id still maps to this exact session, so of
      // two concurrent finishes only one gets past here. Any failure above leaves the session in
      // place, so finish can be retried.
      return ResponseEntity.badRequest().body("Error: session not found");
    }
    // The cleaned JSON text is stored as the schema, owned by the caller.
    UnoCollection created = unoService.createCollection(
      req.getCollectionName(),
      finalJson,
        currentUser.getId()
    );
    return ResponseEntity.ok(created);
  }

  /**
   * Sends the prompt to the routed chat model, charging the user's workspace,
   * and returns the reply with any code fence markers stripped.
   */
  private String callOpenAiAPI(final UUID userId, final String prompt) throws IOException {
    // An empty stop list means no endpoint is configured, so the call fails before anything is
    // charged.
    Route route = router.resolve(AiFeature.WIZARD, null);
    if (route.stops().isEmpty()) {
      throw new IOException("AI API key is not configured");
    }
    // The same model id drives the request parameters, the cost estimate and the billing context.
    String model = route.chargedModelId();
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("messages", List.of(Map.of("role", "user", "content", prompt)));
    ModelParams.temperature(body, model, 0.7);

    // The estimate assumes about four characters per token, so a 2,000-character prompt is
    // estimated at 500 tokens.
    AiSpend.Context ctx = new AiSpend.Context(
            payers.workspaceOf(userId, null), userId, "WIZARD", model,
            estimate.editor(model, prompt.length() / 4));
    try {
      // charge runs the lambda, and the router serializes the body only when it needs it, then
      // calls chat with a chosen stop.
      return spend.charge(ctx, () -> {
        Answer<JsonNode> ans = router.execute(
                route, AiFeature.WIZARD,
                () -> objectMapper.writeValueAsString(body),
                this::chat);
        JsonNode root = ans.value();
        JsonNode choices = root.path("choices");
        // Throwing inside the charged lambda lets charge see the failure rather than a blank
        // result.
        if (!choices.isArray() || choices.isEmpty()) {
          throw new IOException("OpenAI response has no choices");
        }
        // Takes the first choice only; a missing path yields "", which the blank check then
        // rejects.
        String content = choices.get(0).path("message").path("content").asText("");
        if (content.isBlank()) {
          throw new IOException("OpenAI response content is empty");
        }
        // Besides the stripped text, the outcome carries the answering model and the usage block
        // so charge can bill actual use.
        return new AiSpend.Outcome<>(
                FENCE.matcher(content).replaceAll("").trim(),
                AiSpend.answeredModelOf(root), AiSpend.usageOf(root.path("usage")));
      });
    } catch (IOException | RuntimeException known) {
      // Known exceptions pass through unchanged; any other checked exception is wrapped, so
      // callers deal only with IOException or runtime errors.
      throw known;
    } catch (Exception unexpected) {
      throw new IOException(unexpected);
    }
  }

  /**
   * MULTILINE makes ^ and $ match at every line, so "```json\n{...}\n```" loses "```json\n" at the
   * start and "\n```" at the end, leaving "{...}". Fences on any line are removed the same way.
   */
  private static final Pattern FENCE = Pattern
          .compile("^```(?:json)?\\s*|\\s*```$", Pattern.MULTILINE);

  /**
   * Posts the payload to the stop's chat URL with its key as a Bearer token; the default
   * RestTemplate error handler throws on 4xx and 5xx statuses.
   */
  private HttpResult<JsonNode> chat(final Stop stop, final String payload) throws Exception {
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(stop.apiKey());
    headers.setContentType(MediaType.APPLICATION_JSON);
    ResponseEntity<String> upstream = restTemplate.exchange(
            stop.chatUrl(), HttpMethod.POST,
            new HttpEntity<>(payload, headers), String.class);
    String reply = upstream.getBody();
    if (reply == null) {
      throw new IOException("OpenAI response is empty");
    }
    // Returns the status with the parsed tree; readTree throws if the reply is not JSON.
    return new HttpResult<>(upstream.getStatusCode().value(), objectMapper.readTree(reply));
  }

  /* ---------- DTOs ---------- */

  @Data
  public static class StartRequest { private String description; }

  /**
   * Lombok generates the accessors that JSON binding uses.
   */
  @Data
  public static class RefineRequest {
    private String sessionId;
    private String refineCommand;
  }

  @Data
  public static class FinishRequest {
    private String sessionId;
    private String collectionName;
  }

  @Data
  public static class WizardResponse {
    private String sessionId;
    private String content;
  }

  @Data
  public static class WizardSessionv1 {
    private String sessionId;
    private String description;
    private String draftResponse;
    private UUID createdBy;
  }
}
