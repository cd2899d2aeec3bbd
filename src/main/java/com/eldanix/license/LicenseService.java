/*
 * Holds the application's current license state, loading and verifying the configured file once
 * when the service is constructed. refresh swaps in a state built from newly verified claims; the
 * field is volatile so readers on other threads see the latest snapshot. isWriteAllowed turns the
 * state's mode and the required setting into a yes or no answer.
 */
package com.eldanix.license;

import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
@EnableConfigurationProperties(LicenseProperties.class)
public class LicenseService {

    private final LicenseProperties props;
    private final LicenseVerifier verifier;

    private volatile LicenseState state;

    public LicenseService(LicenseProperties props, LicenseVerifier verifier) {
        this.props = props;
        this.verifier = verifier;
        this.state = loadInitial();
    }

    /**
     * A missing file gives MISSING and any read or verification failure gives INVALID, so
     * construction does not fail on a bad license.
     */
    private LicenseState loadInitial() {
        try {
            if (props.path() != null && Files.exists(props.path())) {
                var li = verifier.verifyFile(props.path());
                return toState(li);
            }
            return new LicenseState("UNLICENSED", null, LicenseMode.MISSING, null, null);
        } catch (Exception e) {
            return new LicenseState("UNLICENSED", null, LicenseMode.INVALID, null, null);
        }
    }

    public LicenseState current()
    {
        return state;
    }

    /**
     * EXPIRED blocks writes; MISSING and INVALID allow them only when a license is not required.
     */
    public boolean isWriteAllowed()
    {
        LicenseMode mode = state.mode();
        if (mode == LicenseMode.LICENSED) return true;
        if (mode == LicenseMode.EXPIRED) return false;
        return !props.required();
    }

    public void refresh(LicenseInfo li)
    {
        this.state = toState(li);
    }

    /**
     * The mode is fixed when the state is built; current() does not re-check the clock. With
     * graceHours 24, exp at 10:00 stays LICENSED until 10:00 the next day; no exp means LICENSED.
     */
    private LicenseState toState(LicenseInfo li)
    {
        if (li == null || li.subject() == null)
        {
            return new LicenseState("UNLICENSED", null, LicenseMode.MISSING, null, null);
        }

        Instant now = Instant.now();
        Instant exp = li.exp();
        LicenseMode mode;
        if (exp == null)
        {
            mode = LicenseMode.LICENSED;
        }
        else
        {
            Instant withGrace = exp.plus(Duration.ofHours(props.graceHours()));
            mode = now.isAfter(withGrace) ? LicenseMode.EXPIRED : LicenseMode.LICENSED;
        }

        return new LicenseState(li.subject(), exp, mode, li.jti(), li.maxSessions());
    }
}
