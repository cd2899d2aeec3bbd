package com.eldanix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;

class AiNodeFeaturesJobTest extends ServerJobTest {

    static {
        AiStubs.init();
    }

    private static final String NODE = "/data/auth/admin/api/ai/features";

    @Test
    void operatorSwitchesTheWizardOnAndOffForTheNode() throws Exception {
        String op = json(call("POST", "/data/auth/admin/login?username=admin&password=OpAdmin%23Pass1&bearer=true",
                null, null)).path("token").asText();
        String user = signUp("Wizard");
        boolean found = json(call("GET", NODE, op, null)).path("features").path("WIZARD").asBoolean();
        assertFalse(found, "the wizard is off on the node until the operator switches it on");
        assertTrue(wizard(user).contains("Refused"), "the wizard is refused while off");
        try {
            assertTrue(json(call("PUT", NODE + "/WIZARD", op, Map.of("enabled", true))).path("enabled").asBoolean());
            assertFalse(wizard(user).contains("Refused"), "the wizard runs once the node switch is on");
        } finally {
            assertFalse(json(call("PUT", NODE + "/WIZARD", op, Map.of("enabled", false))).path("enabled").asBoolean());
        }
        assertTrue(wizard(user).contains("Refused"), "switched off again, the wizard is refused");
        assertEquals(401, call("PUT", NODE + "/WIZARD", user, Map.of("enabled", true)).statusCode());
        assertEquals(401, call("GET", NODE, user, null).statusCode());
        assertEquals(400, call("PUT", NODE + "/NO_SUCH_FEATURE", op, Map.of("enabled", true)).statusCode());
    }

    private String wizard(String user) throws Exception {
        HttpResponse<String> r = call("POST", "/api/v1/wizards/start", user, Map.of("description", "clients with a phone"));
        return r.statusCode() + " " + r.body();
    }
}
