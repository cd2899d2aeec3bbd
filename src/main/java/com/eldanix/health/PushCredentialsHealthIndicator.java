package com.eldanix.health;

import com.eldanix.mobilepush.PushCredentialsCheck;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * Reports whether the configured Push credentials are readable.
 *
 * <p>Always reports {@code UP}; {@code readable} is {@code false} when the credentials
 * check lists any problems, and the problem list is included as a detail.</p>
 */
@Component("pushCredentials")
@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
public class PushCredentialsHealthIndicator implements HealthIndicator {

    private final PushCredentialsCheck check;

    public PushCredentialsHealthIndicator(PushCredentialsCheck check) {
        this.check = check;
    }

    @Override
    public Health health() {
        // problems() must not return null, since isEmpty() is called on it directly.
        Map<String, String> problems = check.problems();
        // The status stays UP even when problems exist, so unreadable credentials never fail
        // overall health; callers must read the readable detail instead.
        return Health.up()
                .withDetail("readable", problems.isEmpty())
                .withDetail("problems", problems)
                .build();
    }
}
