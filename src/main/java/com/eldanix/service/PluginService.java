package com.eldanix.service;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Legacy plugin service, kept as a no-op.
 */
@Service("legacyPluginService")
@Profile("server")
public class PluginService {

    /**
     * Does nothing; callers can invoke it without any effect.
     */
    public void updateJexlWithPlugins() {}
}
