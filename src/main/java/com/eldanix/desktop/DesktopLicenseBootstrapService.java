/*
 * After a login, fetches the user's license from the server through DesktopLicenseClient and, when
 * the reply carries a non-blank license, hands it to DesktopLicenseStore to verify, save and
 * apply; any exception is swallowed, so the caller never sees a failure.
 */
package com.eldanix.desktop;

import com.eldanix.license.UserLicenseResponse;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopLicenseBootstrapService {

    private final DesktopLicenseClient client;
    private final DesktopLicenseStore store;

    public DesktopLicenseBootstrapService(DesktopLicenseClient client, DesktopLicenseStore store) {
        this.client = client;
        this.store = store;
    }

    public void fetchAndStoreAfterLogin(String serverUrl, String jwt, String deviceId, String hostname) {
        try {
            UserLicenseResponse resp = client.fetchLicense(serverUrl, jwt, hostname);
            // A null reply, ok() being false, or a null or blank license all end here, leaving the
            // stored license untouched.
            if (resp == null || !resp.ok() || resp.license() == null || resp.license().isBlank()) {
                return;
            }
            store.saveAndApply(resp.license());
        } catch (Exception ignored) {
            // best-effort: failures are ignored
        }
    }
}
