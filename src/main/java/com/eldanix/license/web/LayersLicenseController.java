/*
 * Serves the license status and lets an operator replace the active license, either as an uploaded
 * file or as raw text. Both write endpoints first pass the SaaS guard, which answers 403 in SaaS
 * mode. They then share applyAndPersist, which verifies the token, writes it to the configured
 * path and only then refreshes the license service. So a token that fails verification never
 * reaches disk or the running state. The status endpoint reads the service's current state and
 * adds the node regime's description when that bean exists.
 */
package com.eldanix.license.web;

import com.eldanix.config.ExternalConfig;
import com.eldanix.license.LicenseInfo;
import com.eldanix.license.LicenseProperties;
import com.eldanix.license.LicenseService;
import com.eldanix.license.LicenseState;
import com.eldanix.license.LicenseVerifier;
import com.eldanix.license.node.NodeLicenseRegime;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/layers/license")
public class LayersLicenseController {

    private final LicenseVerifier verifier;
    private final LicenseService licenseService;
    private final LicenseProperties props;
    private final LoggingService loggingService;
    private final ExternalConfig externalConfig;
    /**
     * Resolved lazily through ObjectProvider so the controller still starts when no
     * NodeLicenseRegime bean is defined.
     */
    private final ObjectProvider<NodeLicenseRegime> nodeRegime;

    public LayersLicenseController(LicenseVerifier verifier,
                                   LicenseService licenseService,
                                   LicenseProperties props,
                                   LoggingService loggingService,
                                   ExternalConfig externalConfig,
                                   ObjectProvider<NodeLicenseRegime> nodeRegime) {
        this.verifier = verifier;
        this.licenseService = licenseService;
        this.props = props;
        this.loggingService = loggingService;
        this.externalConfig = externalConfig;
        this.nodeRegime = nodeRegime;
    }

    @GetMapping("/status")
    public Map<String, Object> status() {
        final LicenseState s = licenseService.current();
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("mode", s.mode() != null ? s.mode().name() : null);
        out.put("subject", s.subject());
        out.put("expiresAt", s.exp() != null ? s.exp().toString() : null);
        out.put("maxSessions", s.maxSessions());
        // getIfAvailable returns null when no such bean exists, and then the response has no
        // "node" key at all.
        NodeLicenseRegime nr = nodeRegime.getIfAvailable();
        if (nr != null) {
            out.put("node", nr.describe());
        }
        return out;
    }

    @PostMapping(path = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> upload(@RequestPart("file") MultipartFile file) {
        // Checked before the file is read, so a blocked request never touches the uploaded bytes.
        ResponseEntity<?> blocked = forbidLicenseMutationOnSaas("upload");
        if (blocked != null) return blocked;

        try {
            // Bytes are decoded as UTF-8 and surrounding whitespace, such as a trailing newline,
            // is trimmed before verification.
            final String token = new String(file.getBytes(), StandardCharsets.UTF_8).trim();
            return applyAndPersist(token, "upload");
        } catch (Exception e) {
            loggingService.logException(e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to read uploaded license file", "ERR44"));
        }
    }

    @PostMapping(path = "/set", consumes = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> setRaw(@RequestBody String license) {
        ResponseEntity<?> blocked = forbidLicenseMutationOnSaas("set");
        if (blocked != null) return blocked;

        // A null body becomes "", so applyAndPersist answers 400 "empty" rather than failing on
        // null.
        return applyAndPersist(license != null ? license.trim() : "", "set");
    }

    private ResponseEntity<?> applyAndPersist(String bearer, String source) {
        // Blank covers whitespace-only input, for example "  \n", which is rejected before any
        // verification or disk access.
        if (bearer == null || bearer.isBlank()) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "License payload is empty", "ERR44"));
        }

        Path path = props.path();

        try {
            // Any exception thrown here ends in the generic catch below and yields 400, and the
            // file on disk stays unchanged.
            LicenseInfo info = verifier.verifyText(bearer);

            // getParent is null for a bare file name such as "license.txt", and then the file is
            // written into the working directory with no directory creation.
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // CREATE together with TRUNCATE_EXISTING fully replaces a previous license file
            // instead of appending to it.
            Files.writeString(path, bearer, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Runs only after a successful write, so the service is never switched to a license
            // that was not persisted. It receives the already verified info.
            licenseService.refresh(info);

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ok", true);
            out.put("subject", info.subject());
            out.put("expiresAt", info.exp() != null ? info.exp().toString() : null);
            out.put("maxSessions", info.maxSessions());
            return ResponseEntity.ok(out);

        } catch (IOException ioError) {
            loggingService.logException(new RuntimeException(
                    "License persistence I/O error. source=" + source + ", path=" + path, ioError));
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "License persistence I/O error", "ERR44"));

        } catch (Exception verifyError) {
            loggingService.logException(new RuntimeException(
                    "License verification failed. source=" + source, verifyError));
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "License verification failed", "ERR44"));
        }
    }

    /**
     * Returns null to mean "allowed". Callers return any non-null response at once.
     */
    private ResponseEntity<?> forbidLicenseMutationOnSaas(String source) {
        if (externalConfig.isSaas()) {
            loggingService.logInfo("Blocked license mutation in SAAS runtime via " + source);
            return ResponseEntity
                    .status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "License mutation is forbidden in SAAS runtime", "ERR44"));
        }
        return null;
    }
}
