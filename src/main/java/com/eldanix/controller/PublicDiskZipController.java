/*
 * Streams a selection ZIP to an anonymous caller who holds a ticket. The ticket is redeemed
 * through DiskZipTicketService, and the redeemed owner id and selection are handed to
 * DiskZipController.streamSelection. The service then runs as that user. If redemption yields
 * nothing, the caller gets 410 Gone with ERR_LINK_EXPIRED. The request passed downstream is
 * wrapped so that its path accessors go through RequestPathUtil.forLog.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.DiskZipTicketService;
import com.eldanix.util.RequestPathUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Anonymous download of a selection archive by a single-use ticket. The
 * request passed downstream has the ticket masked out of its request line.
 */
@RestController
@RequestMapping("/v1/public/disk/zip")
@Tag(name = "Disk", description = "Пакетные действия над содержимым Диска")
public class PublicDiskZipController {

    /** Base path of this controller. */
    static final String PATH = "/v1/public/disk/zip";

    /**
     * The authenticated ZIP controller whose streaming logic is reused here.
     */
    private final DiskZipController zips;

    // Optional: without the ticket service every ticket is treated as expired.
    @Autowired(required = false)
    private DiskZipTicketService tickets;

    public PublicDiskZipController(DiskZipController zips) {
        this.zips = zips;
    }

    /**
     * Package-private way to supply or replace the ticket service without field injection.
     */
    void setTickets(DiskZipTicketService tickets) {
        this.tickets = tickets;
    }

    @GetMapping("/{ticket}")
    @Operation(summary = "Stream the selection ZIP once by a one-time ticket")
    public ResponseEntity<Object> download(@PathVariable String ticket,
            HttpServletRequest httpRequest) {
        // A missing ticket service and a failed redemption both lead to the same empty result.
        var redeemed = tickets == null ? Optional.<DiskZipTicketService.Redeemed>empty() : tickets.redeem(ticket);
        if (redeemed.isEmpty()) {
            return ResponseEntity.status(HttpStatus.GONE).body(new ApiErrorResponse(false,
                    "Download link expired", "ERR_LINK_EXPIRED"));
        }
        // The redeemed selection's file ids, folder ids and archive name become a ZipRequest for
        // the owner recorded with the ticket.
        var s = redeemed.get().selection();
        return zips.streamSelection(redeemed.get().userId(),
                new DiskZipController.ZipRequest(s.fileIds(), s.folderIds(), s.name()), withoutTicket(httpRequest));
    }

    /**
     * Wraps the request so that its request URI, request URL and servlet path
     * are all masked with {@link RequestPathUtil#forLog}.
     */
    static HttpServletRequest withoutTicket(HttpServletRequest request) {
        // A null request passes through as null instead of being wrapped.
        if (request == null) {
            return null;
        }
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRequestURI() {
                return RequestPathUtil.forLog(super.getRequestURI());
            }

            @Override
            public StringBuffer getRequestURL() {
                StringBuffer url = super.getRequestURL();
                // A null URL from the wrapped request stays null; otherwise the masked text is
                // returned in a new buffer.
                return url == null ? null : new StringBuffer(RequestPathUtil.forLog(url.toString()));
            }

            @Override
            public String getServletPath() {
                return RequestPathUtil.forLog(super.getServletPath());
            }
        };
    }
}
