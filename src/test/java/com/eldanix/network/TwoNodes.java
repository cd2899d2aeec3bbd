package com.eldanix.network;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

/** Job tests that cross from node A (this program) to node B, linked as confirmed contacts first. */
abstract class TwoNodes extends ServerJobTest {

    @Autowired
    private NodeIdentityService identity;

    @BeforeEach
    void linkNodes() throws Exception {
        NetworkNodes.link(identity, port);
    }
}
