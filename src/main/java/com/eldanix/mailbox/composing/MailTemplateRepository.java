/*
 * Spring Data repository for templates with queries derived from the method names.
 * deleteByAccountId joins the caller's transaction or starts one.
 */
package com.eldanix.mailbox.composing;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface MailTemplateRepository extends JpaRepository<MailTemplate, UUID> {

    /** 使用次数降序，再按创建时间升序。*/
    List<MailTemplate> findByAccountIdOrderByUsedCountDescCreatedAtAsc(UUID accountId);

    /** 删除该账号全部模版。*/
    @Transactional
    void deleteByAccountId(UUID accountId);
}
