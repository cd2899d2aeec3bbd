/*
 * Keeps each attachment's antivirus verdict and gates reads on it. markPending sets an attachment
 * to PENDING, or to DISABLED when the ICAP client is off. scheduleAfterCommit then hands the bytes
 * to the listener or scans inline. scanAsync writes the verdict to the attachment only while its
 * content version still matches, and also stamps the version row and appends an audit event.
 * assertReadable turns a stored state into either a pass or an AttachmentScanBlockedException
 * under the strict or soft policy. release lets an admin mark a quarantined attachment clean, and
 * a scheduled job rescans attachments stuck in PENDING past the timeout.
 */
package com.eldanix.scan;

import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentScanEvent;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.model.FileStorageType;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.AttachmentScanEventRepository;
import com.eldanix.repository.AttachmentVersionRepository;
import com.eldanix.service.ContentStorageService;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AttachmentScanService {
    /**
     * strict is true for every mode except "soft" (case-insensitive), so an unset or misspelled
     * mode keeps the blocking policy. pendingTimeoutMs is both the soft-mode grace period for
     * PENDING reads and the age after which retryExpiredPending rescans.
     */
    private final IcapClient client; private final AttachmentRepository attachments; private final AttachmentVersionRepository versions; private final AttachmentScanEventRepository events; private final boolean strict; private final boolean allowTooLarge; private final long pendingTimeoutMs;
    /**
     * Both beans are optional. Without a publisher, scheduleAfterCommit scans synchronously in the
     * caller; without storage, retryExpiredPending does nothing.
     */
    @Autowired(required = false) private ApplicationEventPublisher eventPublisher;
    @Autowired(required = false) private ContentStorageService storage;

    /**
     * Defaults are strict mode, TOO_LARGE blocked and a 30000 ms timeout.
     */
    public AttachmentScanService(IcapClient client, AttachmentRepository attachments, AttachmentVersionRepository versions, AttachmentScanEventRepository events, @Value("${layers.scan.mode:strict}") String mode, @Value("${layers.scan.allow-too-large:false}") boolean allowTooLarge, @Value("${layers.scan.timeout-ms:30000}") long pendingTimeoutMs){this.client=client;this.attachments=attachments;this.versions=versions;this.events=events;this.strict=!"soft".equalsIgnoreCase(mode);this.allowTooLarge=allowTooLarge;this.pendingTimeoutMs=pendingTimeoutMs;}

    public boolean enabled(){return client.enabled();}
    /**
     * Only sets fields on the given entity and does not save it here. Clearing engine, threat and
     * scannedAt keeps an earlier verdict from being shown for new content.
     */
    @Transactional public void markPending(Attachment attachment){ if(attachment==null)return; attachment.setScanState(enabled()?AttachmentScanState.PENDING:AttachmentScanState.DISABLED); attachment.setScanStartedAt(enabled()?Instant.now():null); attachment.setScanEngine(null); attachment.setScanThreat(null); attachment.setScannedAt(null);} 

    @Transactional
    public void scanAsync(UUID id, UUID versionId, UUID actorId, long contentVersion, byte[] bytes, String filename){
        // The ICAP call runs inside this transaction. A disabled client returns before scanning,
        // leaving whatever state markPending set.
        if(!enabled())return; var verdict=client.scan(bytes, filename); Instant now=Instant.now();
        // A result of 0 is treated as stale: the attachment no longer matches contentVersion. For
        // example, a scan of version 3 that finishes after a replace moved the attachment to 4 is
        // logged and not applied to the attachment.
        int updated=attachments.updateScanVerdictIfContentVersion(id, contentVersion, verdict.state(), verdict.engine(), verdict.threat(), now);
        if (updated == 0) log.info("Ignoring stale scan result for attachment {} content version {}", id, contentVersion);
        // The version verdict and the audit event are recorded even when the attachment update was stale.
        if (versionId != null) versions.findById(versionId).ifPresent(version -> {
            version.setScanState(verdict.state()); version.setScanEngine(verdict.engine()); version.setScanThreat(verdict.threat()); version.setScannedAt(now); versions.save(version);
        });
        // Every scan that gets this far appends an event, stale or not; the admin quarantine list
        // reads these rows filtered to INFECTED.
        events.save(AttachmentScanEvent.builder().attachmentId(id).versionId(versionId).actorId(actorId).contentVersion(contentVersion).scanState(verdict.state()).scanEngine(verdict.engine()).scanThreat(verdict.threat()).createdAt(Instant.now()).build());
    }

    /** Publishes a scan request for after commit, or scans inline when no event publisher is available. */
    public void scheduleAfterCommit(UUID id, UUID versionId, UUID actorId, long contentVersion, byte[] bytes, String filename){
        // With scanning off nothing is published, so the attachment keeps the state markPending
        // gave it.
        if(!enabled())return;
        // The inline fallback calls scanAsync on this object, not through the Spring proxy. Its
        // @Transactional therefore opens no transaction of its own and runs in the caller's, if
        // any.
        if(eventPublisher != null) eventPublisher.publishEvent(new AttachmentScanRequested(id,versionId,actorId,contentVersion,bytes,filename));
        else scanAsync(id,versionId,actorId,contentVersion,bytes,filename);
    }

    /**
     * Checks run in this order. Null passes, and a null state counts as DISABLED. With scanning
     * off, only INFECTED still blocks. CLEAN and DISABLED pass, and INFECTED always throws.
     * TOO_LARGE passes when allowed. In soft mode, ERROR, TOO_LARGE and PENDING older than the
     * timeout (measured from scanStartedAt) pass with a warning. Anything else throws
     * ERR_SCAN_PENDING or ERR_SCAN_ERROR. Example: soft mode, 30000 ms timeout, scan started 45 s
     * ago and still PENDING, so the read is allowed.
     */
    public void assertReadable(Attachment attachment){ if(attachment==null)return; AttachmentScanState state=attachment.getScanState()==null?AttachmentScanState.DISABLED:attachment.getScanState(); if(!enabled()&&state!=AttachmentScanState.INFECTED)return; if(state==AttachmentScanState.CLEAN||state==AttachmentScanState.DISABLED)return; if(state==AttachmentScanState.INFECTED)throw new AttachmentScanBlockedException("ERR_SCAN_INFECTED","\u0424\u0430\u0439\u043b \u043f\u043e\u043c\u0435\u0449\u0451\u043d \u0432 \u043a\u0430\u0440\u0430\u043d\u0442\u0438\u043d \u0430\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441\u043e\u043c \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438"); if(state==AttachmentScanState.TOO_LARGE&&allowTooLarge)return; if(!strict&&(state==AttachmentScanState.ERROR||state==AttachmentScanState.TOO_LARGE||(state==AttachmentScanState.PENDING&&pendingExpired(attachment)))){log.warn("Soft scan policy released attachment {} in state {}",attachment.getId(),state);return;} String code=state==AttachmentScanState.PENDING?"ERR_SCAN_PENDING":"ERR_SCAN_ERROR"; throw new AttachmentScanBlockedException(code,state==AttachmentScanState.PENDING?"\u0424\u0430\u0439\u043b \u0435\u0449\u0451 \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u0442\u0441\u044f \u0430\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441\u043e\u043c \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438":"\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0444\u0430\u0439\u043b\u0430 \u0430\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441\u043e\u043c \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430");}
    /** Checks the version's own verdict, independent of the attachment's current state. */
    public void assertReadable(AttachmentVersion version){ if(version==null)return; AttachmentScanState state=version.getScanState()==null?AttachmentScanState.DISABLED:version.getScanState(); if(!enabled()&&state!=AttachmentScanState.INFECTED)return; if(state==AttachmentScanState.CLEAN||state==AttachmentScanState.DISABLED)return; if(state==AttachmentScanState.INFECTED)throw new AttachmentScanBlockedException("ERR_SCAN_INFECTED","\u0412\u0435\u0440\u0441\u0438\u044f \u043f\u043e\u043c\u0435\u0449\u0435\u043d\u0430 \u0432 \u043a\u0430\u0440\u0430\u043d\u0442\u0438\u043d \u0430\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441\u043e\u043c \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438"); if(state==AttachmentScanState.TOO_LARGE&&allowTooLarge)return; boolean expired=version.getCreatedAt()!=null&&version.getCreatedAt().plusMillis(pendingTimeoutMs).isBefore(Instant.now()); if(!strict&&(state==AttachmentScanState.ERROR||state==AttachmentScanState.TOO_LARGE||(state==AttachmentScanState.PENDING&&expired))){log.warn("Soft scan policy released attachment version {} in state {}",version.getId(),state);return;} throw new AttachmentScanBlockedException(state==AttachmentScanState.PENDING?"ERR_SCAN_PENDING":"ERR_SCAN_ERROR",state==AttachmentScanState.PENDING?"\u0412\u0435\u0440\u0441\u0438\u044f \u0435\u0449\u0451 \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u0442\u0441\u044f \u0430\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441\u043e\u043c \u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438":"\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0432\u0435\u0440\u0441\u0438\u0438 \u0430\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441\u043e\u043c \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430");}

    /**
     * The attachment's current version is the expected one, so the CLEAN write fails only if
     * another write changes the version between this read and the update. The
     * IllegalStateException then rolls back the transaction. The threat is cleared but the engine
     * is kept, and the event records adminId as both actor and releaser.
     */
    @Transactional
    public void release(UUID id, UUID adminId){ Attachment attachment=attachments.findById(id).orElseThrow(); long contentVersion=attachment.getVersion()==null?0:attachment.getVersion(); Instant now=Instant.now(); if(attachments.updateScanVerdictIfContentVersion(id,contentVersion,AttachmentScanState.CLEAN,attachment.getScanEngine(),null,now)==0) throw new IllegalStateException("Attachment changed while quarantine was being released"); events.save(AttachmentScanEvent.builder().attachmentId(id).actorId(adminId).contentVersion(contentVersion).releasedBy(adminId).releasedAt(now).scanState(AttachmentScanState.CLEAN).scanEngine(attachment.getScanEngine()).createdAt(now).build()); }

    /**
     * fixedDelay counts from the end of the previous run (default 60000 ms), so runs on one
     * instance never overlap.
     */
    @Scheduled(fixedDelayString="${layers.scan.retry-interval-ms:60000}")
    @Transactional
    public void retryExpiredPending(){
        // cutoff is the latest scanStartedAt still counted as stuck. With the 30000 ms default, a
        // scan started at time t becomes eligible from t plus 30 s.
        if(!enabled()||storage==null)return; Instant cutoff=Instant.now().minusMillis(pendingTimeoutMs);
        // At most 100 attachments per run, skipping deleted ones; the rest wait for later runs.
        for(Attachment attachment:attachments.findTop100ByScanStateAndScanStartedAtBeforeAndDeletedFalse(AttachmentScanState.PENDING,cutoff)){
            // A 0 result means the row no longer matches the version read here, so this attachment
            // is skipped.
            long contentVersion=attachment.getVersion()==null?0:attachment.getVersion();if(attachments.restartScanIfContentVersion(attachment.getId(),contentVersion,Instant.now())==0)continue;
            // LOCAL storage is loaded by the bare file name taken from the stored path, while
            // other storage types use the stored name as is. Any exception is logged per
            // attachment, so one failure does not stop the batch.
            try{String ref=attachment.getStorageType()==FileStorageType.LOCAL?Paths.get(attachment.getFileName()).getFileName().toString():attachment.getFileName();
                // If no bytes are found, no rescan is scheduled. The null version id means only
                // the attachment and the audit event receive the new verdict. Inside this
                // transaction the request is delivered after commit.
                storage.loadFileBytes(ref,attachment.getStorageType()).ifPresent(bytes->scheduleAfterCommit(attachment.getId(),null,attachment.getOwnerId(),contentVersion,bytes,attachment.getOriginalFileName()));
            }catch(Exception e){log.warn("Could not retry pending scan for attachment {}",attachment.getId(),e);} }
    }
    /**
     * True only once scanStartedAt plus the timeout is strictly in the past. A null start never
     * expires, so such a PENDING attachment stays blocked even in soft mode.
     */
    private boolean pendingExpired(Attachment attachment){return attachment.getScanStartedAt()!=null&&attachment.getScanStartedAt().plusMillis(pendingTimeoutMs).isBefore(Instant.now());}
}
