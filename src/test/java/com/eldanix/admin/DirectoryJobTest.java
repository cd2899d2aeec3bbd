/*
 * Starts an in-memory LDAP server once per JVM in a static block, filled with a base entry, three
 * organisational units, a service entry, four people and two groups. Each test switches the
 * application's directory settings bean on around itself. The tests sign people in through
 * /v1/login and the console login, and run the operator's sync twice around deleting a person.
 * They also check refusals for wrong passwords, a disabled account and people outside
 * layers-admins. The listening port is read from AdminStubs.P, so loading this class also starts
 * the AdminStubs processes.
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import com.eldanix.directory.DirectoryProperties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Directory (LDAP) sign-in and sync against a real directory: an in-memory UnboundID server on the port
 * of jobs/admin.properties, with the people and groups below. The directory is switched on only while
 * each test runs, so the other parts' local sign-ins never meet it.
 */
class DirectoryJobTest extends AdminJobs {

    /**
     * Root of the tree; every DN below is built by appending it.
     */
    private static final String BASE = "dc=corp,dc=test";
    /**
     * A whole LDIF attribute line, passed to person() to mark membership of the staff group.
     */
    private static final String STAFF = "memberOf: cn=staff,ou=groups," + BASE;
    private static final InMemoryDirectoryServer LDAP;

    static {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
            // Plain LDAP on the loopback address only; the null socket factory selects the
            // default.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                    Integer.parseInt(AdminStubs.P.getProperty("layers.test.admin.directory-port")), null));
            // memberOf and userAccountControl are kept on the entries as the directory servers the code reads give them
            config.setSchema(null);
            LDAP = new InMemoryDirectoryServer(config);
            // Entries must be added parent first, so the base comes before the units and the units
            // before people and groups.
            LDAP.add("dn: " + BASE, "objectClass: domain", "dc: corp");
            for (String ou : new String[] {"people", "groups", "services"}) {
                LDAP.add("dn: ou=" + ou + "," + BASE, "objectClass: organizationalUnit", "ou: " + ou);
            }
            // A service entry outside ou=people with its own password; it carries no mail or
            // userAccountControl.
            LDAP.add("dn: cn=layers-sync,ou=services," + BASE, "objectClass: person", "cn: layers-sync", "sn: sync",
                    "userPassword: Sync#Pass1");
            person("ivan", "Ivan Petrov", "512", STAFF);
            // Olga is the only person who is also in layers-admins.
            person("olga", "Olga Smirnova", "512", STAFF, "memberOf: cn=layers-admins,ou=groups," + BASE);
            // 514 marks Boris as disabled; the sign-in test expects 403 for him.
            person("boris", "Boris Orlov", "514", STAFF);
            person("gleb", "Gleb Sokolov", "512", STAFF);
            // Membership is written on both sides (member lines here, memberOf on each person), so
            // a change to who belongs must edit both.
            LDAP.add("dn: cn=staff,ou=groups," + BASE, "objectClass: groupOfNames", "cn: staff",
                    "member: uid=ivan,ou=people," + BASE, "member: uid=olga,ou=people," + BASE,
                    "member: uid=boris,ou=people," + BASE, "member: uid=gleb,ou=people," + BASE);
            LDAP.add("dn: cn=layers-admins,ou=groups," + BASE, "objectClass: groupOfNames", "cn: layers-admins",
                    "member: uid=olga,ou=people," + BASE);
            // Entries are loaded before listening starts, so no client sees a partial tree.
            LDAP.startListening();
            // Stops the server when the JVM exits; true also closes open connections.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> LDAP.shutDown(true)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A person whose password is the capitalised uid plus "#Pass1"; userAccountControl 514 is a disabled account. */
    private static void person(String uid, String name, String control, String... groups) throws Exception {
        // sn takes the second word of the name, so every name passed in needs a space; mail is the
        // uid at corp.test.
        String[] entry = {"dn: uid=" + uid + ",ou=people," + BASE, "objectClass: person", "objectClass: inetOrgPerson",
                "uid: " + uid, "cn: " + name, "sn: " + name.split(" ")[1], "displayName: " + name,
                "mail: " + uid + "@corp.test", "userPassword: " + password(uid), "userAccountControl: " + control};
        // Copies the base attributes into a longer array and appends the group lines after them.
        String[] all = java.util.Arrays.copyOf(entry, entry.length + groups.length);
        System.arraycopy(groups, 0, all, entry.length, groups.length);
        LDAP.add(all);
    }

    private static String password(String uid) {
        // For example, ivan becomes Ivan#Pass1.
        return Character.toUpperCase(uid.charAt(0)) + uid.substring(1) + "#Pass1";
    }

    /**
     * The live settings bean: setEnabled changes it for the running application, and each test
     * switches it back in finally.
     */
    @Autowired
    private DirectoryProperties directory;

    /**
     * The field is named email, but the tests also pass a bare uid such as ivan.
     */
    private HttpResponse<String> login(String login, String password) throws Exception {
        return call("POST", "/v1/login", null, Map.of("email", login, "password", password));
    }

    private HttpResponse<String> consoleLogin(String login, String password) throws Exception {
        return call("POST", "/data/auth/admin/login?username=" + login + "&password="
                + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&bearer=true", null, null);
    }

    @Test
    void directoryPersonSignsInWithTheDirectoryPasswordWhileLocalAccountsKeepTheirs() throws Exception {
        // Created before the directory is switched on, so this is an ordinary local account.
        String local = signUp("Local");
        String localEmail = json(call("GET", "/v1/me", local, null)).path("email").asText();
        directory.setEnabled(true);
        try {
            // Signing in with the uid alone succeeds, and the returned accessToken opens the
            // directory person's profile.
            HttpResponse<String> ivan = login("ivan", password("ivan"));
            assertEquals(200, ivan.statusCode(), ivan.body());
            JsonNode me = json(call("GET", "/v1/me", json(ivan).path("accessToken").asText(), null));
            // Email and name come from the directory entry, not from anything typed at sign-in.
            assertEquals("ivan@corp.test", me.path("email").asText(), me.toString());
            assertEquals("Ivan Petrov", me.path("name").asText(), me.toString());

            // The same person addressed by mail instead of uid; a wrong password gives a plain 401
            // with ERR04.
            HttpResponse<String> wrong = login("ivan@corp.test", "Wrong#Pass1");
            assertEquals(401, wrong.statusCode(), wrong.body());
            assertEquals("ERR04", json(wrong).path("code").asText());
            // The password is right, but userAccountControl 514 gets a 403 refusal.
            HttpResponse<String> locked = login("boris", password("boris"));
            assertEquals(403, locked.statusCode(), locked.body());
            assertEquals("ERR_ACCESS_DISABLED", json(locked).path("code").asText());

            // With the directory on, the local account still signs in with its own password.
            HttpResponse<String> own = login(localEmail, "Secret#Pass123");
            assertEquals(200, own.statusCode(), own.body());
        } finally {
            directory.setEnabled(false);
        }
    }

    @Test
    void operatorSyncCreatesPeopleMapsTheStaffGroupAndClosesWhoLeft() throws Exception {
        String op = operator();
        directory.setEnabled(true);
        try {
            // The first sync reads all four people, Boris included, although his account is
            // disabled.
            HttpResponse<String> first = call("POST", "/api/admin/directory/sync", op, null);
            assertEquals(200, first.statusCode(), first.body());
            JsonNode result = json(first).path("result");
            assertEquals(4, result.path("seen").asInt(), result.toString());
            // Created and updated are summed because an earlier test in the same JVM may already
            // have made some of these accounts by signing them in.
            assertEquals(4, result.path("created").asInt() + result.path("updated").asInt(), result.toString());
            // Both groups, staff and layers-admins, are counted.
            assertEquals(2, result.path("groups").asInt(), result.toString());

            String gleb = json(login("gleb", password("gleb"))).path("accessToken").asText();
            JsonNode spaces = json(call("GET", "/v1/workspaces", gleb, null));
            // For Gleb, the staff group shows up as a workspace named Directory Staff.
            assertTrue(spaces.toString().contains("\"workspaceName\":\"Directory Staff\""), spaces.toString());

            // Only his person entry goes; the staff group's member line for him stays.
            LDAP.delete("uid=gleb,ou=people," + BASE);
            JsonNode after = json(call("POST", "/api/admin/directory/sync", op, null)).path("result");
            assertEquals(3, after.path("seen").asInt(), after.toString());
            // The second sync sees three people and closes the one account that left.
            assertEquals(1, after.path("disabled").asInt(), after.toString());
            // His token from before the sync is now refused.
            assertEquals(401, call("GET", "/v1/workspaces", gleb, null).statusCode());
            // A fresh sign-in for the closed account is refused with 403, not 401.
            HttpResponse<String> closed = login("gleb@corp.test", password("gleb"));
            assertEquals(403, closed.statusCode(), closed.body());
        } finally {
            directory.setEnabled(false);
        }
    }

    @Test
    void onlyTheDirectoryAdminGroupSignsInToTheConsole() throws Exception {
        directory.setEnabled(true);
        try {
            // Olga is in layers-admins and gets a console session, and the console reports her
            // mail as the username.
            HttpResponse<String> olga = consoleLogin("olga", password("olga"));
            assertEquals(200, olga.statusCode(), olga.body());
            assertEquals("olga@corp.test", json(olga).path("username").asText());
            HttpResponse<String> session = call("GET", "/data/auth/admin/me", json(olga).path("token").asText(), null);
            assertEquals(200, session.statusCode(), session.body());

            // A wrong password fails, and so does Ivan, whose password is right but who is not in
            // layers-admins.
            assertEquals(401, consoleLogin("olga", "Wrong#Pass1").statusCode());
            assertEquals(401, consoleLogin("ivan", password("ivan")).statusCode());
        } finally {
            directory.setEnabled(false);
        }
    }
}
