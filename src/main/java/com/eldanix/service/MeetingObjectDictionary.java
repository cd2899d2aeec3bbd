package com.eldanix.service;

import com.eldanix.model.MeetingObjectAlias;
import com.eldanix.model.MeetingObjectRelation;
import com.eldanix.model.MeetingOrganization;
import com.eldanix.model.MeetingPerson;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The workspace's named things — every person and organisation with every way
 * it is written, plus role phrases of the organisations' relations. Entries are
 * matched word by word to stitch a name spread over several words back into
 * one object.
 */
public final class MeetingObjectDictionary {

   /**
    * Longer names and role phrases are never added, and matchAt never looks more than three words
    * ahead, so raising this lets longer names match.
    */
   public static final int MAX_PHRASE_WORDS = 3;

   /**
    * One matchable phrase. A person-or-organisation name or alias carries its
    * object; a relation-role phrase ("директор ООО «Ромашка»") additionally
    * carries the relation and the organisation it belongs to.
    */
   public record Entry(String objectType, UUID objectId, String label, List<Set<String>> forms,
         MeetingObjectRelation relation /* nullable — set for role phrases only */,
         UUID organizationId /* role phrases: the organisation they operate in */, String roleKey) {

      /**
       * There is one form set per word, so this is the phrase length in words.
       */
      public int wordCount() {
         return forms.size();
      }

      /** true for a "роль организация" phrase that proposes a holder. */
      public boolean isRole() {
         return roleKey != null;
      }
   }

   private final List<Entry> entries = new ArrayList<>();
   private final Map<UUID, String> namesById = new LinkedHashMap<>();

   private MeetingObjectDictionary() {
      // built via build()
   }

   /**
    * Gathers the dictionary as of the given moment. Merged objects and erased
    * persons stay out, aliases only count for objects that made it in, and role
    * phrases only come from relations valid at that moment.
    */
   public static MeetingObjectDictionary build(List<MeetingPerson> persons, List<MeetingOrganization> organizations,
         List<MeetingObjectAlias> aliases, List<MeetingObjectRelation> relations, Date when) {
      var d = new MeetingObjectDictionary();
      var orgNames = new LinkedHashMap<UUID, String>();

      for (var person : persons) {
         if (person == null || person.getMergedIntoPersonId() != null || "ERASED".equals(person.getStatus())) {
            continue;
         }
         // Persons and organisations have to be registered here before the alias loop, because an
         // alias only gets in when its object id is already a key of this map.
         d.namesById.put(person.getId(), person.getDisplayName());
         d.add("PERSON", person.getId(), person.getDisplayName(), null, null, null);
      }

      for (var organization : organizations) {
         if (organization == null || organization.getMergedIntoOrganizationId() != null) {
            continue;
         }
         d.namesById.put(organization.getId(), organization.getDisplayName());
         orgNames.put(organization.getId(), organization.getDisplayName());
         d.add("ORGANIZATION", organization.getId(), organization.getDisplayName(), null, null, null);
      }

      for (var alias : aliases) {
         // Aliases of merged or erased objects drop out here, since those ids were never put into
         // the map.
         if (alias == null || !d.namesById.containsKey(alias.getObjectId())) {
            continue;
         }
         d.add(alias.getObjectType(), alias.getObjectId(), alias.getAlias(), null, null, null);
      }

      for (var relation : relations) {
         if (relation == null || relation.getRoleKey() == null
               || !"ORGANIZATION".equals(relation.getObjectType()) || !relation.validAt(when)) {
            continue;
         }
         var organizationName = orgNames.get(relation.getObjectId());
         if (organizationName == null) {
            continue; // the organisation is not in the dictionary
         }
         d.addRolePhrase(relation, organizationName);
      }
      return d;
   }

   public List<Entry> entries() {
      // A copy, so callers cannot add to or reorder the dictionary.
      return List.copyOf(entries);
   }

   /** The remembered name for an object, or null when the id is not in the dictionary. */
   public String nameOf(UUID objectId) {
      return namesById.get(objectId);
   }

   /**
    * The longest dictionary entries that match the words starting at {@code from}
    * — the stitching move: one spoken name, several words, one object.
    */
   public List<Entry> matchAt(List<String> words, int from) {
      // Tries the longest length first and stops at the first length with any hit, so a shorter
      // match is hidden whenever a longer one fits. With 5 words and from = 3, n starts at 2. When
      // from is at or past the end, n starts at 0 or less and the result is empty.
      for (int n = Math.min(MAX_PHRASE_WORDS, words.size() - from); n >= 1; n--) {
         var matched = new ArrayList<Entry>();
         for (var entry : entries) {
            if (entry.wordCount() != n) {
               continue;
            }
            boolean fits = true;
            for (int i = 0; i < n; i++) {
               if (!entry.forms().get(i).contains(words.get(from + i))) {
                  fits = false;
                  break;
               }
            }
            if (fits) {
               matched.add(entry);
            }
         }
         // Every entry of this length that fits is returned, so several objects sharing a name all
         // come back and the caller has to choose.
         if (!matched.isEmpty()) {
            return matched;
         }
      }
      return List.of();
   }

   private void add(String objectType, UUID objectId, String label, MeetingObjectRelation relation,
         UUID organizationId, String roleKey) {
      var forms = NameForms.formsOfName(label);
      // A label that yields no forms or more than three words is left out. The object keeps its
      // place in namesById, so nameOf still answers even though no phrase matches it.
      if (forms.isEmpty() || forms.size() > MAX_PHRASE_WORDS) {
         return;
      }
      entries.add(new Entry(objectType, objectId, label, forms, relation, organizationId, roleKey));
   }

   private void addRolePhrase(MeetingObjectRelation relation, String organizationName) {
      var roleForms = NameForms.formsOfName(relation.getRoleTitle());
      var organizationForms = NameForms.formsOfName(organizationName);
      if (roleForms.isEmpty() || organizationForms.isEmpty()) {
         return;
      }
      // Role words come first and organisation words after. A one-word role with a two-word
      // organisation fits in three words; two plus two is dropped.
      var phrase = new ArrayList<Set<String>>(roleForms);
      phrase.addAll(organizationForms);
      if (phrase.size() > MAX_PHRASE_WORDS) {
         return;
      }
      // The holder is not known here, so objectId stays null; the organisation is carried as the
      // relation's object id.
      entries.add(new Entry("PERSON", null, relation.getRoleTitle() + " " + organizationName, phrase, relation,
            relation.getObjectId(), relation.getRoleKey()));
   }
}
