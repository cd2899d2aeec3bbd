/*
 * Builds address suggestions for a user from two sources: members of a workspace the user may
 * VIEW, then correspondents parsed from the user's stored messages. The user's own addresses are
 * left out. Entries are keyed by trimmed lowercase email in an insertion-ordered map, so a member
 * entry wins over a correspondent with the same address and members come first. An optional query
 * filters by case-insensitive prefix of email or name, and the result is cut to a limit.
 */
package com.eldanix.mailbox.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.model.AccessRight;
import com.eldanix.model.Role;
import com.eldanix.model.User;
import com.eldanix.repository.RoleRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AccessManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@Profile("server")
public class MailboxAddressSuggestionService {
  /**
   * Page size for the message query; no more than this many rows are read when collecting
   * correspondents.
   */
  private static final int RECENT_MESSAGES_SCANNED = 3_000;
  private static final int DEFAULT_LIMIT = 20;

  private final RoleRepository roles;
  private final UserRepository users;
  private final MailboxMessageRepository messages;
  private final MailboxAccountRepository accounts;
  private final AccessManager accessManager;
  private final ObjectMapper mapper;

  public MailboxAddressSuggestionService(RoleRepository roles, UserRepository users,
      MailboxMessageRepository messages, MailboxAccountRepository accounts,
      AccessManager accessManager, ObjectMapper mapper) {
    this.roles = roles; this.users = users; this.messages = messages;
    this.accounts = accounts; this.accessManager = accessManager; this.mapper = mapper;
  }

  public List<MailboxResponses.AddressSuggestion> suggest(UUID userId, UUID workspaceId,
      String query, Integer limit) {
    var own = ownAddresses(userId);
    var byEmail = new LinkedHashMap<String, MailboxResponses.AddressSuggestion>();
    // Without a workspace id or VIEW permission, member suggestions are skipped rather than
    // raising an error.
    boolean canSeeWorkspace = workspaceId != null && accessManager.hasPermission(
        userId.toString(), workspaceId, AccessRight.VIEW);
    for (Role role : canSeeWorkspace ? roles.findByWorkspaceItemId(workspaceId) : List.<Role>of()) {
      // Skips deleted roles, roles with no user, and the caller's own role.
      if (role == null || role.isDeleted() || role.getUserId() == null
          || role.getUserId().equals(userId)) continue;
      User member = users.findById(role.getUserId()).orElse(null);
      if (member == null || member.getEmail() == null || member.getEmail().isBlank()) continue;
      String key = member.getEmail().trim().toLowerCase(Locale.ROOT);
      if (own.contains(key)) continue;
      // Marked true as a workspace member; a later role with the same email replaces the value but
      // keeps its original position.
      byEmail.put(key, new MailboxResponses.AddressSuggestion(
          member.getEmail(), member.getName(), true));
    }

    for (var address : correspondents(userId)) {
      String key = address.email().trim().toLowerCase(Locale.ROOT);
      if (own.contains(key)) continue;
      // putIfAbsent keeps an existing member entry, so a correspondent never overwrites it.
      byEmail.putIfAbsent(key, new MailboxResponses.AddressSuggestion(
          address.email(), address.name(), false));
    }

    String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    // A null, zero or negative limit falls back to 20.
    int cap = limit == null || limit <= 0 ? DEFAULT_LIMIT : limit;
    var result = new ArrayList<MailboxResponses.AddressSuggestion>();
    for (var suggestion : byEmail.values()) {
      if (!needle.isEmpty() && !matches(suggestion, needle)) continue;
      result.add(suggestion);
      if (result.size() >= cap) break;
    }
    return result;
  }

  private boolean matches(MailboxResponses.AddressSuggestion suggestion, String needle) {
    if (suggestion.email().toLowerCase(Locale.ROOT).startsWith(needle)) return true;
    String name = suggestion.name();
    return name != null && name.trim().toLowerCase(Locale.ROOT).startsWith(needle);
  }

  /**
   * Collects the profile email and the email of each linked mailbox account, normalised the same
   * way as the map keys.
   */
  private Set<String> ownAddresses(UUID userId) {
    var own = new HashSet<String>();
    User self = users.findById(userId).orElse(null);
    if (self != null && self.getEmail() != null) {
      own.add(self.getEmail().trim().toLowerCase(Locale.ROOT));
    }
    for (MailboxAccount account : accounts.findByUserIdOrderByCreatedAtAsc(userId)) {
      if (account != null && account.getEmail() != null) {
        own.add(account.getEmail().trim().toLowerCase(Locale.ROOT));
      }
    }
    return own;
  }

  /**
   * Columns 0 and 1 of each row hold JSON address arrays; the first occurrence of each email wins,
   * in the order the query returns the rows.
   */
  private List<MailboxResponses.Address> correspondents(UUID userId) {
    Pageable recent = PageRequest.of(0, RECENT_MESSAGES_SCANNED);
    var rows = messages.findAddressJsonForUser(userId, recent);
    var unique = new LinkedHashMap<String, MailboxResponses.Address>();
    for (Object[] row : rows) {
      addAll(unique, readAddresses((String) row[0]));
      addAll(unique, readAddresses((String) row[1]));
    }
    return new ArrayList<>(unique.values());
  }

  private void addAll(Map<String, MailboxResponses.Address> unique,
      List<MailboxResponses.Address> addresses) {
    for (var address : addresses) {
      if (address == null || address.email() == null || address.email().isBlank()) continue;
      unique.putIfAbsent(address.email().trim().toLowerCase(Locale.ROOT), address);
    }
  }

  /**
   * Blank or unparseable JSON yields an empty list, so one bad row does not fail the whole
   * suggestion call.
   */
  private List<MailboxResponses.Address> readAddresses(String value) {
    if (value == null || value.isBlank()) return List.of();
    try {
      return mapper.readValue(value,
          new TypeReference<List<MailboxResponses.Address>>() {});
    } catch (Exception malformed) {
      return List.of();
    }
  }
}
