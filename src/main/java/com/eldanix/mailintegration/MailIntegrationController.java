/*
 * Exposes two public POST endpoints for mail clients. One takes the attachment as a raw
 * octet-stream body with name, provider and session in the query and answers 201; the other takes
 * a JSON body carrying a base64 file and a ticket and answers 200. Every response, success or
 * error, is sent with no-store cache control. A Rejected thrown anywhere in the service becomes
 * its status with a body of {"error": code}.
 */
package com.eldanix.mailintegration;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Profile("server")
@RestController
@RequestMapping("/v1/public/mail-integrations")
public class MailIntegrationController {

    private final MailIntegrationService service;

    public MailIntegrationController(MailIntegrationService service) {
        this.service = service;
    }

    /** Takes the file as the raw request body, read up to one byte past the size limit. */
    @PostMapping(value = "/open", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<Object> open(
            @RequestParam("name") String fileName,
            @RequestParam("from") String provider,
            @RequestParam(value = "sid", required = false) String sessionId,
            @RequestHeader(value = "X-File-Mime", required = false) String mime,
            HttpServletRequest request) {
        // A declared length over the limit is refused before any read. An unknown length reports
        // -1 and passes here, so the read below has to enforce the limit as well.
        if (request.getContentLengthLong() > MailIntegrationService.MAX_BYTES) {
            return error(new MailIntegrationService.Rejected(413, "ERR_MAIL_SIZE"));
        }
        try (InputStream stream = request.getInputStream()) {
            // A body of MAX_BYTES + 5 bytes yields MAX_BYTES + 1 bytes, which the service's size
            // check rejects with 413 instead of the upload being silently truncated.
            byte[] bytes = stream.readNBytes(MailIntegrationService.MAX_BYTES + 1);
            return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore())
                    .body(service.openAttachment(fileName, mime, bytes, provider, sessionId));
        } catch (MailIntegrationService.Rejected rejected) {
            return error(rejected);
        } catch (IOException invalid) {
            // A failure while reading the stream is reported as a bad file, 400 ERR_MAIL_FILE.
            return error(new MailIntegrationService.Rejected(400, "ERR_MAIL_FILE"));
        }
    }

    @PostMapping(value = "/tracked-reply", consumes = "application/json")
    public ResponseEntity<Object> trackedReply(@RequestBody(required = false) Map<String, Object> body) {
        try {
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(service.trackedReply(body));
        } catch (MailIntegrationService.Rejected rejected) {
            return error(rejected);
        }
    }

    private static ResponseEntity<Object> error(MailIntegrationService.Rejected rejected) {
        // The exception message is the error code given to the Rejected constructor.
        return ResponseEntity.status(rejected.status).cacheControl(CacheControl.noStore())
                .body(Map.of("error", rejected.getMessage()));
    }
}
