/*
 * Spring Data repository whose queries are derived from the method names. The service uses the
 * creation-ordered account lookup for listing, picking and clearing defaults.
 */
package com.eldanix.mailbox.composing;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface MailSignatureRepository extends JpaRepository<MailSignature, UUID> {

    List<MailSignature> findByAccountIdOrderByCreatedAtAsc(UUID accountId);

    /** 按账号与发件地址(忽略大小写)查询签名。*/
    List<MailSignature> findByAccountIdAndFromEmailIgnoreCase(UUID accountId, String fromEmail);

    /** 删除该账号全部签名。*/
    @Transactional
    void deleteByAccountId(UUID accountId);
}
