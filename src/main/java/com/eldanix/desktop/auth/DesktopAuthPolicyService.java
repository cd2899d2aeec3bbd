/*
 * Decides whether the desktop profile may issue local tokens and allow local login, based on the
 * license mode and on stored records that carry full server authentication. On any profile other
 * than desktop, the checks return false or pass without throwing. The token check accepts either a
 * license or at least one server-authenticated record. Local login and registration accept only a
 * license. Both assert methods signal refusal by throwing DesktopAuthPolicyException with
 * ERR_DESKTOP_AUTH_REQUIRED.
 */
package com.eldanix.desktop.auth;

import com.eldanix.config.ProfileChecker;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.AuthDataRepository;
import com.eldanix.exception.DesktopAuthPolicyException;
import com.eldanix.license.LicenseMode;
import com.eldanix.license.LicenseService;

import org.springframework.stereotype.Service;

@Service
public class DesktopAuthPolicyService {

    private final ProfileChecker profileChecker;
    private final LicenseService licenseService;
    private final AuthDataRepository authDataRepository;

    public DesktopAuthPolicyService(ProfileChecker profileChecker, LicenseService licenseService,
            AuthDataRepository authDataRepository) {
        this.profileChecker = profileChecker;
        this.licenseService = licenseService;
        this.authDataRepository = authDataRepository;
    }

    public boolean hasLocalLicense() {
        // Only LicenseMode.LICENSED counts; every other mode means no local license.
        return licenseService.current().mode() == LicenseMode.LICENSED;
    }

    /**
     * Есть ли хотя бы одна запись с серверной аутентификацией (токен, URL сервера и userId).
     * Ошибка чтения хранилища считается отсутствием такой записи.
     */
    public boolean hasAnyServerAuth() {
        try {
            // anyMatch stops at the first qualifying record, so an empty repository gives false.
            return authDataRepository.findAll().stream().anyMatch(this::isServerAuthenticated);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The authenticated flag alone is not enough: token, serverUrl and userId must all be non-null
     * and non-blank too.
     */
    private boolean isServerAuthenticated(AuthData a) {
        return a != null
                && a.isAuthenticated()
                && a.getToken() != null && !a.getToken().isBlank()
                && a.getServerUrl() != null && !a.getServerUrl().isBlank()
                && a.getUserId() != null && !a.getUserId().isBlank();
    }

    /**
     * На desktop без локальной лицензии вход возможен только через сервер.
     */
    public boolean requiresServerAuthForLogin() {
        if (!profileChecker.isDesktop()) return false;
        return !hasLocalLicense();
    }

    /**
     * На desktop локальный токен разрешён только при наличии лицензии или серверной аутентификации.
     */
    public void assertLocalTokenAllowed() {
        if (!profileChecker.isDesktop()) return;
        // Either condition is enough; only a desktop with neither a license nor a
        // server-authenticated record is refused.
        if (!hasLocalLicense() && !hasAnyServerAuth()) {
            throw new DesktopAuthPolicyException(
                    "Desktop: to start working, please sign in to your server account (Layers.MD / enterprise) or add a license.",
                    "ERR_DESKTOP_AUTH_REQUIRED");
        }
    }

    /**
     * Локальный вход/регистрация на desktop разрешены только при наличии лицензии.
     */
    public void assertLocalAuthAllowed() {
        if (!profileChecker.isDesktop()) return;
        if (hasLocalLicense()) return;
        throw new DesktopAuthPolicyException(
                "Desktop: local login/registration is disabled without a license. Please sign in via server (Layers.MD / enterprise) or add a license.",
                "ERR_DESKTOP_AUTH_REQUIRED");
    }
}
