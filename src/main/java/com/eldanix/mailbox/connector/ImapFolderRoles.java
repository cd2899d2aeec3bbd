package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.model.MailboxFolderRole;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Folder roles on IMAP: from the RFC 6154 special-use attributes of LIST when the server sends them,
 * otherwise guessed from the folder's own name.
 */
public final class ImapFolderRoles {

    /** Known names per role, best first; the index is the name's preference. */
    private static final Map<MailboxFolderRole, List<String>> NAMES = Map.of(
            MailboxFolderRole.SENT, List.of("sent", "sent items", "sent mail", "sent messages", "отправленные"),
            MailboxFolderRole.DRAFTS, List.of("drafts", "draft", "черновики"),
            MailboxFolderRole.TRASH, List.of("trash", "deleted items", "deleted messages", "deleted", "bin", "корзина",
                    "удаленные", "удалённые"),
            MailboxFolderRole.JUNK, List.of("junk", "spam", "junk e-mail", "junk email", "bulk mail", "спам"),
            MailboxFolderRole.ARCHIVE, List.of("archive", "archives", "all mail", "архив"));

    private ImapFolderRoles() {
    }

    /** Role from the attributes, else from the name; INBOX by name always. */
    public static MailboxFolderRole roleOf(String name, String[] attributes) {
        if (name != null && name.equalsIgnoreCase("INBOX")) {
            return MailboxFolderRole.INBOX;
        }
        MailboxFolderRole confirmed = confirmedRoleOf(attributes);
        if (confirmed != null) {
            return confirmed;
        }
        String leaf = leaf(name);
        for (Map.Entry<MailboxFolderRole, List<String>> entry : NAMES.entrySet()) {
            if (entry.getValue().contains(leaf)) {
                return entry.getKey();
            }
        }
        return MailboxFolderRole.OTHER;
    }

    /** The role the server states with a special-use attribute, or null when it states none. */
    public static MailboxFolderRole confirmedRoleOf(String[] attributes) {
        if (attributes == null) {
            return null;
        }
        MailboxFolderRole all = null;
        for (String attribute : attributes) {
            switch (attribute == null ? "" : attribute.toLowerCase(Locale.ROOT)) {
                case "\\sent": return MailboxFolderRole.SENT;
                case "\\drafts": return MailboxFolderRole.DRAFTS;
                case "\\trash": return MailboxFolderRole.TRASH;
                case "\\junk": return MailboxFolderRole.JUNK;
                case "\\archive": return MailboxFolderRole.ARCHIVE;
                case "\\all": all = MailboxFolderRole.ARCHIVE; break;
                default: break;
            }
        }
        return all;
    }

    /** Whether the folder is the "all mail" view (\All), where every message already is. */
    public static boolean isAllMail(String[] attributes) {
        return has(attributes, "\\All");
    }

    /** A \Noselect or \NonExistent entry is only a node of the hierarchy and holds no messages. */
    public static boolean isSelectable(String[] attributes) {
        return !has(attributes, "\\Noselect") && !has(attributes, "\\NonExistent");
    }

    /** Lower is better: the rank of the folder's name among the known names of the role. */
    public static int preference(MailboxFolderRole role, String name) {
        List<String> names = NAMES.getOrDefault(role, List.of());
        int index = names.indexOf(leaf(name));
        return index >= 0 ? index : names.size();
    }

    private static boolean has(String[] attributes, String wanted) {
        if (attributes != null) {
            for (String attribute : attributes) {
                if (wanted.equalsIgnoreCase(attribute)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Last level of a hierarchical name ("INBOX.Sent", "[Gmail]/Sent Mail"), lower-cased.
    private static String leaf(String name) {
        if (name == null) {
            return "";
        }
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('.'));
        return name.substring(cut + 1).trim().toLowerCase(Locale.ROOT);
    }
}
