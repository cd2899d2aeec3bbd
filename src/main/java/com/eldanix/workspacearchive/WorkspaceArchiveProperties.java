package com.eldanix.workspacearchive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the workspace archive import: who may import (by email; nobody by default), which
 * domains imported users may be rewritten to (the reserved .example/.test/.invalid names plus any
 * configured demo domains), the archive size limit and the plan given to the imported workspace.
 */
@Component
@ConfigurationProperties(prefix = "layers.workspace-archive")
public class WorkspaceArchiveProperties {

    private static final List<String> RESERVED = List.of("example", "test", "invalid");

    /** Emails allowed to import, compared case-insensitively. */
    private List<String> importAllowedEmails = new ArrayList<>();
    /** Extra demo domains besides the reserved ones. */
    private List<String> demoDomains = new ArrayList<>();
    /** 512 MiB. */
    private long maxArchiveBytes = 512L * 1024 * 1024;
    /** PlanType name for the imported workspace; blank keeps the default plan. */
    private String plan = "";

    public boolean isImportAllowedFor(String email) {
        if (email == null || email.isBlank()) return false;
        String e = email.trim();
        return importAllowedEmails.stream().anyMatch(a -> a != null && a.trim().equalsIgnoreCase(e));
    }

    public boolean isDemoDomain(String domain) {
        if (domain == null) return false;
        String d = domain.trim().toLowerCase(Locale.ROOT);
        if (!d.matches("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)*[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) return false;
        String tld = d.substring(d.lastIndexOf('.') + 1);
        if (RESERVED.contains(tld)) return true;
        return demoDomains.stream().anyMatch(x -> x != null && x.trim().equalsIgnoreCase(d));
    }

    public List<String> getImportAllowedEmails() { return importAllowedEmails; }
    public void setImportAllowedEmails(List<String> v) { this.importAllowedEmails = v == null ? new ArrayList<>() : v; }
    public List<String> getDemoDomains() { return demoDomains; }
    public void setDemoDomains(List<String> v) { this.demoDomains = v == null ? new ArrayList<>() : v; }
    public long getMaxArchiveBytes() { return maxArchiveBytes; }
    public void setMaxArchiveBytes(long v) { this.maxArchiveBytes = v; }
    public String getPlan() { return plan; }
    public void setPlan(String v) { this.plan = v == null ? "" : v; }
}
