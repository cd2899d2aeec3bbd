/*
 * JPA entity holding one set of login credentials and issued tokens per server URL, plus the
 * server-side user id and a flag saying whether that session is currently authenticated.
 */
package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "auth_data")
@Getter
@Setter
public class AuthData {
    
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    
    /**
     * Unique, so a server has at most one row and a lookup by URL returns at most one record;
     * saving a second row for the same URL fails at the database.
     */
    @Column(name = "server_url", nullable = false, unique = true)
    private String serverUrl;
    
    @Column(name = "login", nullable = false)
    private String login;
    
    @Column(name = "password", nullable = false)
    private String password;
    
    /**
     * TEXT and nullable, so a row can exist before any token is issued.
     */
    @Column(name = "token", columnDefinition = "TEXT")
    private String token;

    @Column(name = "refresh_token", columnDefinition = "TEXT")
    private String refreshToken;

    // Идентификатор текущего пользователя сервера
    private String userId;
    
    /**
     * Defaults to false both in Java and in the column DDL.
     */
    @Column(name = "authenticated", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean authenticated = false;
    
    public AuthData() {
        // Конструктор по умолчанию для JPA
    }
    
    /**
     * Leaves refreshToken and userId null and authenticated false.
     */
    public AuthData(String serverUrl, String login, String password, String token) {
        this.serverUrl = serverUrl;
        this.login = login;
        this.password = password;
        this.token = token;
    }
}
