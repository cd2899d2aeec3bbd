/*
 * Checks flows over HTTP. One flow has a node bound to the CUSTOMER kind, and a second flow has no
 * nodes. After the first flow's graph is patched with an edge, object counts over a date range
 * list only the bound node, and a lookup by kind returns only that flow. Malformed dates are
 * refused, and a user from another workspace is denied both reads.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job flows: a flow whose node is bound to an object kind, its graph edit, object counts, lookup by kind, hidden from other workspaces. */
class FlowsJobTest extends TasksFormsSupport {

    @Test
    void flowWithBoundNodeCountsAndLookup() throws Exception {
        signUpWithWorkspace("Flo");
        // Nodes and edges travel as JSON strings; n1 carries an objectBinding and n2 has empty
        // data.
        String nodes = "[{\"id\":\"n1\",\"data\":{\"objectBinding\":{\"kind\":\"CUSTOMER\",\"state\":\"NEW\"}}},"
                + "{\"id\":\"n2\",\"data\":{}}]";
        String flow = ok(call("POST", "/v1/flow", token, Map.of("name", "Sales", "parentId", workspaceId,
                "parentType", 1, "nodes", nodes, "edges", "[]"))).path("id").asText();
        // The empty flow is a control case that the kind lookup must not return.
        ok(call("POST", "/v1/flow", token, Map.of("name", "Empty", "parentId", workspaceId, "parentType", 1,
                "nodes", "[]", "edges", "[]")));

        ok(call("PATCH", "/v1/flow/" + flow + "/graph", token,
                Map.of("nodes", nodes, "edges", "[{\"id\":\"e1\",\"source\":\"n1\",\"target\":\"n2\"}]")));
        assertEquals("Sales", ok(call("GET", "/v1/flow/" + flow, token, null)).path("name").asText());

        JsonNode counts = ok(call("GET", "/v1/flow/" + flow + "/object-counts?from=2026-01-01T00:00:00Z&to=2027-01-01T00:00:00Z",
                token, null));
        // One entry, for n1 only, because n2 has no binding.
        assertEquals(1, counts.size());
        assertEquals("n1", counts.get(0).path("nodeId").asText());
        assertEquals("CUSTOMER", counts.get(0).path("kind").asText());

        // The kind in the path is lower case while the binding says CUSTOMER, and the test still
        // expects the Sales flow to be found.
        JsonNode using = ok(call("GET", "/v1/flow/object-kinds/customer/flows?workspaceId=" + workspaceId, token, null));
        assertEquals(1, using.size());
        assertEquals(flow, using.get(0).path("id").asText());

        // from and to must parse as ISO instants, so words such as yesterday give 400.
        assertEquals(400, call("GET", "/v1/flow/" + flow + "/object-counts?from=yesterday&to=today", token, null).statusCode());

        // a user of another workspace sees neither the counts nor the flows of this one
        String stranger = signUp("Stranger");
        assertEquals(403, call("GET", "/v1/flow/" + flow + "/object-counts?from=2026-01-01T00:00:00Z&to=2027-01-01T00:00:00Z",
                stranger, null).statusCode());
        assertEquals(403, call("GET", "/v1/flow/object-kinds/customer/flows?workspaceId=" + workspaceId, stranger, null).statusCode());
    }
}
