/*
 * Keeps a workspace's people, organisations, aliases and relations in their repositories and
 * returns Optional.empty, an empty list or false when input is missing or a rule refuses it.
 * Create calls first look up rows by a normalised name key and hand back the oldest fitting row,
 * so repeated calls do not pile up duplicates. Merges run in a fixed order: the loser's name
 * becomes a FORMER_NAME alias of the winner, the loser's aliases and relations are re-pointed, and
 * the loser is kept, marked MERGED, with a pointer to the winner. Relations carry an optional
 * validity window, and queries filter them by status or by validAt at a given moment.
 */
package com.eldanix.service;

import com.eldanix.model.MeetingObjectAlias;
import com.eldanix.model.MeetingObjectRelation;
import com.eldanix.model.MeetingObjectType;
import com.eldanix.model.MeetingOrganization;
import com.eldanix.model.MeetingPerson;
import com.eldanix.repository.MeetingObjectAliasRepository;
import com.eldanix.repository.MeetingObjectRelationRepository;
import com.eldanix.repository.MeetingOrganizationRepository;
import com.eldanix.repository.MeetingPersonRepository;
import com.eldanix.repository.MeetingSpeakerBindingRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The directory of named objects inside a workspace: people, organisations,
 * their names and aliases, and the relations between them. Merges and
 * retractions mark records instead of deleting them.
 */
@Slf4j
@Service
public class MeetingObjectDirectoryService {

   private final MeetingPersonRepository personRepository;
   private final MeetingOrganizationRepository organizationRepository;
   private final MeetingObjectAliasRepository aliasRepository;
   private final MeetingObjectRelationRepository relationRepository;
   /**
    * Used only by mergePersons, to re-point speaker bindings from the loser to the winner.
    */
   private final MeetingSpeakerBindingRepository bindingRepository;

   public MeetingObjectDirectoryService(MeetingPersonRepository personRepository,
         MeetingOrganizationRepository organizationRepository, MeetingObjectAliasRepository aliasRepository,
         MeetingObjectRelationRepository relationRepository, MeetingSpeakerBindingRepository bindingRepository) {
      this.personRepository = personRepository;
      this.organizationRepository = organizationRepository;
      this.aliasRepository = aliasRepository;
      this.relationRepository = relationRepository;
      this.bindingRepository = bindingRepository;
   }

   // ---------------------------------------------------------------------
   // organisations
   // ---------------------------------------------------------------------

   /** Finds the workspace's active organisation with this name, or creates one. */
   @Transactional
   public Optional<MeetingOrganization> ensureOrganization(UUID workspaceId, String displayName, UUID actorId) {
      // An empty key means the name has nothing usable in it, so nothing is looked up or created.
      var nameKey = NameKeys.nameKey(displayName);
      if (workspaceId == null || nameKey.isEmpty()) {
         return Optional.empty();
      }
      // Rows come oldest first (createdAt, then id), and canonicalOrganization takes the first
      // active, unmerged one, so repeated calls return the same row. Archived or merged rows with
      // this key do not count, so a new organisation is created next to them.
      var existing = canonicalOrganization(
            organizationRepository.findByWorkspaceIdAndNameKeyOrderByCreatedAtAscIdAsc(workspaceId, nameKey));
      if (existing.isPresent()) {
         return existing;
      }
      var organization = new MeetingOrganization();
      organization.setWorkspaceId(workspaceId);
      organization.setDisplayName(displayName.trim());
      organization.setNameKey(nameKey);
      organization.setCreatedByUserId(actorId);
      var saved = organizationRepository.save(organization);
      log.info("An organisation joined the directory. workspaceId={} organizationId={}", workspaceId, saved.getId());
      return Optional.of(saved);
   }

   /**
    * Edits the card: name, description, logo, website, registration number.
    * A name change moves the key; null leaves a field as is, a blank
    * description, website or registration number clears it.
    */
   @Transactional
   public Optional<MeetingOrganization> updateOrganization(UUID organizationId, String displayName, String description,
         UUID logoAttachmentId, String website, String registrationNumber) {
      if (organizationId == null) {
         return Optional.empty();
      }
      return organizationRepository.findById(organizationId).map(organization -> {
         // A blank name is ignored rather than clearing the name. The key is recomputed along with
         // it, so later ensureOrganization lookups find the row under its new name.
         if (displayName != null && !displayName.isBlank()) {
            organization.setDisplayName(displayName.trim());
            organization.setNameKey(NameKeys.nameKey(displayName));
         }
         // Each text field follows three cases: null keeps the value, blank clears it, anything
         // else is stored trimmed. For example, website "  " becomes null, while website null
         // leaves the old site in place.
         if (description != null) {
            organization.setDescription(description.isBlank() ? null : description.trim());
         }
         // The logo can be replaced here but never cleared, because only a non-null id is written.
         if (logoAttachmentId != null) {
            organization.setLogoAttachmentId(logoAttachmentId);
         }
         if (website != null) {
            organization.setWebsite(website.isBlank() ? null : website.trim());
         }
         if (registrationNumber != null) {
            organization.setRegistrationNumber(registrationNumber.isBlank() ? null : registrationNumber.trim());
         }
         organization.setUpdatedAt(new Date());
         return organizationRepository.save(organization);
      });
   }

   public Page<MeetingOrganization> listOrganizations(UUID workspaceId, String query, int page, int size) {
      // Only ACTIVE rows are searched, and a null or blank query is sent as "". Paging is clamped:
      // page -3 becomes 0, size 0 becomes 1 and size 500 becomes 200.
      return organizationRepository.search(workspaceId, "ACTIVE",
            query == null || query.isBlank() ? "" : query.trim(),
            PageRequest.of(Math.max(0, page), Math.max(1, Math.min(size, 200))));
   }

   /** Archives the organisation; it leaves the active list. */
   @Transactional
   public Optional<MeetingOrganization> archiveOrganization(UUID organizationId) {
      if (organizationId == null) {
         return Optional.empty();
      }
      return organizationRepository.findById(organizationId).map(organization -> {
         // Aliases and relations are left untouched. Because ensureOrganization skips non-ACTIVE
         // rows, asking for the same name afterwards creates a fresh organisation.
         organization.setStatus("ARCHIVED");
         organization.setUpdatedAt(new Date());
         return organizationRepository.save(organization);
      });
   }

   /**
    * Two organisations turned out to be one: the winner keeps the record, the
    * loser's name and aliases move over as aliases, its relations re-point and
    * its mentions add up.
    */
   @Transactional
   public Optional<MeetingOrganization> mergeOrganizations(UUID loserId, UUID winnerId, UUID actorId) {
      // Merging a record into itself is refused, since the loser would otherwise end up pointing
      // at itself.
      if (loserId == null || winnerId == null || loserId.equals(winnerId)) {
         return Optional.empty();
      }
      var loser = organizationRepository.findById(loserId).orElse(null);
      var winner = organizationRepository.findById(winnerId).orElse(null);
      // Both records must belong to the same workspace, because aliases and relations are scoped
      // by workspace.
      if (loser == null || winner == null || !loser.getWorkspaceId().equals(winner.getWorkspaceId())) {
         return Optional.empty();
      }
      // The name is carried over before the aliases are moved. That puts the loser's name among
      // the winner's alias keys, so moveAliases then deletes any loser alias that spells the same
      // name instead of moving a second copy.
      carryNameOver(winner.getWorkspaceId(), "ORGANIZATION", winnerId, loser.getDisplayName(), actorId);
      moveAliases("ORGANIZATION", loserId, winnerId);
      moveRelations("ORGANIZATION", loserId, winnerId);
      // The loser is kept but marked. MeetingObjectDictionary.build skips any organisation whose
      // merged-into id is set, so it drops out of name matching.
      loser.setMergedIntoOrganizationId(winnerId);
      loser.setStatus("MERGED");
      loser.setUpdatedAt(new Date());
      organizationRepository.save(loser);
      // Mention counts add up, for example 7 on the winner plus 3 on the loser gives 10. The
      // loser's own count is left as it was.
      winner.setMentionCount(winner.getMentionCount() + loser.getMentionCount());
      winner.setUpdatedAt(new Date());
      log.info("Two organisations turned out to be one. loser={} winner={}", loserId, winnerId);
      return Optional.of(organizationRepository.save(winner));
   }

   // ---------------------------------------------------------------------
   // people
   // ---------------------------------------------------------------------

   /** Finds the workspace's unmerged, not erased person with this name, or creates one. */
   @Transactional
   public Optional<MeetingPerson> createPerson(UUID workspaceId, String displayName, UUID actorId) {
      var nameKey = NameKeys.nameKey(displayName);
      if (workspaceId == null || nameKey.isEmpty()) {
         return Optional.empty();
      }
      // The oldest person with the key is preferred.
      var existing = personRepository
            .findByWorkspaceIdAndNameKeyOrderByCreatedAtAscIdAsc(workspaceId, nameKey);
      for (var person : existing) {
         // Only merged and ERASED rows are passed over, so an ARCHIVED person with this name is
         // returned instead of a new one being made. ensureOrganization, by contrast, requires
         // ACTIVE.
         if (person.getMergedIntoPersonId() == null && !"ERASED".equals(person.getStatus())) {
            return Optional.of(person);
         }
      }
      var person = new MeetingPerson();
      person.setWorkspaceId(workspaceId);
      person.setDisplayName(displayName.trim());
      person.setNameKey(nameKey);
      person.setLinkedByUserId(actorId);
      return Optional.of(personRepository.save(person));
   }

   /** Archives a person — bindings stand. */
   @Transactional
   public Optional<MeetingPerson> archivePerson(UUID personId) {
      if (personId == null) {
         return Optional.empty();
      }
      return personRepository.findById(personId).map(person -> {
         // Only the status changes. MeetingObjectDictionary.build excludes merged and ERASED
         // persons only, so an archived person can still be matched by name.
         person.setStatus("ARCHIVED");
         person.setUpdatedAt(new Date());
         return personRepository.save(person);
      });
   }

   /**
    * Two records of one person: the winner keeps the record, the loser's
    * names, relations and speaker bindings move over, and the winner takes
    * the loser's linked user and photo where it has none. Refused when both
    * are linked to different users.
    */
   @Transactional
   public Optional<MeetingPerson> mergePersons(UUID loserId, UUID winnerId, UUID actorId) {
      if (loserId == null || winnerId == null || loserId.equals(winnerId)) {
         return Optional.empty();
      }
      var loser = personRepository.findById(loserId).orElse(null);
      var winner = personRepository.findById(winnerId).orElse(null);
      if (loser == null || winner == null || !loser.getWorkspaceId().equals(winner.getWorkspaceId())) {
         return Optional.empty();
      }
      // The merge is refused only when both records have a linked user and the two differ. If one
      // or neither is linked, or both point to the same user, the merge goes ahead.
      if (loser.getLinkedUserId() != null && winner.getLinkedUserId() != null
            && !loser.getLinkedUserId().equals(winner.getLinkedUserId())) {
         return Optional.empty();
      }
      // The same order as for organisations (name, aliases, relations), followed by the voice
      // bindings.
      carryNameOver(winner.getWorkspaceId(), "PERSON", winnerId, loser.getDisplayName(), actorId);
      moveAliases("PERSON", loserId, winnerId);
      moveRelations("PERSON", loserId, winnerId);
      // Each speaker binding of the loser is moved to the winner, so voices bound earlier now
      // resolve to the surviving record. The batch save is skipped when there are none.
      var reboundVoices = bindingRepository.findByPersonId(loserId);
      for (var binding : reboundVoices) {
         binding.setPersonId(winnerId);
         binding.setUpdatedAt(new Date());
      }
      if (!reboundVoices.isEmpty()) {
         bindingRepository.saveAll(reboundVoices);
      }
      // The link fields are copied as a group so that linkedAt and linkOrigin describe the copied
      // user. A winner that is already linked keeps its own link.
      if (winner.getLinkedUserId() == null && loser.getLinkedUserId() != null) {
         winner.setLinkedUserId(loser.getLinkedUserId());
         winner.setLinkedAt(loser.getLinkedAt());
         winner.setLinkOrigin(loser.getLinkOrigin());
      }
      // The photo id, source and recording travel together, and only when the winner has no photo
      // of its own.
      if (winner.getPhotoAttachmentId() == null && loser.getPhotoAttachmentId() != null) {
         winner.setPhotoAttachmentId(loser.getPhotoAttachmentId());
         winner.setPhotoSource(loser.getPhotoSource());
         winner.setPhotoRecordingId(loser.getPhotoRecordingId());
      }
      // Appearance counts add up, for example 5 + 2 gives 7 on the winner.
      winner.setAppearanceCount(winner.getAppearanceCount() + loser.getAppearanceCount());
      winner.setUpdatedAt(new Date());
      loser.setMergedIntoPersonId(winnerId);
      loser.setStatus("MERGED");
      loser.setUpdatedAt(new Date());
      // The loser is saved first, then the winner, and both within the same transaction.
      personRepository.save(loser);
      log.info("Two people turned out to be one. loser={} winner={} bindingsMoved={}", loserId, winnerId,
            reboundVoices.size());
      return Optional.of(personRepository.save(winner));
   }

   // ---------------------------------------------------------------------
   // aliases
   // ---------------------------------------------------------------------

   /** Adds a way to call the object, a synonym unless told otherwise. Duplicates collapse. */
   @Transactional
   public Optional<MeetingObjectAlias> addAlias(UUID workspaceId, String objectType, UUID objectId, String alias,
         String kind, UUID actorId) {
      var normalizedType = MeetingObjectType.normalize(objectType);
      var aliasKey = NameKeys.nameKey(alias);
      // A type that normalises to null, a missing object id or an empty alias key means nothing is
      // stored.
      if (workspaceId == null || normalizedType == null || objectId == null || aliasKey.isEmpty()) {
         return Optional.empty();
      }
      // Duplicates are found by alias key within this one object. A match is returned unchanged,
      // even when the kind asked for differs from the stored one.
      for (var existing : aliasRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(normalizedType, objectId)) {
         if (aliasKey.equals(existing.getAliasKey())) {
            return Optional.of(existing);
         }
      }
      var row = new MeetingObjectAlias();
      row.setWorkspaceId(workspaceId);
      row.setObjectType(normalizedType);
      row.setObjectId(objectId);
      row.setAlias(alias.trim());
      row.setAliasKey(aliasKey);
      // The kind defaults to SYNONYM. The source is always MANUAL here, which sets these apart
      // from the MERGE aliases made by carryNameOver.
      row.setKind(kind == null || kind.isBlank() ? "SYNONYM" : kind.trim());
      row.setSource("MANUAL");
      row.setCreatedByUserId(actorId);
      return Optional.of(aliasRepository.save(row));
   }

   public List<MeetingObjectAlias> aliasesOf(String objectType, UUID objectId) {
      var normalizedType = MeetingObjectType.normalize(objectType);
      if (normalizedType == null || objectId == null) {
         return List.of();
      }
      // Oldest first.
      return aliasRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(normalizedType, objectId);
   }

   @Transactional
   public boolean removeAlias(UUID aliasId) {
      // Returns false for a null or unknown id, and true only after the delete has been issued.
      if (aliasId == null || !aliasRepository.existsById(aliasId)) {
         return false;
      }
      aliasRepository.deleteById(aliasId);
      return true;
   }

   // ---------------------------------------------------------------------
   // relations
   // ---------------------------------------------------------------------

   /** Relates two objects; a validity window that does not start before it ends is refused. */
   @Transactional
   public Optional<MeetingObjectRelation> addRelation(UUID workspaceId, String subjectType, UUID subjectId,
         String objectType, UUID objectId, String kind, String roleTitle, Date validFrom, Date validTo, UUID actorId) {
      var subType = MeetingObjectType.normalize(subjectType);
      var objType = MeetingObjectType.normalize(objectType);
      if (workspaceId == null || subType == null || objType == null || subjectId == null || objectId == null) {
         return Optional.empty();
      }
      // The start must lie strictly before the end, so equal dates are refused. Either end may be
      // left open.
      if (validFrom != null && validTo != null && !validFrom.before(validTo)) {
         return Optional.empty();
      }
      var relation = new MeetingObjectRelation();
      relation.setWorkspaceId(workspaceId);
      relation.setSubjectType(subType);
      relation.setSubjectId(subjectId);
      relation.setObjectType(objType);
      relation.setObjectId(objectId);
      // The kind defaults to MEMBER_OF.
      relation.setKind(kind == null || kind.isBlank() ? "MEMBER_OF" : kind.trim());
      relation.setRoleTitle(roleTitle == null || roleTitle.isBlank() ? null : roleTitle.trim());
      // The role key is what roleHolders matches on, and MeetingObjectDictionary.build skips
      // relations with a null key. A title whose key comes out empty is stored with a null key, so
      // it never forms a role phrase.
      relation.setRoleKey(roleTitle == null ? null : emptyToNull(NameKeys.nameKey(roleTitle)));
      relation.setValidFrom(validFrom);
      relation.setValidTo(validTo);
      relation.setCreatedByUserId(actorId);
      return Optional.of(relationRepository.save(relation));
   }

   /** Adjusts the relation in place: role, validity start, validity end. */
   @Transactional
   public Optional<MeetingObjectRelation> updateRelation(UUID relationId, String roleTitle, Date validFrom,
         Date validTo, Boolean clearValidTo) {
      if (relationId == null) {
         return Optional.empty();
      }
      // flatMap lets a refused window return empty, exactly as a missing relation does.
      return relationRepository.findById(relationId).flatMap(relation -> {
         // The resulting window must start before it ends, as on creation; otherwise nothing changes.
         var newFrom = validFrom != null ? validFrom : relation.getValidFrom();
         // clearValidTo outranks validTo: with clearValidTo true and a validTo given, the end is
         // cleared anyway. The window is checked on these merged values before any setter runs, so
         // a refused update leaves the entity unchanged.
         var newTo = Boolean.TRUE.equals(clearValidTo) ? null : validTo != null ? validTo : relation.getValidTo();
         if (newFrom != null && newTo != null && !newFrom.before(newTo)) {
            return Optional.empty();
         }
         // A null roleTitle leaves the role alone. Otherwise the title and key are recomputed
         // together, and a blank title clears the title.
         if (roleTitle != null) {
            relation.setRoleTitle(roleTitle.isBlank() ? null : roleTitle.trim());
            relation.setRoleKey(emptyToNull(NameKeys.nameKey(roleTitle)));
         }
         // The start can be moved but not cleared; only the end has a clearing flag.
         if (validFrom != null) {
            relation.setValidFrom(validFrom);
         }
         if (Boolean.TRUE.equals(clearValidTo)) {
            relation.setValidTo(null);
         } else if (validTo != null) {
            relation.setValidTo(validTo);
         }
         relation.setUpdatedAt(new Date());
         return Optional.of(relationRepository.save(relation));
      });
   }

   /** Retracts — the substance is gone, the record stays. */
   @Transactional
   public Optional<MeetingObjectRelation> retractRelation(UUID relationId) {
      if (relationId == null) {
         return Optional.empty();
      }
      return relationRepository.findById(relationId).map(relation -> {
         // The relation row stays in place. relationsOf without a moment leaves RETRACTED
         // relations out.
         relation.setStatus("RETRACTED");
         relation.setUpdatedAt(new Date());
         return relationRepository.save(relation);
      });
   }

   /**
    * The relations an object holds, from either end. Without a moment every
    * unretracted relation counts, otherwise those valid at that moment.
    */
   public List<MeetingObjectRelation> relationsOf(String objectType, UUID objectId, Date when) {
      var normalizedType = MeetingObjectType.normalize(objectType);
      if (normalizedType == null || objectId == null) {
         return List.of();
      }
      // Relations where the object is the subject come first, then those where it is the object,
      // each group oldest first.
      var found = new ArrayList<>(
            relationRepository.findBySubjectTypeAndSubjectIdOrderByCreatedAtAsc(normalizedType, objectId));
      found.addAll(relationRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(normalizedType, objectId));
      // Without a moment, only the status is checked. With a moment, validAt alone decides and the
      // status is not checked here.
      if (when == null) {
         return found.stream().filter(relation -> !"RETRACTED".equals(relation.getStatus()))
               .toList();
      }
      return found.stream().filter(relation -> relation.validAt(when)).toList();
   }

   /** The people holding the role in the organisation at the given moment. */
   public List<UUID> roleHolders(UUID workspaceId, UUID organizationId, String roleKey, Date when) {
      if (workspaceId == null || organizationId == null || roleKey == null || roleKey.isBlank()) {
         return List.of();
      }
      // The LinkedHashSet keeps one entry per person in first-seen order. A person who holds the
      // role through two valid relations appears once, at the position of the older relation.
      var holders = new LinkedHashSet<UUID>();
      for (var relation : relationRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(
            "ORGANIZATION", organizationId)) {
         // Only PERSON subjects count, matched on the exact role key and not on the title.
         if ("PERSON".equals(relation.getSubjectType())
               && roleKey.equals(relation.getRoleKey()) && relation.validAt(when)) {
            holders.add(relation.getSubjectId());
         }
      }
      // Returns an unmodifiable copy.
      return List.copyOf(holders);
   }

   // ---------------------------------------------------------------------
   // guts
   // ---------------------------------------------------------------------

   /** The first active, unmerged organisation among rows sharing a name key. */
   private Optional<MeetingOrganization> canonicalOrganization(List<MeetingOrganization> rows) {
      // The first matching row in the order given; callers pass rows oldest first.
      for (var row : rows) {
         if (row.getMergedIntoOrganizationId() == null && "ACTIVE".equals(row.getStatus())) {
            return Optional.of(row);
         }
      }
      return Optional.empty();
   }

   /** Keeps a merged object's name as a former-name alias — the winner answers to both. */
   private void carryNameOver(UUID workspaceId, String objectType, UUID winnerId, String name, UUID actorId) {
      var key = NameKeys.nameKey(name);
      // A name with an empty key leaves no alias behind.
      if (key.isEmpty()) {
         return;
      }
      // If the winner already answers to this key, no second alias is written.
      for (var existing : aliasRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(objectType, winnerId)) {
         if (key.equals(existing.getAliasKey())) {
            return;
         }
      }
      var alias = new MeetingObjectAlias();
      alias.setWorkspaceId(workspaceId);
      alias.setObjectType(objectType);
      alias.setObjectId(winnerId);
      alias.setAlias(name.trim());
      alias.setAliasKey(key);
      // FORMER_NAME and MERGE mark the alias as one made by a merge rather than by addAlias.
      alias.setKind("FORMER_NAME");
      alias.setSource("MERGE");
      alias.setCreatedByUserId(actorId);
      aliasRepository.save(alias);
   }

   /** Re-points aliases to the winner; a collision is the same name arriving twice — one copy suffices. */
   private void moveAliases(String objectType, UUID loserId, UUID winnerId) {
      var aliases = aliasRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(objectType, loserId);
      // A loser with no aliases needs no read of the winner's.
      if (aliases.isEmpty()) {
         return;
      }
      // These are the winner's keys, including the former-name alias that carryNameOver has just
      // saved.
      var taken = new LinkedHashSet<String>();
      for (var existing : aliasRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(objectType, winnerId)) {
         taken.add(existing.getAliasKey());
      }
      var toSave = new ArrayList<MeetingObjectAlias>();
      for (var alias : aliases) {
         if (taken.contains(alias.getAliasKey())) {
            // An alias whose key the winner already holds is deleted rather than re-pointed. All
            // others move to the winner in a single batch save.
            aliasRepository.delete(alias);
         } else {
            alias.setObjectId(winnerId);
            toSave.add(alias);
         }
      }
      if (!toSave.isEmpty()) {
         aliasRepository.saveAll(toSave);
      }
   }

   /**
    * Re-points both ends: relations where the loser is the subject and relations where it is the
    * object. The type stays the same because a merge only ever joins objects of one type.
    */
   private void moveRelations(String objectType, UUID loserId, UUID winnerId) {
      var toSave = new ArrayList<MeetingObjectRelation>();
      for (var relation : relationRepository.findBySubjectTypeAndSubjectIdOrderByCreatedAtAsc(objectType, loserId)) {
         relation.setSubjectId(winnerId);
         relation.setUpdatedAt(new Date());
         toSave.add(relation);
      }
      for (var relation : relationRepository.findByObjectTypeAndObjectIdOrderByCreatedAtAsc(objectType, loserId)) {
         relation.setObjectId(winnerId);
         relation.setUpdatedAt(new Date());
         toSave.add(relation);
      }
      if (!toSave.isEmpty()) {
         relationRepository.saveAll(toSave);
      }
   }

   /**
    * Turns an empty key into null, so an empty role key is stored as no key at all.
    */
   private static String emptyToNull(String value) {
      return value == null || value.isEmpty() ? null : value;
   }
}
