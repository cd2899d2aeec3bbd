package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job access: the owner grants a guest a view right on a page, then revokes it. */
class AccessJobTest extends ItemsJobs {

    @Test
    void grantViewThenRevoke() throws Exception {
        String alice = signUp("Alice");
        String p = page(alice, workspace(alice, "Shared"), "Minutes", "notes");
        String bob = signUp("Bob");
        String bobId = userId(bob);
        assertEquals(403, call("GET", "/v1/pages/" + p, bob, null).statusCode());

        assertEquals(200, call("POST", "/v1/access/add-user?workspaceItemId=" + p + "&userId=" + bobId
                + "&role=mG&accessRight=VIEW", alice, null).statusCode());
        assertEquals("notes", json(call("GET", "/v1/pages/" + p, bob, null)).path("content").asText());
        assertEquals(403, call("PATCH", "/v1/pages/" + p, bob, Map.of("title", "x", "content", "x", "plainText", "x")).statusCode(),
                "a view right does not let the guest edit");
        assertTrue(call("GET", "/v1/access/list?workspaceItemId=" + p, alice, null).body().contains(bobId));

        assertEquals(200, call("DELETE", "/v1/access/remove-user?workspaceItemId=" + p + "&userId=" + bobId, alice, null).statusCode());
        assertEquals(403, call("GET", "/v1/pages/" + p, bob, null).statusCode());
    }

    @Test
    void onlyManagersGrantAndRolesMustBeKnown() throws Exception {
        String alice = signUp("Alice");
        String p = page(alice, workspace(alice, "Shared"), "Minutes", "notes");
        String bob = signUp("Bob");
        String bobId = userId(bob);
        assertEquals(400, call("POST", "/v1/access/add-user?workspaceItemId=" + p + "&userId=" + bobId
                + "&role=boss&accessRight=VIEW", alice, null).statusCode());
        call("POST", "/v1/access/add-user?workspaceItemId=" + p + "&userId=" + bobId + "&role=mG&accessRight=VIEW", alice, null);
        assertEquals(403, call("POST", "/v1/access/add-user?workspaceItemId=" + p + "&userId=" + bobId
                + "&role=mA&accessRight=EDIT", bob, null).statusCode(), "a guest cannot raise its own rights");
    }
}
