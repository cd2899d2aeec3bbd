package com.eldanix.directory;

import com.eldanix.model.RoleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Сопоставление групп каталога пространствам и ролям Layers.
 *
 * <p>Правило {@code группа=>пространство:роль} означает: учётка из группы
 * участвует в пространстве с указанной ролью. Роль — одна из owner, admin,
 * member (participant), guest, их русские названия или коды {@code mO},
 * {@code mA}, {@code mP}, {@code mG}.
 *
 * <p>Ключ группы сравнивается как полный distinguished name без учёта пробелов
 * и регистра; имя без {@code "="} принимается, только если оно совпадает со
 * значением {@code CN} записи группы целиком.
 *
 * <p>Синтаксис задаётся в {@code directory.ldap.group-mapping}, правила разделяются
 * точкой с запятой или переводом строки, строки с {@code #} пропускаются:
 * <pre>
 * CN=devs,DC=example,DC=lan=>dev:mP;ops=>ops:mA
 * </pre>
 * Ошибочное правило даёт {@link IllegalStateException}.
 */
public record DirectoryGroupMapping(List<DirectoryGroupMapping.Rule> rules) {

    /** Одно правило: учётка состоит в {@code group}, значит участник {@code space} ролью {@code role}. */
    public record Rule(String group, String space, RoleType role) {

        /**
         * A null DN never matches.
         */
        boolean matches(String groupDn) {
            if (groupDn == null) {
                return false;
            }
            // Spaces are dropped on both sides and case is ignored, so "CN=devs, DC=lan" matches
            // "cn=devs,dc=lan".
            String wanted = group.replace(" ", "");
            String dn = groupDn.replace(" ", "");
            if (dn.equalsIgnoreCase(wanted)) {
                return true;
            }
            // Голое имя сравнивается с CN записи, а не с хвостом строкой:
            // "users" не должно зацепить "OU=users,...".
            return wanted.indexOf('=') < 0 && cn(groupDn).equalsIgnoreCase(group);
        }
    }

    /** Разбор строки настройки; пустая строка даёт пустой набор. */
    public static DirectoryGroupMapping parse(String raw) {
        List<Rule> rules = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return new DirectoryGroupMapping(rules);
        }
        // The text is split on ';' and on newlines. trim() removes the '\r' left over from CRLF
        // line endings.
        for (String line : raw.split("[;\\n]")) {
            String entry = line.trim();
            if (entry.isEmpty() || entry.startsWith("#")) {
                continue;
            }
            // The first "=>" ends the group, since DNs contain '=' but not "=>". Index 0 means an
            // empty group and is rejected here.
            int arrow = entry.indexOf("=>");
            if (arrow <= 0) {
                throw bad(entry, "нет «=>»");
            }
            String group = entry.substring(0, arrow).trim();
            String target = entry.substring(arrow + 2).trim();
            // The last ':' is used, so a space name may itself contain ':'. For example,
            // "g=>a:b:mP" gives space "a:b" and role mP.
            int colon = target.lastIndexOf(':');
            if (colon <= 0) {
                throw bad(entry, "после «=>» ожидается «пространство:роль»");
            }
            String space = target.substring(0, colon).trim();
            // The role is parsed before the empty check, so a bad role is reported even when the
            // space is empty.
            RoleType role = role(target.substring(colon + 1).trim(), entry);
            if (group.isEmpty() || space.isEmpty()) {
                throw bad(entry, "пустая группа или пространство");
            }
            rules.add(new Rule(group, space, role));
        }
        // Parsed rules are returned as an unmodifiable copy.
        return new DirectoryGroupMapping(List.copyOf(rules));
    }

    /** @return значение первого RDN, если строка начинается с {@code CN=}, иначе саму строку. */
    static String cn(String dn) {
        // The prefix is matched ignoring case. "cn=devs,DC=lan" gives "devs", "CN=devs" gives
        // "devs", and "OU=devs,..." comes back unchanged.
        if (dn.regionMatches(true, 0, "CN=", 0, 3)) {
            int comma = dn.indexOf(',');
            return comma > 3 ? dn.substring(3, comma) : dn.substring(3);
        }
        return dn;
    }

    private static RoleType role(String raw, String entry) {
        // Locale.ROOT keeps lowercasing independent of the server locale. Russian names and codes
        // like "mP" then match in any case.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "owner", "владелец", "mo" -> RoleType.mO;
            case "admin", "администратор", "админ", "ma" -> RoleType.mA;
            case "member", "participant", "участник", "mp" -> RoleType.mP;
            case "guest", "гость", "mg" -> RoleType.mG;
            default -> throw bad(entry, "роль «" + raw + "» не из owner/admin/member/guest");
        };
    }

    /**
     * This returns the exception rather than throwing it, so callers write "throw bad(...)" and
     * the switch default can throw it.
     */
    private static IllegalStateException bad(String entry, String why) {
        return new IllegalStateException(
                "directory.ldap.group-mapping: «" + entry + "» — " + why);
    }
}
