package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** An owner opens a room for a guest of another company; both comment, agree, and the document is frozen. */
class ExternalRoomJobTest extends DocumentsJobTest {

    private HttpResponse<String> guest(String method, String path, String session, Object body) throws Exception {
        return callWith(method, "/v1/external-rooms/public/" + path, "X-External-Room-Session", session, body);
    }

    @Test
    void guestEntersByLinkCommentsAgreesAndRoomIsFrozen() throws Exception {
        String token = signUp("Owner");
        String file = upload(token, "terms.docx", GuestToolsJobTest.docx("Supply terms"));
        Map<String, Object> room = Map.of("attachmentId", file, "ownerOrganization", "Acme",
                "guestEmail", address("guest"), "guestOrganization", "Beta", "permission", "COMMENT",
                "expiresAt", Instant.now().plus(Duration.ofDays(30)).toString());
        Map<String, Object> unknownPermission = new HashMap<>(room);
        unknownPermission.put("permission", "OWN");
        HttpResponse<String> wrong = call("POST", "/v1/external-rooms", token, unknownPermission);
        assertEquals(400, wrong.statusCode(), wrong.body());
        HttpResponse<String> made = call("POST", "/v1/external-rooms", token, room);
        assertEquals(201, made.statusCode(), made.body());
        String id = json(made).path("id").asText();
        String invite = json(made).path("invitationUrl").asText().replaceAll(".*/", "");

        JsonNode entered = json(call("POST", "/v1/external-rooms/public/invitations/" + invite + "/open", null,
                Map.of("browser", "browser-one-0123456789")));
        String session = entered.path("session").asText();
        assertEquals(id, entered.path("roomId").asText());
        assertEquals(404, guest("GET", id, "not-the-session", null).statusCode());
        assertEquals("docx", json(guest("GET", id, session, null)).path("format").asText());

        assertEquals(200, guest("POST", id + "/comments", session, Map.of("text", "Looks fine")).statusCode());
        assertEquals(200, call("POST", "/v1/external-rooms/" + id + "/comments", token, Map.of("text", "Thanks")).statusCode());
        assertEquals(200, call("POST", "/v1/external-rooms/" + id + "/agree", token, null).statusCode());
        assertEquals(200, guest("POST", id + "/agree", session, Map.of()).statusCode());
        HttpResponse<String> frozen = call("POST", "/v1/external-rooms/" + id + "/freeze", token, null);
        assertEquals("FROZEN", json(frozen).path("status").asText(), frozen.body());

        HttpResponse<byte[]> pack = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/external-rooms/" + id
                + "/frozen-package"))).header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray());
        Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack.body()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.containsAll(Set.of("terms.docx", "document.pdf", "audit.json", "manifest.json")), names.toString());
    }

    @Test
    void wrongCodesUseUpTheInvitation() throws Exception {
        String token = signUp("Owner");
        String file = upload(token, "terms.docx", GuestToolsJobTest.docx("Supply terms"));
        String guest = address("guest").replace(".com", ".uk");
        HttpResponse<String> made = call("POST", "/v1/external-rooms", token, Map.of("attachmentId", file,
                "ownerOrganization", "Acme", "guestEmail", guest, "guestOrganization", "Beta", "permission", "COMMENT",
                "expiresAt", Instant.now().plus(Duration.ofDays(30)).toString()));
        assertEquals(201, made.statusCode(), made.body());
        String invite = "/v1/external-rooms/public/invitations/" + json(made).path("invitationUrl").asText().replaceAll(".*/", "");
        assertEquals(202, call("POST", invite + "/code", null, null).statusCode());
        String code = letter(guest, "is your sign-in code").getSubject().substring(0, 6);
        String wrongCode = String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);
        for (int i = 0; i < 5; i++) {
            assertEquals(401, call("POST", invite + "/exchange", null, Map.of("code", wrongCode)).statusCode());
        }
        assertEquals(404, call("POST", invite + "/exchange", null, Map.of("code", code)).statusCode());
    }

    @Test
    void guestReadsSheetNumbersWithSeparatorsBetweenDigits() throws Exception {
        byte[] xlsx;
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row row = book.createSheet("Contacts").createRow(0);
            CellStyle phone = book.createCellStyle();
            phone.setDataFormat(book.createDataFormat().getFormat("000-000-0000"));
            row.createCell(0).setCellValue(5551234567d);
            row.getCell(0).setCellStyle(phone);
            CellStyle code = book.createCellStyle();
            code.setDataFormat(book.createDataFormat().getFormat("00-00"));
            row.createCell(1).setCellValue(123);
            row.getCell(1).setCellStyle(code);
            book.write(out);
            xlsx = out.toByteArray();
        }
        String token = signUp("Owner");
        HttpResponse<String> made = call("POST", "/v1/external-rooms", token, Map.of("attachmentId",
                upload(token, "contacts.xlsx", xlsx), "ownerOrganization", "Acme", "guestEmail", address("guest"),
                "guestOrganization", "Beta", "permission", "COMMENT", "expiresAt", Instant.now().plus(Duration.ofDays(30)).toString()));
        assertEquals(201, made.statusCode(), made.body());
        String id = json(made).path("id").asText();
        String invite = json(made).path("invitationUrl").asText().replaceAll(".*/", "");
        String session = json(call("POST", "/v1/external-rooms/public/invitations/" + invite + "/open", null,
                Map.of("browser", "browser-one-0123456789"))).path("session").asText();

        String html = json(guest("GET", id + "/reading", session, null)).path("html").asText();
        assertTrue(html.contains(">555-123-4567<") && html.contains(">01-23<"), html);
    }
}
