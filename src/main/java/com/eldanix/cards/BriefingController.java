/*
 * Serves briefing endpoints under /v1/cards/briefings and is registered only when
 * layers.cards.enabled is "true". Most handlers first resolve the caller's workspace through
 * workspace(), then pass it with the caller's id to BriefingService, which does the actual work.
 * The PDF handlers hand service results to BriefingPdfService and wrap the bytes as a download.
 * mine and complete skip the workspace lookup and use only the user id.
 */
package com.eldanix.cards;

import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Цифровой инструктаж: создание, назначенные сотруднику, прохождение, журнал и протоколы в PDF.
 */
@RestController
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
@RequestMapping("/v1/cards/briefings")
public class BriefingController {

    private final BriefingService service;
    private final UserRepository users;
    private final UserWorkspaceMembershipRepository memberships;
    private final BriefingPdfService pdf;
    private final WorkspaceRepository workspaces;

    public BriefingController(BriefingService service, UserRepository users,
                              UserWorkspaceMembershipRepository memberships, BriefingPdfService pdf,
                              WorkspaceRepository workspaces) {
        this.service = service;
        this.users = users;
        this.memberships = memberships;
        this.pdf = pdf;
        this.workspaces = workspaces;
    }

    @PostMapping
    public Briefing create(@CurrentUser UserPrincipal user, @RequestBody BriefingService.Create req) {
        // The creator id comes from the authenticated principal, never from the request body.
        return service.create(workspace(user.getId()), user.getId(), req);
    }

    @GetMapping
    public List<Briefing> list(@CurrentUser UserPrincipal user) {
        return service.list(workspace(user.getId()), user.getId());
    }

    @GetMapping("/mine")
    public List<BriefingService.Mine> mine(@CurrentUser UserPrincipal user) {
        return service.mine(user.getId());
    }

    @GetMapping("/{id}/journal")
    public List<BriefingAssignment> journal(@CurrentUser UserPrincipal user, @PathVariable UUID id) {
        return service.journal(workspace(user.getId()), id, user.getId());
    }

    /** Журнал ознакомления одним PDF-документом. */
    @GetMapping(value = "/{id}/journal.pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> journalPdf(@CurrentUser UserPrincipal user, @PathVariable UUID id) {
        UUID workspace = workspace(user.getId());
        // The workspace is resolved once and reused for both service calls, so the briefing and
        // its journal come from the same workspace even if the active one changes meanwhile.
        Briefing briefing = service.document(workspace, id, user.getId());
        byte[] bytes = pdf.printableJournal(briefing,
                service.journal(workspace, id, user.getId()));
        return download(bytes, "briefing-journal.pdf");
    }

    /** Протокол проверки знаний одного сотрудника в PDF. */
    @GetMapping(value = "/{id}/protocols/{employeeId}.pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> protocolPdf(@CurrentUser UserPrincipal user,
                                              @PathVariable UUID id, @PathVariable UUID employeeId) {
        UUID workspace = workspace(user.getId());
        Briefing briefing = service.document(workspace, id, user.getId());
        // The employee from the path and the caller are passed separately; the last argument is
        // always the current user, not employeeId.
        BriefingAssignment assignment =
                service.protocolAssignment(workspace, id, employeeId, user.getId());
        // Наименование организации для протокола; пустое, если пространство не найдено.
        String organization = workspaces.findById(workspace)
                .map(WorkspaceItem::getName).orElse("");
        // The organization name is printed into the protocol. A missing workspace yields "" and
        // does not fail the request.
        return download(pdf.knowledgeProtocol(briefing, assignment, organization), "knowledge-check-protocol.pdf");
    }

    /** Завершение инструктажа текущим пользователем. */
    @PostMapping("/{id}/complete")
    public BriefingService.Result complete(@CurrentUser UserPrincipal user, @PathVariable UUID id,
                                           @RequestBody BriefingService.Complete req) {
        // The completing user is taken from the principal, so the body cannot name another user.
        return service.complete(id, user.getId(), req);
    }

    /**
     * Prefers the user's active workspace id when it parses as a UUID. A null or malformed value
     * falls through to the first id from findAliveWorkspaceIdsForUser. Throws
     * NoSuchElementException when the user row is missing or no workspace id is found.
     */
    private UUID workspace(UUID userId) {
        String active = users.findById(userId).orElseThrow().getActiveWorkspaceId();
        if (active != null) {
            try {
                // A malformed string makes UUID.fromString throw IllegalArgumentException. It is
                // swallowed so the membership fallback runs instead.
                return UUID.fromString(active);
            } catch (Exception ignored) {
            }
        }
        return memberships.findAliveWorkspaceIdsForUser(userId).stream().findFirst().orElseThrow();
    }

    /**
     * Returns 200 with a PDF content type and an attachment Content-Disposition carrying the fixed
     * file name, so clients save the file rather than show it inline.
     */
    private static ResponseEntity<byte[]> download(byte[] bytes, String name) {
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_PDF)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + name + "\"")
                .body(bytes);
    }
}
