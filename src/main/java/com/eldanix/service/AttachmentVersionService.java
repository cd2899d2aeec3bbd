/*
 * Keeps a bounded history of an attachment's previous contents. archiveCurrent reads the bytes the
 * attachment points at and saves them as the next numbered version with their SHA-256 and scan
 * results, then prunes by count and age. deleteAllForAttachment and the batch deleteExpired remove
 * versions in bulk. Each removal deletes the version row first, then erases the stored bytes only
 * if no other version or attachment still refers to the same file name and storage type.
 */
package com.eldanix.service;

import com.eldanix.model.Attachment;
import com.eldanix.model.AttachmentVersion;
import com.eldanix.model.FileStorageType;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.AttachmentVersionRepository;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service @Slf4j
public class AttachmentVersionService {
  private final AttachmentVersionRepository versions; private final AttachmentRepository attachments; private final ContentStorageService storage; private final int keep, days;
  /**
   * Both limits are clamped to at least 1, so a configured keep of 0 still retains the newest
   * version and a days value of 0 still allows one day.
   */
  public AttachmentVersionService(AttachmentVersionRepository versions,AttachmentRepository attachments,ContentStorageService storage,@Value("${layers.disk.versions.keep:20}") int keep,@Value("${layers.disk.versions.days:90}") int days){this.versions=versions;this.attachments=attachments;this.storage=storage;this.keep=Math.max(1,keep);this.days=Math.max(1,days);}
  /**
   * Returns null without creating a version when the attachment lacks a storage type or file name
   * or its bytes cannot be loaded. The new number is one past the current maximum, and one
   * transaction covers both the save and the prune.
   */
  @Transactional
  public AttachmentVersion archiveCurrent(Attachment attachment, UUID actorId) throws IOException{if(attachment==null||attachment.getStorageType()==null||attachment.getFileName()==null)return null; Optional<byte[]> previous=read(attachment.getFileName(),attachment.getStorageType()); if(previous.isEmpty()){log.warn("Previous attachment bytes are missing; replacement continues without a version. attachmentId={}",attachment.getId());return null;} byte[] bytes=previous.get(); AttachmentVersion version=AttachmentVersion.builder().attachmentId(attachment.getId()).versionNumber(versions.maxVersion(attachment.getId())+1).storageType(attachment.getStorageType()).storagePath(attachment.getStoragePath()).fileName(attachment.getFileName()).fileSize(bytes.length).sha256(sha256(bytes)).createdBy(actorId).createdAt(Instant.now()).scanState(attachment.getScanState()).scanEngine(attachment.getScanEngine()).scanThreat(attachment.getScanThreat()).scannedAt(attachment.getScannedAt()).build(); version=versions.save(version); prune(attachment.getId()); return version;}
  public List<AttachmentVersion> list(UUID attachmentId){return versions.findByAttachmentIdOrderByVersionNumberDesc(attachmentId);} public long currentNumber(UUID attachmentId){return versions.maxVersion(attachmentId)+1;} public AttachmentVersion require(UUID attachmentId,long number){return versions.findByAttachmentIdAndVersionNumber(attachmentId,number).orElseThrow();}
  /** Reads the stored bytes of a historical version. */
  public byte[] content(AttachmentVersion version) throws IOException{return read(version.getFileName(),version.getStorageType()).orElseThrow();}
  /**
   * A null type or name returns false without querying.
   */
  public boolean referencesStoredFile(FileStorageType type,String fileName){return type!=null&&fileName!=null&&versions.countByStorageTypeAndFileName(type,fileName)>0;}
  /** Removes all versions of an attachment and their stored bytes unless still referenced elsewhere. */
  @Transactional
  public long deleteAllForAttachment(UUID attachmentId){long released=0;for(AttachmentVersion version:versions.findByAttachmentIdOrderByVersionNumberDesc(attachmentId)){released+=Math.max(0,version.getFileSize());versions.delete(version);boolean shared=versions.countByStorageTypeAndFileName(version.getStorageType(),version.getFileName())>0||attachments.countOtherReferencesToStoredFile(attachmentId,version.getFileName(),version.getStorageType())>0;if(!shared)try{storage.permanentlyDeleteFileBytes(version.getFileName(),version.getStorageType());}catch(Exception e){log.warn("Could not delete attachment version bytes {}",version.getId(),e);}}return released;}
  /**
   * Handles at most 500 of the oldest expired versions per call, all in this one transaction; the
   * returned size lets the scheduled job decide whether to call again.
   */
  @Transactional public int deleteExpired(){Instant cutoff=Instant.now().minus(Duration.ofDays(days));List<AttachmentVersion> expired=versions.findTop500ByCreatedAtBeforeOrderByCreatedAtAsc(cutoff);expired.forEach(this::deleteOne);return expired.size();}
  /**
   * The row is deleted before counting, so the count only sees other versions still sharing the
   * file; a storage failure is logged and does not roll back the row deletion.
   */
  private void deleteOne(AttachmentVersion version){versions.delete(version);boolean shared=versions.countByStorageTypeAndFileName(version.getStorageType(),version.getFileName())>0||attachments.countOtherReferencesToStoredFile(version.getAttachmentId(),version.getFileName(),version.getStorageType())>0; if(!shared)try{storage.permanentlyDeleteFileBytes(version.getFileName(),version.getStorageType());}catch(Exception e){log.warn("Could not delete expired attachment version bytes {}",version.getId(),e);}}
  /**
   * LOCAL names are reduced to their last path element, so "uploads/x.bin" becomes "x.bin"; other
   * types pass the name unchanged. Prune walks versions newest first and removes index keep and
   * beyond, so with keep 20 the 21st newest goes. It also removes any version older than the day
   * cutoff, whatever its position.
   */
  private Optional<byte[]> read(String name,FileStorageType type) throws IOException{String id=type==FileStorageType.LOCAL?Paths.get(name).getFileName().toString():name;return storage.loadFileBytes(id,type);} private void prune(UUID attachmentId){List<AttachmentVersion> all=versions.findByAttachmentIdOrderByVersionNumberDesc(attachmentId);Instant cutoff=Instant.now().minus(Duration.ofDays(days));for(int i=0;i<all.size();i++){AttachmentVersion version=all.get(i); if(i>=keep||version.getCreatedAt().isBefore(cutoff)){versions.delete(version);boolean shared=versions.countByStorageTypeAndFileName(version.getStorageType(),version.getFileName())>0||attachments.countOtherReferencesToStoredFile(attachmentId,version.getFileName(),version.getStorageType())>0; if(!shared)try{storage.permanentlyDeleteFileBytes(version.getFileName(),version.getStorageType());}catch(Exception e){log.warn("Could not delete pruned attachment version bytes {}",version.getId(),e);}}}}
  /**
   * Returns the digest as lowercase hex, always 64 characters; SHA-256 is a required JDK
   * algorithm, so the catch only wraps an unexpected failure.
   */
  public static String sha256(byte[] bytes){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));}catch(Exception impossible){throw new IllegalStateException(impossible);}}
}
