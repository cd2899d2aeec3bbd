/*
 * Lets an invitee answer a calendar invitation without signing in, by POSTing a response to a path
 * that carries their token.
 */
package com.eldanix.controller;

import com.eldanix.calendar.CalendarEventManagementService;
import com.eldanix.calendar.CalendarEventRequests;
import com.eldanix.calendar.CalendarEventResponses;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Anonymous RSVP, gated by the token in the path. Server profile only.
 */
@RestController
@Profile("server")
@RequestMapping("/v1/public/calendar/rsvp")
public class PublicCalendarRsvpController {

    private final CalendarEventManagementService service;

    public PublicCalendarRsvpController(CalendarEventManagementService service) {
        this.service = service;
    }

    /** Record the invitee's answer; returns their updated state. */
    @PostMapping("/{token}")
    public CalendarEventResponses.Invitee respond(@PathVariable String token,
                                                  @RequestBody CalendarEventRequests.Respond request) {
        // The token and the chosen response go to the service, and the invitee record it returns
        // is mapped to the response DTO.
        return CalendarEventResponses.Invitee.from(service.publicRespond(token, request.response()));
    }
}
