package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;


import org.junit.jupiter.api.Test;

import com.eldanix.documents.DocumentsStubs;
import com.eldanix.video.VideoJobs;

/**
 * Job previews-office: the converter worker makes previews of an uploaded Word file and image, and a
 * shared Word file's "shared with you" letter shows its first page from the preview service.
 */
class PreviewsJobTest extends ItemsJobs {

    static {
        DocumentsStubs.init();
        VideoJobs.init();
    }

    @Test
    void officeAndImageUploadsGetPreviewsAndTheShareLetterItsThumbnail() throws Exception {
        String[] alice = confirmedUser("Alice");
        String folder = folder(alice[1], workspace(alice[1], "Previews"), 1, "Docs");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(docx)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write("<w:document><w:body><w:p><w:r><w:t>Quarterly report</w:t></w:r></w:p></w:body></w:document>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        String doc = json(upload(alice[1], folder, "report.docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx.toByteArray())).path("id").asText();
        String image = json(upload(alice[1], folder, "dot.png", "image/png", png.toByteArray())).path("id").asText();
        assertNotNull(previewOf(doc, alice[1]));
        assertNotNull(previewOf(image, alice[1]));

        String[] bob = confirmedUser("Bob");
        assertEquals(200, call("POST", "/v1/access/permissions", alice[1], Map.of("attachmentId", doc,
                "userId", userId(bob[1]), "accessRight", "VIEW", "accessType", "PRIVATE")).statusCode());
        String thumb = letterTo(bob[0], "(/v1/public/share-preview/[^\"\\s?]+)");
        assertNotNull(image(HTTP.send(HttpRequest.newBuilder(URI.create(url(thumb + "?w=640"))).build(),
                HttpResponse.BodyHandlers.ofByteArray())));
    }

    /** Waits for the attachment's first preview and fetches it from the preview route. */
    private BufferedImage previewOf(String attachmentId, String token) throws Exception {
        for (int i = 0; i < 150; i++) {
            JsonNode list = json(call("GET", "/v1/previews/attachment/" + attachmentId, token, null));
            if (list.size() > 0) {
                return image(HTTP.send(HttpRequest.newBuilder(URI.create(url(list.get(0).path("url").asText())))
                        .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray()));
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no preview of " + attachmentId);
    }

    private static BufferedImage image(HttpResponse<byte[]> r) throws Exception {
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("image/"));
        return ImageIO.read(new ByteArrayInputStream(r.body()));
    }

    /** A new account with its address confirmed from the program's letter; returns {email, token}. */
    private String[] confirmedUser(String name) throws Exception {
        String email = name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String token = json(call("POST", "/v1/register", null, Map.of("email", email, "password", "Secret#Pass123", "name", name)))
                .path("accessToken").asText();
        call("GET", "/v1/confirm?uuid=" + letterTo(email, "/v1/confirm\\?uuid=([0-9a-f-]{36})"), null, null);
        return new String[] {email, token};
    }
}
