package com.eldanix.profile;

import com.eldanix.model.User;

import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Тонкий dispatch-фасад над локальным {@link ProfileService} и удалённым
 * {@link ProfileFederationService}: шлюз сам выбирает путь по {@link ProfileRef}.
 *
 * <p>Доступность {@link ProfileFederationService} опциональна ({@code ObjectProvider}):
 * если бина нет, любой внешний ref приводит к {@link ProfileErrorCode#FEDERATION_DISABLED}.
 */
@Component
public class ProfileFederationGateway {

    private final ProfileService profileService;
    private final ProfileNodeIdentity nodeIdentity;
    private final ObjectProvider<ProfileFederationService> federationProvider;

    public ProfileFederationGateway(ProfileService profileService,
                                    ProfileNodeIdentity nodeIdentity,
                                    ObjectProvider<ProfileFederationService> federationProvider) {
        this.profileService = profileService;
        this.nodeIdentity = nodeIdentity;
        this.federationProvider = federationProvider;
    }

    /** Маршрутизирует чтение профиля по {@link ProfileRef#isFederated(ProfileNodeIdentity)}. */
    public ProfileDto view(UUID viewerId, ProfileRef ref) {
        // A federated ref never reaches the local service.
        if (ref.isFederated(nodeIdentity)) {
            // Looked up on every call, so a missing bean is detected per request rather than at
            // startup.
            ProfileFederationService federation = federationProvider.getIfAvailable();
            if (federation == null) {
                // The host goes into details so callers can see which node was refused.
                throw new ProfileException(ProfileErrorCode.FEDERATION_DISABLED,
                        "межузловые профили на этом узле выключены")
                    .with("host", ref.host());
            }
            // viewerId is not passed here; only the local path uses it.
            return federation.fetch(ref);
        }
        User target = profileService.resolveLocal(ref);
        return profileService.viewLocal(viewerId, target);
    }
}
