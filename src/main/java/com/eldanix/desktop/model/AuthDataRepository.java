package com.eldanix.desktop.model;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByServerUrl returns at most one row because server_url is unique; findByUserId returns a
 * list because userId has no uniqueness rule.
 */
@Repository
public interface AuthDataRepository extends JpaRepository<AuthData, Long> {
    
    /**
     * Найти данные аутентификации для конкретного сервера
     * @param serverUrl URL сервера
     * @return Optional с найденной записью или пустой
     */
    Optional<AuthData> findByServerUrl(String serverUrl);

    /**
     * Найти записи для конкретного userId (серверного идентификатора пользователя)
     */
    java.util.List<AuthData> findByUserId(String userId);
}
