/*
 * Verifies signed license text, writes it to the configured license file and then applies it
 * through LicenseService. refresh runs only after the write succeeds, so the applied license
 * matches the saved one.
 */
package com.eldanix.desktop;

import com.eldanix.license.LicenseInfo;
import com.eldanix.license.LicenseProperties;
import com.eldanix.license.LicenseService;
import com.eldanix.license.LicenseVerifier;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopLicenseStore {

    private final LicenseProperties props;
    private final LicenseVerifier verifier;
    private final LicenseService licenseService;

    public DesktopLicenseStore(LicenseProperties props, LicenseVerifier verifier, LicenseService licenseService) {
        this.props = props;
        this.verifier = verifier;
        this.licenseService = licenseService;
    }

    public void saveAndApply(String jws) throws Exception {
        if (jws == null || jws.isBlank()) return;
        // The trimmed text is verified first, and the same trimmed text is saved, so the file
        // holds exactly what was checked.
        LicenseInfo li = verifier.verifyText(jws.trim());

        Path p = props.path();
        // A missing path fails after verification but before anything is written.
        if (p == null) {
            throw new IllegalStateException("license.path is not set");
        }
        Path parent = p.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // CREATE with TRUNCATE_EXISTING replaces any previous license file outright instead of
        // appending to it.
        Files.writeString(
                p,
                jws.trim(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
        );

        // Applies the already-verified LicenseInfo instead of reading the file again.
        licenseService.refresh(li);
    }
}
