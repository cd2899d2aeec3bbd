/*
 * Directory access: list every user, look one up by login, and check a password by bind.
 */
package com.eldanix.directory;

import java.util.List;
import java.util.Optional;

public interface DirectoryClient {
    List<DirectoryUser> users();

    Optional<DirectoryUser> find(String login);

    boolean bind(DirectoryUser user, String password);
}
