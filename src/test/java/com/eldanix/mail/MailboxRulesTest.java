/*
 * Checks the mailbox's supporting rules through the HTTP API, each test on its own fresh user and
 * provider addresses from MailSupport. Mail rules are validated, then run over synced mail to move
 * and label matches. Vacation, forwarding and blocked senders are validated and read back, and
 * shared access is limited to reading for a READ member. Two calendar tests plant hand-built
 * iCalendar letters: one answers a REQUEST and fetches an attachment, and one shows that a CANCEL
 * changes the event only when it comes from the organizer's address.
 */
package com.eldanix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/** The rules the mailbox rests on: mail rules, auto-reply settings, shared access, invitations. */
class MailboxRulesTest extends MailSupport {

    static {
        // calendar events get their call rooms from the LiveKit stand-in
        com.eldanix.chat.ChatStubs.init();
    }

    @Test
    void ruleMovesAndLabelsOnlyMatchingMail() throws Exception {
        String token = signUp("Rui");
        String rui = mailUser("rui", "rui-pw");
        String carol = mailUser("carol", "carol-pw");
        // The sender's password does not matter here, since that address only sends.
        deliver(mailUser("bob", "x"), rui, "Plan", "plan");
        deliver(carol, rui, "Lunch", "noon?");
        // Connecting after both deliveries lets the following sync pick up both letters.
        String account = connect(token, rui, "rui-pw");
        sync(token, account);
        String base = "/v1/mailbox/accounts/" + account;
        // The Food folder must exist before a rule can move mail into it.
        ok(call("POST", base + "/folders", token, Map.of("name", "Food")));

        // A rule needs a condition and an action, and may not be made of exclusions only.
        refused(call("PUT", base + "/rules", token, Map.of("name", "Empty", "addLabel", "x")), 400, "MAILBOX_FIELD_INVALID");
        // A condition with no action gets the same field error as the action with no condition
        // above.
        refused(call("PUT", base + "/rules", token, Map.of("name", "Idle", "fromContains", "carol")), 400,
                "MAILBOX_FIELD_INVALID");
        // Forwarding to the mailbox's own address is refused with a recipient error instead of a
        // field error.
        refused(call("PUT", base + "/rules", token, Map.of("name", "Loop", "fromContains", "carol", "forwardTo", rui)),
                400, "MAILBOX_RECIPIENT_INVALID");
        String rule = ok(call("PUT", base + "/rules", token,
                Map.of("name", "Lunch", "fromContains", "carol-", "moveToFolder", "Food", "addLabel", "food"))).path("id").asText();

        // Running the rule applies it to mail that is already synced; applied counts the single
        // matching letter.
        JsonNode run = ok(call("POST", base + "/rules/" + rule + "/run", token, null));
        assertEquals(1, run.path("applied").asInt());
        JsonNode moved = ok(call("GET", base + "/messages?folder=Food", token, null));
        assertEquals(1, moved.size());
        assertEquals("Lunch", moved.get(0).path("subject").asText());
        // After the move, Plan is the letter left first in INBOX.
        assertEquals("Plan", ok(call("GET", base + "/messages?folder=INBOX", token, null)).get(0).path("subject").asText());
        // An exact JSON comparison: one label with its message count.
        assertEquals("[{\"label\":\"food\",\"messages\":1}]", ok(call("GET", base + "/labels", token, null)).toString());
    }

    @Test
    void autoReplyForwardingAndBlockedSendersAreChecked() throws Exception {
        String token = signUp("Vera");
        String vera = mailUser("vera", "vera-pw");
        String base = "/v1/mailbox/accounts/" + connect(token, vera, "vera-pw");

        // An active vacation reply needs an end date.
        refused(call("PUT", base + "/vacation", token, Map.of("enabled", true, "bodyText", "Away")), 400,
                "MAILBOX_FIELD_INVALID");
        // An end date far in the future keeps the vacation reply active whenever the test runs.
        ok(call("PUT", base + "/vacation", token,
                Map.of("enabled", true, "bodyText", "Away until Monday", "endsAt", "2099-01-10T00:00:00Z")));
        assertEquals("Away until Monday", ok(call("GET", base + "/vacation", token, null)).path("bodyText").asText());

        // Forwarding to the mailbox itself would loop.
        refused(call("PUT", base + "/forwarding", token, Map.of("enabled", true, "targetEmail", vera.toUpperCase())),
                400, "MAILBOX_RECIPIENT_INVALID");
        // The refusal above used the upper-cased own address, so the self-forwarding check ignores
        // case; an outside address is accepted and read back.
        ok(call("PUT", base + "/forwarding", token, Map.of("enabled", true, "targetEmail", "desk@example.com")));
        assertEquals("desk@example.com", ok(call("GET", base + "/forwarding", token, null)).path("targetEmail").asText());

        // The returned id is the handle the delete below uses.
        String blocked = ok(call("POST", base + "/blocked-senders", token, Map.of("email", "spam@example.com")))
                .path("id").asText();
        assertEquals(1, ok(call("GET", base + "/blocked-senders", token, null)).size());
        ok(call("DELETE", base + "/blocked-senders/" + blocked, token, null));
        // The list is empty again after the delete.
        assertEquals(0, ok(call("GET", base + "/blocked-senders", token, null)).size());
    }

    @Test
    void sharedMailboxReadersReadButCannotSend() throws Exception {
        String owner = signUp("Olga");
        String olga = mailUser("olga", "olga-pw");
        deliver(mailUser("bob", "x"), olga, "Ticket 1", "help");
        String account = connect(owner, olga, "olga-pw");
        sync(owner, account);
        // The owner makes the account shared before adding members.
        ok(call("POST", "/v1/mailbox/accounts/" + account + "/shared", owner, Map.of("title", "Support")));

        String reader = signUp("Remy");
        // Members are added by email, so the reader's own address is read from /v1/me.
        String readerEmail = ok(call("GET", "/v1/me", reader, null)).path("email").asText();
        ok(call("POST", "/v1/mailbox/accounts/" + account + "/shared/members", owner,
                Map.of("email", readerEmail, "access", "READ")));
        // The reader sees the shared account in their own account list, marked with READ access.
        JsonNode visible = ok(call("GET", "/v1/mailbox/accounts", reader, null));
        assertEquals("READ", visible.get(0).path("sharedAccess").asText());
        assertEquals("Ticket 1", ok(call("GET", "/v1/mailbox/accounts/" + account + "/messages", reader, null))
                .get(0).path("subject").asText());
        // A READ member's send is refused with 400 and MAILBOX_ACCESS_DENIED.
        refused(call("POST", "/v1/mailbox/accounts/" + account + "/messages", reader,
                Map.of("to", List.of("bob@example.com"), "subject", "Re", "body", "x")), 400, "MAILBOX_ACCESS_DENIED");
    }

    @Test
    void calendarInvitationIsAnsweredAndAttachmentServed() throws Exception {
        String token = signUp("Ines");
        String ines = mailUser("ines", "ines-pw");
        String bob = mailUser("bob", "bob-pw");
        // Builds a three-part letter by hand: plain text, a calendar REQUEST and a text file named
        // notes.txt.
        MimeMessage letter = new MimeMessage(Session.getInstance(new java.util.Properties()));
        letter.setFrom(new InternetAddress(bob));
        letter.setRecipients(MimeMessage.RecipientType.TO, ines);
        letter.setSubject("Team meeting");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Please join.", "UTF-8");
        MimeBodyPart ics = new MimeBodyPart();
        // The UID includes ines's address so each run has its own event; the start is in 2099 so
        // it stays upcoming, and the method appears in both the body and the content-type
        // parameter.
        ics.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(String.join("\r\n", "BEGIN:VCALENDAR", "PRODID:-//Test//EN", "VERSION:2.0", "METHOD:REQUEST",
                "BEGIN:VEVENT", "UID:meet-" + ines, "DTSTAMP:20261217T031000Z", "DTSTART:20991220T100000Z",
                "DTEND:20991220T110000Z", "SUMMARY:Team meeting", "ORGANIZER;CN=Bob:mailto:" + bob,
                "ATTENDEE;RSVP=TRUE;PARTSTAT=NEEDS-ACTION:mailto:" + ines, "SEQUENCE:0", "END:VEVENT", "END:VCALENDAR"),
                "text/calendar; charset=UTF-8; method=REQUEST")));
        // The test expects notes.txt as the first listed attachment, so the calendar part does not
        // come ahead of it in that list.
        MimeBodyPart notes = new MimeBodyPart();
        notes.setText("agenda: budget", "UTF-8");
        notes.setFileName("notes.txt");
        letter.setContent(new MimeMultipart(text, ics, notes));
        // saveChanges updates the message headers from its content before it is delivered.
        letter.saveChanges();
        PROVIDER.getManagers().getUserManager().getUserByEmail(ines).deliver(letter);

        String account = connect(token, ines, "ines-pw");
        // calendarProcessed counts the one letter that carried calendar data.
        assertEquals(1, sync(token, account).path("calendarProcessed").asInt());
        JsonNode header = ok(call("GET", "/v1/mailbox/accounts/" + account + "/messages", token, null)).get(0);
        assertEquals("REQUEST", header.path("calendarMethod").asText());
        assertTrue(header.path("hasAttachments").asBoolean());

        JsonNode body = ok(call("GET", "/v1/mailbox/messages/" + header.path("messageId").asText(), token, null));
        JsonNode attachment = body.path("attachments").get(0);
        assertEquals("notes.txt", attachment.path("fileName").asText());
        // The attachment endpoint returns the file's bytes, here the plain text set above.
        assertEquals("agenda: budget", call("GET", "/v1/mailbox/attachments/" + attachment.path("attachmentId").asText(),
                token, null).body());

        // Accepting the invitation queues a reply with status 202; the await then waits for it in
        // bob's provider inbox.
        var answered = call("POST", "/v1/mailbox/calendar-invitations/" + header.path("calendarInvitationId").asText()
                + "/response", token, Map.of("response", "ACCEPTED"));
        assertEquals(202, answered.statusCode(), answered.body());
        await(() -> inbox(bob).length == 1);
        // The raw message is searched, so the iCalendar lines are checked whatever their MIME
        // part.
        String reply = new String(inbox(bob)[0].getInputStream().readAllBytes());
        assertTrue(reply.contains("METHOD:REPLY") && reply.contains("PARTSTAT=ACCEPTED"), reply);
    }

    @Test
    void calendarCancelMovesTheEventOnlyWhenItsOrganizerSendsIt() throws Exception {
        // confirmedUser returns {email, token}: ann[0] is the address used later as the organizer,
        // ann[1] the bearer token.
        String[] ann = confirmedUser("Ann");
        String ws = ok(call("GET", "/v1/workspaces", ann[1], null)).get(0).path("workspaceId").asText();
        // Three days ahead, truncated to the hour, keeps the event upcoming and inside the
        // calendar window below.
        Instant start = Instant.now().plus(3, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
        String event = ok(call("POST", "/v1/calendar/events", ann[1], Map.of("workspaceId", ws, "title", "Board",
                "startAt", start.toString(), "endAt", start.plus(1, ChronoUnit.HOURS).toString()))).path("id").asText();
        String ines = mailUser("ines", "ines-pw");
        ok(call("POST", "/v1/calendar/events/" + event + "/invitees", ann[1],
                Map.of("users", List.of(), "emails", List.of(Map.of("email", ines)))));
        // The invitation goes out through the program's own outgoing mail, so it is awaited in
        // MAIL, not in the provider.
        await(() -> MAIL.getReceivedMessagesForDomain(ines).length == 1);
        // Captures the event UID from the invitation's raw text, so the CANCEL letters below name
        // the same event.
        String uid = find(GreenMailUtil.getWholeMessage(MAIL.getReceivedMessagesForDomain(ines)[0]), "UID:(\\S+)");
        // The calendar query spans one day either side of the start.
        String calendar = "/v1/me/calendar?from=" + start.minus(1, ChronoUnit.DAYS) + "&to=" + start.plus(1, ChronoUnit.DAYS);

        // A CANCEL from someone other than the organizer leaves the event as it was.
        String token = signUp("Ines");
        // bob is not the organizer, so this CANCEL must be ignored.
        deliverCancel(mailUser("bob", "x"), ines, uid);
        String account = connect(token, ines, "ines-pw");
        // The ignored CANCEL still counts as processed calendar data.
        assertEquals(1, sync(token, account).path("calendarProcessed").asInt());
        assertEquals("UPCOMING", ok(call("GET", calendar, ann[1], null)).get(0).path("status").asText());

        // The same CANCEL sent from ann's own address, the organizer, does cancel the event.
        deliverCancel(ann[0], ines, uid);
        sync(token, account);
        assertEquals("CANCELLED", ok(call("GET", calendar, ann[1], null)).get(0).path("status").asText());
    }

    /**
     * Builds a single-part text/calendar CANCEL for the given UID, with SEQUENCE 5 and STATUS
     * CANCELLED; only the sender differs between calls.
     */
    private static void deliverCancel(String from, String to, String uid) throws Exception {
        MimeMessage letter = new MimeMessage(Session.getInstance(new java.util.Properties()));
        letter.setFrom(new InternetAddress(from));
        letter.setRecipients(MimeMessage.RecipientType.TO, to);
        letter.setSubject("Cancelled: Board");
        letter.setContent(String.join("\r\n", "BEGIN:VCALENDAR", "PRODID:-//Test//EN", "VERSION:2.0", "METHOD:CANCEL",
                "BEGIN:VEVENT", "UID:" + uid, "DTSTAMP:20261217T031000Z", "SEQUENCE:5", "STATUS:CANCELLED",
                "END:VEVENT", "END:VCALENDAR"), "text/calendar; charset=UTF-8; method=CANCEL");
        letter.saveChanges();
        PROVIDER.getManagers().getUserManager().getUserByEmail(to).deliver(letter);
    }
}
