package com.eldanix.service;

import com.eldanix.repository.ContactBackfillRepository;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Backfill of mutual contacts: creates missing contact records and matures existing ones for the
 * user pairs found by {@link ContactBackfillRepository}.
 */
@Service
public class ContactBackfillService {

    private static final Logger log = LoggerFactory.getLogger(ContactBackfillService.class);

    private final ContactBackfillRepository backfill;

    public ContactBackfillService(ContactBackfillRepository backfill) {
        this.backfill = backfill;
    }

    /**
     * Create missing and mature existing contact records. With {@code dryRun} nothing is written and
     * the report carries the planned counts; otherwise it carries the counts actually written.
     */
    @Transactional
    public Map<String, Object> backfillMutualContacts(boolean dryRun) {
        // All four counts are read before any write. In a real run they describe the state before
        // the backfill, while recordsCreated and recordsMatured come from the write results.
        long workspaces = backfill.countWorkspaces();
        long pairs = backfill.countPairs();
        long willCreate = backfill.countMissing();
        long willMature = backfill.countMaturing();

        long matured = 0;
        long created = 0;
        if (!dryRun) {
            // Both writes run in one transaction, so an unchecked exception from insertMissing
            // also rolls back matureExisting.
            matured = backfill.matureExisting();
            created = backfill.insertMissing();
        }

        Map<String, Object> report = new LinkedHashMap<>();
        report.put("dryRun", dryRun);
        report.put("workspaces", workspaces);
        report.put("uniquePairs", pairs);
        report.put("recordsCreated", dryRun ? willCreate : created);
        report.put("recordsMatured", dryRun ? willMature : matured);
        // Sum of the two counts, e.g. a dry run planning 3 creations and 2 maturations reports 5.
        report.put("recordsWritten", dryRun ? willCreate + willMature : created + matured);
        log.info("contact backfill: dryRun={}, workspaces={}, pairs={}, created={}, matured={}",
                dryRun, workspaces, pairs, report.get("recordsCreated"), report.get("recordsMatured"));
        return report;
    }
}
