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

// 项目价值影响：工作相对期望成果 / 基线造成了什么变化。
@Getter
@Setter
@Entity
@Table(name = "project_value_impact")
public class ProjectValueImpact {

    // 主键 ID（值影响记录唯一标识）
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    // 项目 ID
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    // 项目网络 ID
    @Column(name = "project_network_id", length = 255)
    private String projectNetworkId;

    // 变更 Delta ID
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "delta_id", columnDefinition = "CHAR(36)")
    private UUID deltaId;

    // 事实项 ID（关联的事实项）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "state_item_id", columnDefinition = "CHAR(36)")
    private UUID stateItemId;

    // 成功标准 ID
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "success_criterion_id", columnDefinition = "CHAR(36)")
    private UUID successCriterionId;

    // 价值维度
    @Column(name = "dimension", length = 32, nullable = false)
    private String dimension;

    // 影响方向
    @Column(name = "direction", length = 16, nullable = false)
    private String direction;

    // 影响阶段
    @Column(name = "impact_stage", length = 32, nullable = false)
    private String impactStage;

    // 影响描述
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "statement", columnDefinition = "TEXT", nullable = false)
    private String statement;

    // 测量值（可量化的影响值）
    @Column(name = "measured_value")
    private Double measuredValue;

    // 单位（影响值的单位）
    @Column(name = "unit", length = 128)
    private String unit;

    // 来源标签
    @Column(name = "source_label", length = 32, nullable = false)
    private String sourceLabel;

    // 支持发现 ID 列表（JSON 格式）
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "support_finding_ids_json", columnDefinition = "TEXT")
    private String supportFindingIdsJson;

    // 来源事件 ID
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "source_event_id", columnDefinition = "CHAR(36)")
    private UUID sourceEventId;

    // 审核状态
    @Column(name = "review_status", length = 32, nullable = false)
    private String reviewStatus;

    // 创建人（记录创建者 ID）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    // 创建时间（记录创建时间）
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    // 更新时间（记录最后更新时间）
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    // 活动流 ID（来源活动流线程）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "activity_thread_id", columnDefinition = "CHAR(36)")
    private UUID activityThreadId;

    // 视频 ID（来源视频）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    // 分析运行 ID（来源分析运行）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "analysis_run_id", columnDefinition = "CHAR(36)")
    private UUID analysisRunId;

    // 项目连续性运行 ID（来源连续性运行）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "continuity_run_id", columnDefinition = "CHAR(36)")
    private UUID continuityRunId;

    // 会议-项目的链路 ID（来源会议-项目连接）
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "meeting_project_link_id", columnDefinition = "CHAR(36)")
    private UUID meetingProjectLinkId;

    // 观测基础（影响观测的依据说明）
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "observation_basis", columnDefinition = "TEXT")
    private String observationBasis;

    // 基线值（影响前的基线数值）
    @Column(name = "baseline_value")
    private Double baselineValue;

    // 基线文本（影响前的基线文字描述）
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "baseline_text", columnDefinition = "TEXT")
    private String baselineText;

    // 置信度
    @Column(name = "confidence")
    private Double confidence;

    // 人类确认状态
    @Column(name = "human_confirmation_status", length = 32)
    private String humanConfirmationStatus;

    // 提示词版本（生成本记录时使用的提示词版本）
    @Column(name = "prompt_version", length = 64)
    private String promptVersion;
}
