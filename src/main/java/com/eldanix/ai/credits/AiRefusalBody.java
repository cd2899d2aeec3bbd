/*
 * Builds the map returned as the body of an AI refusal: the refusal's code and message plus the
 * workspace's payers. Payers are read from the workspace's roles, keeping only roles that are not
 * deleted, belong to a user and have type mO, mSO or mA. Each distinct user is then loaded and
 * reported by id and name only. details() returns the same payer list without the error fields.
 */
package com.eldanix.ai.credits;

import com.eldanix.aigate.AiSpend;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.User;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The JSON body of an AI refusal, naming who pays in the workspace.
 */
@Component
public class AiRefusalBody {

    private final RoleRepository roles;
    private final UserRepository users;

    public AiRefusalBody(RoleRepository roles, UserRepository users) {
        this.roles = roles;
        this.users = users;
    }

    public Map<String, Object> of(AiSpend.Refused refused, UUID workspaceId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", refused.code());
        body.put("message", refused.getMessage());
        body.put("payers", payers(workspaceId));
        return body;
    }

    /**
     * The payer list alone.
     */
    public Map<String, Object> details(UUID workspaceId) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("payers", payers(workspaceId));
        return details;
    }

    /**
     * Id and name of each payer, not their addresses.
     */
    public List<Map<String, Object>> payers(UUID workspaceId) {
        // A null workspace gives an empty list without querying either repository.
        if (workspaceId == null) {
            return List.of();
        }
        List<UUID> ids = roles.findByWorkspaceItemId(workspaceId).stream()
                .filter(role -> !role.isDeleted())
                .filter(role -> role.getUserId() != null)
                .filter(AiRefusalBody::pays)
                .map(Role::getUserId)
                .distinct()
                .toList();
        List<Map<String, Object>> payers = new ArrayList<>();
        // Ids with no stored user are left out, and the list follows the order the repository
        // returns.
        for (User user : users.findAllById(ids)) {
            Map<String, Object> payer = new LinkedHashMap<>();
            payer.put("id", user.getId());
            payer.put("name", user.getName());
            payers.add(payer);
        }
        return payers;
    }

    private static boolean pays(Role role) {
        RoleType type = role.getRoleType();
        return type == RoleType.mO || type == RoleType.mSO || type == RoleType.mA;
    }
}
