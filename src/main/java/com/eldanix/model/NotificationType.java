/*
 * Maps each notification event key to the ParentType of the entity it concerns, fixed per constant
 * when it is declared. Callers read either that enum through parentType() or its integer code
 * through category(), which delegates to ParentType.getValue(), so a notification's category comes
 * entirely from this table. Keys in one section need not share a parent type: task-list events sit
 * under SPRINT, and meeting and calendar events point at folders or pages. Many keys share one
 * category, so a category number never identifies a single key.
 */
package com.eldanix.model;

/**
 * Event keys for in-app notifications. Each key is tied to the
 * {@link ParentType} of the entity the notification is about.
 */
public enum NotificationType {
	// Invitation lifecycle
	INVITATION_CREATED(ParentType.WORKSPACE),
	INVITATION_SENT(ParentType.WORKSPACE),
	INVITATION_ACCEPTED(ParentType.WORKSPACE),
	INVITATION_ACCEPTED_BY(ParentType.WORKSPACE),
	INVITATION_DECLINED_BY(ParentType.WORKSPACE),
	INVITATION_DELETED(ParentType.WORKSPACE),
	INVITATION_REVOKED(ParentType.WORKSPACE),
	INVITATION_ROLE_CHANGED(ParentType.WORKSPACE),
	INVITATION_ROLE_CHANGED_BY_OWNER(ParentType.WORKSPACE),

	// Workspace lifecycle
	WORKSPACE_CREATED(ParentType.WORKSPACE),
	WORKSPACE_UPDATED(ParentType.WORKSPACE),
	WORKSPACE_DELETED(ParentType.WORKSPACE),

	// Page
	PAGE_CREATED(ParentType.PAGE),
	PAGE_UPDATED(ParentType.PAGE),
	PAGE_DELETED(ParentType.PAGE),
	PAGE_RESTORED(ParentType.PAGE),
	PAGE_COMMENT_ADDED(ParentType.PAGE),

	// Project
	PROJECT_CREATED(ParentType.PROJECT),
	PROJECT_UPDATED(ParentType.PROJECT),
	PROJECT_DELETED(ParentType.PROJECT),
	PROJECT_RESTORED(ParentType.PROJECT),

	// Sprint
	SPRINT_CREATED(ParentType.SPRINT),
	SPRINT_UPDATED(ParentType.SPRINT),
	SPRINT_DELETED(ParentType.SPRINT),
	SPRINT_RESTORED(ParentType.SPRINT),

	// Project task
	TASK_CREATED(ParentType.PROJECTTASK),
	TASK_UPDATED(ParentType.PROJECTTASK),
	TASK_DELETED(ParentType.PROJECTTASK),
	TASK_RESTORED(ParentType.PROJECTTASK),
	TASK_ASSIGNED(ParentType.PROJECTTASK),
	TASK_UNASSIGNED(ParentType.PROJECTTASK),
	TASK_STATUS_CHANGED(ParentType.PROJECTTASK),
	TASK_TYPE_CHANGED(ParentType.PROJECTTASK),
	TASK_PRIORITY_CHANGED(ParentType.PROJECTTASK),
	TASK_START_DATE_ADDED(ParentType.PROJECTTASK),
	TASK_START_DATE_CHANGED(ParentType.PROJECTTASK),
	TASK_START_DATE_REMOVED(ParentType.PROJECTTASK),
	TASK_DUE_DATE_ADDED(ParentType.PROJECTTASK),
	TASK_DUE_DATE_CHANGED(ParentType.PROJECTTASK),
	TASK_DUE_DATE_REMOVED(ParentType.PROJECTTASK),
	TASK_TIME_ESTIMATE_ADDED(ParentType.PROJECTTASK),
	TASK_TIME_ESTIMATE_CHANGED(ParentType.PROJECTTASK),
	TASK_TIME_ESTIMATE_REMOVED(ParentType.PROJECTTASK),
	TASK_PARENT_CHANGED(ParentType.PROJECTTASK),
	TASK_PARENT_REMOVED(ParentType.PROJECTTASK),
	TASK_COMMENT_ADDED(ParentType.PROJECTTASK),
	TASK_COMMENT_UPDATED(ParentType.PROJECTTASK),
	TASK_COMMENT_DELETED(ParentType.PROJECTTASK),
	TASK_ATTACHMENT_ADDED(ParentType.PROJECTTASK),
	TASK_ATTACHMENT_DELETED(ParentType.PROJECTTASK),
	TASK_TITLE_CHANGED(ParentType.PROJECTTASK),
	TASK_DESCRIPTION_CHANGED(ParentType.PROJECTTASK),
	/**
	 * Task-list deletion and restore are filed under SPRINT, not PROJECTTASK, so category() gives
	 * 4 for them while the task keys above give 5.
	 */
	TASK_LIST_DELETED(ParentType.SPRINT),
	TASK_LIST_RESTORED(ParentType.SPRINT),

	// Form / Flow / Folder
	FORM_CREATED(ParentType.FORM),
	FORM_UPDATED(ParentType.FORM),
	FORM_DELETED(ParentType.FORM),
	FORM_RESTORED(ParentType.FORM),
	FLOW_CREATED(ParentType.FLOW),
	FLOW_UPDATED(ParentType.FLOW),
	FLOW_DELETED(ParentType.FLOW),
	FLOW_RESTORED(ParentType.FLOW),
	FOLDER_CREATED(ParentType.FOLDER),
	FOLDER_UPDATED(ParentType.FOLDER),
	FOLDER_DELETED(ParentType.FOLDER),
	FOLDER_RESTORED(ParentType.FOLDER),

	// Access grants
	ACCESS_GRANTED(ParentType.NONE),
	ACCESS_REVOKED(ParentType.NONE),

	// Chat
	GROUP_ADDED(ParentType.CHATMESSAGE),
	MISSED_CALL(ParentType.CHATMESSAGE),

	// Meetings / media
	MEETING_RECORDING_READY(ParentType.FOLDER),
	MEETING_TRANSCRIPT_READY(ParentType.PAGE),
	MEETING_SUMMARY_READY(ParentType.PAGE),
	MEETING_RECORDING_NOT_FILED(ParentType.NONE),
	VIDEO_PROCESSING_READY(ParentType.ATTACHMENT),

	// Calendar
	CALENDAR_EVENT_INVITED(ParentType.FOLDER),
	CALENDAR_EVENT_UPDATED(ParentType.FOLDER),
	CALENDAR_EVENT_CANCELLED(ParentType.FOLDER),
	CALENDAR_EVENT_RESPONSE(ParentType.FOLDER),

	// @-mentions
	MENTION_IN_PAGE(ParentType.PAGE),
	MENTION_IN_TASK(ParentType.PROJECTTASK),
	MENTION_IN_COMMENT(ParentType.COMMENT),
	MENTION_IN_CHAT_CHANNEL(ParentType.CHATMESSAGE),
	MENTION_IN_CHAT_DM(ParentType.CHATMESSAGE),
	COMMENT_RESOLVED(ParentType.COMMENT),
	COMMENT_REACTION_ADDED(ParentType.COMMENT),
	COMMENT_REPLIED(ParentType.COMMENT),

	// AI assistant
	AI_POOL_80(ParentType.WORKSPACE),
	AI_POOL_100(ParentType.WORKSPACE),
	AI_PERSONAL_80(ParentType.WORKSPACE),
	AI_TOPUP_REQUEST(ParentType.WORKSPACE),
	AI_LIMIT_REQUEST(ParentType.WORKSPACE),
	DISK_GUARD_ALERT(ParentType.WORKSPACE),

	// Card notifications
	CARD_MAMA_FIRST_CONTACT(ParentType.USER),
	CARD_MAMA_MISSED(ParentType.USER),
	CARD_DAY_SUMMARY(ParentType.USER),
	CARD_LIDA_DEADLINE(ParentType.USER),

	// Mail
	MAIL_SEND_FAILED(ParentType.USER),

	// Signing
	SIGN_REPLY(ParentType.ATTACHMENT),

	// File request upload
	FILE_REQUEST_UPLOAD(ParentType.FOLDER);


	/**
	 * Set once by the constructor; every declared constant passes a ParentType constant, so it is
	 * never null.
	 */
	private final ParentType parentType;

	NotificationType(final ParentType pc) {
		this.parentType = pc;
	}

	/**
	 * The numeric {@link ParentType} code, used as the notification's category.
	 */
	public int category() {
		// Example: TASK_ASSIGNED holds PROJECTTASK, whose value is 5, so this returns 5;
		// ACCESS_GRANTED returns 0.
		return this.parentType.getValue();
	}

	/**
	 * Same information as category() but as the enum constant, without the conversion to int.
	 */
	public ParentType parentType() {
		return this.parentType;
	}
}
