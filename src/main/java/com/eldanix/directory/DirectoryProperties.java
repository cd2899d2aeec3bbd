package com.eldanix.directory;

import com.eldanix.model.RoleType;

import java.util.Locale;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Конфигурация интеграции с каталогом пользователей ({@code directory.ldap.*}).
 *
 * <p>Атрибуты, фильтры и корни поиска по умолчанию берутся из профиля
 * ({@code directory.ldap.profile}); явно заданное свойство всегда приоритетнее.
 */
@Component
@ConfigurationProperties(prefix = "directory.ldap")
public class DirectoryProperties {

    /**
     * Профиль каталога: значения по умолчанию для корней поиска, фильтров и атрибутов.
     *
     * <ul>
     *   <li>{@link #GENERIC} — OpenLDAP и совместимые серверы.</li>
     *   <li>{@link #AD} — Active Directory / Samba AD: поиск по sAMAccountName/userPrincipalName,
     *       идентификатор objectGUID, флаг активности в userAccountControl.</li>
     *   <li>{@link #ALDPRO} — ALD Pro / FreeIPA: корни под {@code cn=users,cn=accounts} и
     *       {@code cn=groups,cn=accounts}, поиск по uid/krbPrincipalName, идентификатор
     *       ipaUniqueID, флаг блокировки nsAccountLock.</li>
     * </ul>
     */
    public enum Profile {

        /**
         * The {n} markers in these filters are filled in by the directory client when it searches.
         * The empty bases and empty nested group filter are what blank configuration falls back
         * to.
         */
        GENERIC("", "",
                "(&(objectClass=person)(|(mail={1})(userPrincipalName={1})(uid={1})))",
                "(&(objectClass=person)(mail=*))",
                "entryUUID", "",
                "displayName", "userAccountControl", false,
                "(objectClass=groupOfNames)", "", false),
        /**
         * The nested group filter uses the matching rule in chain (1.2.840.113556.1.4.1941), so
         * membership through nested groups also counts.
         */
        AD("", "",
                "(&(objectCategory=person)(objectClass=user)"
                        + "(|(sAMAccountName={1})(userPrincipalName={1})(mail={1})))",
                "(&(objectCategory=person)(objectClass=user))",
                "objectGUID", "userPrincipalName",
                "displayName", "userAccountControl", false,
                "(objectClass=group)",
                "(&(objectClass=group)(member:1.2.840.113556.1.4.1941:={3}))",
                false),
        /**
         * For this profile the enabled attribute is a lock flag: nsAccountLock set means the
         * account is blocked. Groups are searched only under the group base.
         */
        ALDPRO("cn=users,cn=accounts", "cn=groups,cn=accounts",
                "(&(objectClass=posixAccount)(|(uid={1})(krbPrincipalName={2})(mail={1})))",
                "(objectClass=posixAccount)",
                "ipaUniqueID", "krbPrincipalName",
                "displayName", "nsAccountLock", true,
                "(objectClass=groupOfNames)", "", true);

        /** Корень поиска пользователей. */
        final String userBase;
        /** Корень поиска групп. */
        final String groupBase;
        /** Фильтр поиска учётки по логину. */
        final String userFilter;
        /** Фильтр всех учёток для синхронизации. */
        final String allUsersFilter;
        /** Стабильный идентификатор учётки. */
        final String externalIdAttribute;
        /** Запасной атрибут почты. */
        final String emailFallbackAttribute;
        /** Атрибут отображаемого имени. */
        final String nameAttribute;
        /** Атрибут активности учётки. */
        final String enabledAttribute;
        /** true — атрибут активности означает блокировку (nsAccountLock). */
        final boolean lockAttribute;
        /** Фильтр объектов групп. */
        final String groupFilter;
        /** Фильтр групп с вложенным членством; пусто у профилей без него. */
        final String nestedGroupFilter;
        /** true, если группы ищутся только под {@link #groupBase}. */
        final boolean groupsOnlyUnderGroupBase;

        Profile(String userBase, String groupBase,
                String userFilter, String allUsersFilter,
                String externalIdAttribute, String emailFallbackAttribute,
                String nameAttribute, String enabledAttribute, boolean lockAttribute,
                String groupFilter, String nestedGroupFilter, boolean groupsOnlyUnderGroupBase) {
            this.userBase = userBase;
            this.groupBase = groupBase;
            this.userFilter = userFilter;
            this.allUsersFilter = allUsersFilter;
            this.externalIdAttribute = externalIdAttribute;
            this.emailFallbackAttribute = emailFallbackAttribute;
            this.nameAttribute = nameAttribute;
            this.enabledAttribute = enabledAttribute;
            this.lockAttribute = lockAttribute;
            this.groupFilter = groupFilter;
            this.nestedGroupFilter = nestedGroupFilter;
            this.groupsOnlyUnderGroupBase = groupsOnlyUnderGroupBase;
        }

        /**
         * A blank value means GENERIC. Anything unknown fails instead of falling back silently.
         */
        static Profile parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return GENERIC;
            }
            // Case, '-' and '_' are ignored, so "Active_Directory" becomes "activedirectory" (AD)
            // and "Free-IPA" becomes "freeipa" (ALDPRO).
            String key = raw.trim().toLowerCase(Locale.ROOT)
                    .replace("-", "").replace("_", "");
            return switch (key) {
                case "generic", "openldap", "ldap" -> GENERIC;
                case "ad", "activedirectory", "samba", "sambaad" -> AD;
                case "aldpro", "ald", "freeipa", "ipa", "redadm" -> ALDPRO;
                default -> throw new IllegalStateException(
                        "directory.ldap.profile: неизвестный профиль '" + raw
                                + "' (ad | aldpro | generic)");
            };
        }
    }

    /**
     * The integration stays off until enabled is set. Every check here that reads isEnabled() then
     * does nothing.
     */
    private boolean enabled;
    /** Профиль каталога: пусто — GENERIC, иначе ad | aldpro | generic. */
    private String profile = "";
    /** Имя источника учёток каталога; по умолчанию {@code corporate}. */
    private String source = "corporate";

    private String url;
    private String baseDn;
    private String bindDn;
    private String bindPassword;

    private String userBase;
    private String userFilter;
    private String allUsersFilter;
    private String externalIdAttribute;
    private String emailAttribute;
    private String emailFallbackAttribute;
    private String nameAttribute;
    private String enabledAttribute;
    /** Семантика enabled-атрибута как блокировки; null — по профилю. */
    private Boolean enabledAttributeIsLock;
    private String memberOfAttribute;

    private String groupBase;
    private String groupFilter;
    private String groupMemberAttribute;
    private String nestedGroupFilter;
    /** Искать группы только под корнем групп; null — по профилю. */
    private Boolean groupsOnlyUnderGroupBase;

    /** Сопоставление групп с пространствами, см. {@link DirectoryGroupMapping}. */
    private String groupMapping = "";

    /** CA-сертификат серверов каталога (PEM). */
    private String caFile = "";

    /** DN группы, вне которой учётки каталога не учитываются; пусто — без ограничения. */
    private String requiredGroup = "";

    /** Группа администраторов домена; пусто — вход администраторов домена отключён. */
    private String adminGroup = "";

    /** Создавать ли отсутствующие пространства из групп. */
    private boolean createMissingSpaces = true;

    /** Отзывать ли сессии учёток, отключённых в каталоге. */
    private boolean revokeSessionsOnDisable = true;

    /**
     * The defaults are 200 entries per page and a sync delay of 300_000 ms, which is five minutes.
     */
    private int pageSize = 200;
    private long syncDelayMs = 300_000L;

    /** Явное значение (без пробелов по краям) или, если оно не задано, значение по умолчанию. */
    private static String pick(String explicit, String fallback) {
        // Blank counts as unset. "  ou=x  " gives "ou=x", and "  " gives the profile default.
        return explicit != null && !explicit.isBlank() ? explicit.trim() : fallback;
    }

    /** Разобранный профиль; неизвестное значение — ошибка, а не тихий дефолт. */
    public Profile profile() {
        // The profile is parsed on every call, so a bad value is caught by the first getter that
        // needs it, not when the property is set.
        return Profile.parse(profile);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public String getBindDn() {
        return bindDn;
    }

    public void setBindDn(String bindDn) {
        this.bindDn = bindDn;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    public String getUserBase() {
        return pick(userBase, profile().userBase);
    }

    public void setUserBase(String userBase) {
        this.userBase = userBase;
    }

    public String getUserFilter() {
        // The required group narrows both the profile filter and an explicitly configured one.
        return restrict(pick(userFilter, profile().userFilter));
    }

    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    public String getAllUsersFilter() {
        return restrict(pick(allUsersFilter, profile().allUsersFilter));
    }

    /** DN группы, членством в которой сужаются фильтры учёток. Пусто — без ограничения. */
    public String getRequiredGroup() {
        return requiredGroup;
    }

    public void setRequiredGroup(String value) {
        this.requiredGroup = value;
    }

    /** Группа администраторов домена. Пусто — вход администраторов домена отключён. */
    public String getAdminGroup() {
        return adminGroup;
    }

    public void setAdminGroup(String value) {
        // Null is stored as "", so an unset admin group reads as empty rather than null.
        this.adminGroup = value == null ? "" : value;
    }

    /** Совпадает ли группа с группой администраторов домена. */
    public boolean isAdminGroup(String groupDn) {
        // Rule matching is reused, so the admin group is matched either as a full DN (ignoring
        // spaces and case) or as a bare name equal to the CN. The space "-" and the role are not
        // used by matches.
        return adminGroup != null
                && !adminGroup.isBlank()
                && new DirectoryGroupMapping.Rule(adminGroup.trim(), "-", RoleType.mA)
                .matches(groupDn);
    }

    /** Создавать ли пространства из групп, которых ещё нет в Layers. */
    public boolean isCreateMissingSpaces() {
        return createMissingSpaces;
    }

    public void setCreateMissingSpaces(boolean value) {
        this.createMissingSpaces = value;
    }

    /**
     * Сужает фильтр учёток членством в {@code requiredGroup}. Для AD — с учётом вложенных
     * групп (LDAP_MATCHING_RULE_IN_CHAIN), иначе — прямое условие {@code memberOf}.
     */
    private String restrict(String filter) {
        if (requiredGroup == null || requiredGroup.isBlank()) {
            return filter;
        }
        // The group DN goes through escapeFilter before it is placed in the filter.
        String dn = JndiDirectoryClient.escapeFilter(requiredGroup.trim());
        String clause = (profile() == Profile.AD)
                ? ("(memberOf:1.2.840.113556.1.4.1941:=" + dn + ")")
                : ("(memberOf=" + dn + ")");
        // For example, "(objectClass=person)" with group "CN=staff,DC=lan" on a non-AD profile
        // becomes "(&(objectClass=person)(memberOf=CN=staff,DC=lan))".
        return "(&" + filter + clause + ")";
    }

    public void setAllUsersFilter(String allUsersFilter) {
        this.allUsersFilter = allUsersFilter;
    }

    public String getExternalIdAttribute() {
        return pick(externalIdAttribute, profile().externalIdAttribute);
    }

    public void setExternalIdAttribute(String value) {
        this.externalIdAttribute = value;
    }

    public String getEmailAttribute() {
        return pick(emailAttribute, "mail");
    }

    public void setEmailAttribute(String value) {
        this.emailAttribute = value;
    }

    public String getEmailFallbackAttribute() {
        return pick(emailFallbackAttribute, profile().emailFallbackAttribute);
    }

    public void setEmailFallbackAttribute(String value) {
        this.emailFallbackAttribute = value;
    }

    public String getNameAttribute() {
        return pick(nameAttribute, profile().nameAttribute);
    }

    public void setNameAttribute(String value) {
        this.nameAttribute = value;
    }

    public String getEnabledAttribute() {
        return pick(enabledAttribute, profile().enabledAttribute);
    }

    public void setEnabledAttribute(String value) {
        this.enabledAttribute = value;
    }

    /** Является ли enabled-атрибут флагом блокировки: явная настройка, иначе профиль или nsAccountLock. */
    public boolean isEnabledAttributeIsLock() {
        if (enabledAttributeIsLock != null) {
            return enabledAttributeIsLock;
        }
        // An explicit setting wins. Otherwise a profile lock flag applies, and so does an
        // attribute named nsAccountLock under any profile.
        return profile().lockAttribute || "nsAccountLock".equalsIgnoreCase(getEnabledAttribute());
    }

    public void setEnabledAttributeIsLock(Boolean value) {
        this.enabledAttributeIsLock = value;
    }

    public String getMemberOfAttribute() {
        return pick(memberOfAttribute, "memberOf");
    }

    public void setMemberOfAttribute(String value) {
        this.memberOfAttribute = value;
    }

    public String getGroupBase() {
        return pick(groupBase, profile().groupBase);
    }

    public void setGroupBase(String value) {
        this.groupBase = value;
    }

    public String getGroupFilter() {
        return pick(groupFilter, profile().groupFilter);
    }

    public void setGroupFilter(String value) {
        this.groupFilter = value;
    }

    public String getGroupMemberAttribute() {
        return pick(groupMemberAttribute, "member");
    }

    public void setGroupMemberAttribute(String value) {
        this.groupMemberAttribute = value;
    }

    /** Значение «-» отключает фильтр профиля и даёт пустую строку. */
    public String getNestedGroupFilter() {
        String value = pick(nestedGroupFilter, profile().nestedGroupFilter);
        // "-" is needed to turn the filter off, because a blank value falls back to the profile
        // filter instead.
        return "-".equals(value) ? "" : value;
    }

    public void setNestedGroupFilter(String value) {
        this.nestedGroupFilter = value;
    }

    public boolean isGroupsOnlyUnderGroupBase() {
        // Null means not configured, so the profile default is used.
        return groupsOnlyUnderGroupBase != null
                ? groupsOnlyUnderGroupBase
                : profile().groupsOnlyUnderGroupBase;
    }

    public void setGroupsOnlyUnderGroupBase(Boolean value) {
        this.groupsOnlyUnderGroupBase = value;
    }

    public String getGroupMapping() {
        return groupMapping;
    }

    public void setGroupMapping(String value) {
        this.groupMapping = value;
    }

    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(String value) {
        this.caFile = value;
    }

    public boolean isRevokeSessionsOnDisable() {
        return revokeSessionsOnDisable;
    }

    public void setRevokeSessionsOnDisable(boolean value) {
        this.revokeSessionsOnDisable = value;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int value) {
        this.pageSize = value;
    }

    public long getSyncDelayMs() {
        return syncDelayMs;
    }

    public void setSyncDelayMs(long value) {
        this.syncDelayMs = value;
    }
}
