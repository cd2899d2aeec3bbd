package com.eldanix.model.projectcontinuity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

// 项目价值画像：项目的"想要的结果"。
@Getter
@Setter
@Entity
@Table(name = "project_value_profile")
public class ProjectValueProfile {

    // 主键 ID（值画像唯一标识）
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    // 项目 ID（隶属于哪个项目）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    // 项目网络 ID
    @Column(name = "project_network_id", length = 255)
    private String projectNetworkId;

    // 工作区 ID（隶属于哪个工作区）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    // 版本号
    @Column(name = "version_no", nullable = false)
    private Long versionNo;

    // 期望结果（描述项目想要的效果）
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "desired_outcome", columnDefinition = "TEXT")
    private String desiredOutcome;

    // 价值维度（JSON 格式存储）
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "value_dimensions_json", columnDefinition = "TEXT")
    private String valueDimensionsJson;

    // 约束条件（JSON 格式存储）
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "constraints_json", columnDefinition = "TEXT")
    private String constraintsJson;

    // 来源标签
    @Column(name = "source_label", length = 32, nullable = false)
    private String sourceLabel;

    // 确认状态
    @Column(name = "confirmation_status", length = 32, nullable = false)
    private String confirmationStatus;

    // 状态
    @Column(name = "status", length = 32, nullable = false)
    private String status;

    // 创建人（记录创建者 ID）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    // 替代版本 ID（被哪个新画像替代）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "superseded_by", columnDefinition = "CHAR(36)")
    private UUID supersededBy;

    // 被替代时间（记录被替代的时间）
    @Column(name = "superseded_at")
    private Date supersededAt;

    // 创建时间（记录创建时间）
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    // 更新时间（记录最后更新时间）
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
