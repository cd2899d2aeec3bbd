/*
 * Checks the configured license file once at startup and logs one line: FILE_MISSING, OK with
 * subject, key id, algorithm, expiry, session limit and a short hash, or INVALID with the failure
 * reason. Runs unless license.selftest.on-startup is set to something other than true. Every
 * exception is caught and logged, so this check does not abort startup. It only reads and verifies
 * and leaves LicenseService state unchanged.
 */
package com.eldanix.license;

import com.eldanix.log.LoggingService;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(
        name = "license.selftest.on-startup",
        havingValue = "true",
        matchIfMissing = true
)
public class LicenseSelfTest implements ApplicationRunner {

    private final LicenseProperties props;
    private final LicenseVerifier verifier;
    private final LoggingService log;

    public LicenseSelfTest(LicenseProperties props, LicenseVerifier verifier, LoggingService log) {
        this.props = props;
        this.verifier = verifier;
        this.log = log;
    }

    @Override
    public void run(ApplicationArguments args) {
        int exitCode = 0;
        try {
            Path p = props.path();
            if (p == null || !Files.exists(p)) {
                String msg = "[LICENSE] FILE_MISSING | path=" + p;
                log.logInfo(msg);
                exitCode = 3;
                return;
            }

            // Trimmed so a trailing newline does not change the hash below.
            String jws = Files.readString(p).trim();

            String kid = "?";
            String alg = "?";
            // Header fields are read before verification for the log line only; if parsing fails
            // they stay ?, and verifyText below reports the real error.
            try {
                JWSHeader hdr = SignedJWT.parse(jws).getHeader();
                if (hdr.getKeyID() != null) kid = hdr.getKeyID();
                if (hdr.getAlgorithm() != null) alg = hdr.getAlgorithm().getName();
            } catch (Exception ignore) {}

            LicenseInfo li = verifier.verifyText(jws);
            String expStr = li.exp() != null
                    ? DateTimeFormatter.ISO_INSTANT.format(li.exp().atOffset(ZoneOffset.UTC))
                    : "none";
            String maxSess = (li.maxSessions() != null) ? String.valueOf(li.maxSessions()) : "not set";
            // The first 16 hex chars of the token's SHA-256 identify the file in logs without
            // writing the token itself.
            String fp = shortSha256Hex(jws); // file fingerprint

            String ok = "[LICENSE] OK | subject=" + safe(li.subject())
                    + " | kid=" + kid
                    + " | alg=" + alg
                    + " | exp=" + expStr
                    + " | maxSessions=" + maxSess
                    + " | file=" + p
                    + " | jwsSha256=" + fp;
            log.logInfo(ok);
            exitCode = 0;
        } catch (Exception e) {
            String fail = "[LICENSE] INVALID | reason=" + e.getClass().getSimpleName()
                    + ": " + safe(e.getMessage())
                    + " | path=" + props.path();
            log.logInfo(fail);
            exitCode = 2;
        }
    }

    private static String shortSha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(text.getBytes(StandardCharsets.UTF_8));
            String full = HexFormat.of().formatHex(dig);
            return full.substring(0, 16);
        } catch (Exception e) {
            return "n/a";
        }
    }

    private static String safe(String s) {
        // Collapses whitespace runs, newlines included, into single spaces so an exception message
        // stays on one log line.
        return s == null ? "null" : s.replaceAll("\\s+", " ").trim();
    }
}
