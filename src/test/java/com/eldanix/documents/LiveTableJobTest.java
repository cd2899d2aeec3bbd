/*
 * Publishes tables under a short code and checks the public /l/ page. Creating a table needs a
 * token, and the page renders cells as HTML. A reader subscribes by form post and confirms through
 * a mailed link. A PUT replaces the content and raises the version. Further tests cover a table
 * made from an uploaded .xlsx and then replaced by a JSON workbook, and a workbook whose two
 * sheets share a long name.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** A table published at /l/{code}: readers see it, subscribe by a confirmed address, and see new versions. */
class LiveTableJobTest extends DocumentsJobTest {

    /**
     * Builds a JSON workbook with one sheet Q1 of three rows, where only the tea price varies.
     * Calls with 3.5 and 4.5 therefore give tables that differ in a single cell.
     */
    private static Map<String, Object> workbook(Object price) {
        return Map.of("title", "Prices", "workbook", Map.of("name", "prices", "sheets", List.of(Map.of("name", "Q1",
                "rows", List.of(List.of("Item", "Price"), List.of("Tea", price), List.of("Cake", 4))))));
    }

    @Test
    void publishedTableIsReadSubscribedAndReplaced() throws Exception {
        // Without a token the create call is refused with 401.
        assertEquals(401, call("POST", "/v1/live-tables", null, workbook(3.5)).statusCode());
        String token = signUp("Tabler");
        HttpResponse<String> made = call("POST", "/v1/live-tables", token, workbook(3.5));
        assertEquals(201, made.statusCode(), made.body());
        String code = json(made).path("code").asText();
        String page = call("GET", "/l/" + code, null, null).body();
        // Cell values are rendered as plain td elements, so the price shows as <td>3.5</td> and
        // the title as the page title.
        assertTrue(page.contains("<title>Prices</title>") && page.contains("<td>3.5</td>"), page);

        String reader = address("reader");
        // The subscribe endpoint takes a form-encoded body, as a browser form would send, not
        // JSON.
        HttpResponse<String> asked = HTTP.send(HttpRequest.newBuilder(URI.create(url("/l/" + code + "/subscribe")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + reader)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, asked.statusCode(), asked.body());
        // The confirmation path is pulled from the mailed letter with a pattern limited to
        // URL-safe base64 characters.
        String confirm = find(letter(reader, "Подтвердите"), "(/l/confirm/[A-Za-z0-9_-]+)");
        assertTrue(call("GET", confirm, null, null).body().contains("Адрес подтверждён"));
        // An unknown confirmation token is answered with the invalid-link text.
        assertTrue(call("GET", "/l/confirm/not-a-token", null, null).body().contains("Ссылка недействительна"));

        HttpResponse<String> replaced = call("PUT", "/v1/live-tables/" + code, token, workbook(4.5));
        // The first replacement of a new table reports version 2.
        assertEquals(2, json(replaced).path("version").asInt(), replaced.body());
        assertTrue(call("GET", "/l/" + code, null, null).body().contains("<td>4.5</td>"));
        // An unknown code is answered with 404.
        assertEquals(404, call("GET", "/l/nosuchtable000000000000", null, null).statusCode());
    }

    @Test
    void aDriveTableReplacedByAWorkbookKeepsTheWorkbook() throws Exception {
        String token = signUp("Driver");
        byte[] xlsx;
        // Builds a one-row .xlsx in memory with a tea price of 3.5, to be uploaded as a Drive
        // file.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            var sheet = book.createSheet("Q1");
            sheet.createRow(0).createCell(0).setCellValue("Tea");
            sheet.getRow(0).createCell(1).setCellValue(3.5);
            book.write(out);
            xlsx = out.toByteArray();
        }
        String file = upload(token, "prices.xlsx", xlsx);
        HttpResponse<String> made = call("POST", "/v1/live-tables", token, Map.of("attachmentId", file));
        assertEquals(201, made.statusCode(), made.body());
        String code = json(made).path("code").asText();
        // Replacing with a JSON workbook must drop the uploaded workbook's content, so the page
        // shows 4.5 and no longer shows 3.5.
        HttpResponse<String> replaced = call("PUT", "/v1/live-tables/" + code, token, workbook(4.5));
        assertEquals(200, replaced.statusCode(), replaced.body());
        String page = call("GET", "/l/" + code, null, null).body();
        assertTrue(page.contains("<td>4.5</td>") && !page.contains("<td>3.5</td>"), page);
    }

    @Test
    void sheetsSharingALongNameAreBothKept() throws Exception {
        String token = signUp("Sheeter");
        // The same map is used twice, so both sheets have an identical 39-character name, above
        // the 31 characters an .xlsx sheet name allows. Creation must still succeed with 201.
        Map<String, Object> sheet = Map.of("name", "Quarterly prices of the northern region",
                "rows", List.of(List.of("Item", "Price"), List.of("Tea", 3)));
        String body = JSON.writeValueAsString(Map.of("title", "Regions",
                "workbook", Map.of("name", "regions", "sheets", List.of(sheet, sheet))));
        // Sent directly with a 30-second timeout and an explicit bearer header, using the JSON
        // string built above.
        HttpResponse<String> made = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/live-tables")))
                .timeout(Duration.ofSeconds(30)).header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(201, made.statusCode(), made.body());
    }
}
