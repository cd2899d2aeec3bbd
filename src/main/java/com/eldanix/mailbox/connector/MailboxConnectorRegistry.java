/*
 * Indexes every connector bean by the provider it reports, so callers fetch a backend by provider
 * and get one uniform error when none is registered.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxProvider;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Hands out the connector serving each provider. */
@Component
public class MailboxConnectorRegistry {

    private final Map<MailboxProvider, MailboxConnector> byProvider = new EnumMap<>(MailboxProvider.class);

    public MailboxConnectorRegistry(List<MailboxConnector> connectors) {
        for (MailboxConnector connector : connectors) {
            // If two connectors report the same provider, the one later in the list replaces the
            // earlier.
            byProvider.put(connector.provider(), connector);
        }
    }

    /** The connector for the provider; one that has none here fails with MAILBOX_PROVIDER_NOT_SUPPORTED. */
    public MailboxConnector require(MailboxProvider provider) {
        // A null provider is treated as unregistered instead of being looked up in the map.
        MailboxConnector connector = provider == null ? null : byProvider.get(provider);
        if (connector == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_PROVIDER_NOT_SUPPORTED);
        }
        return connector;
    }
}
