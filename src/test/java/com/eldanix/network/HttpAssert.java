package com.eldanix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

/** Status assertions that show the answer's body when they fail. */
final class HttpAssert {

    static void status(int expected, HttpResponse<String> r) {
        assertEquals(expected, r.statusCode(), r.uri() + " " + r.body());
    }

    private HttpAssert() {
    }
}
