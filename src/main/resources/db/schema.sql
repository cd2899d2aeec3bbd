-- Tables that only plain SQL (JdbcTemplate) uses: no entity maps them and no schema bootstrap
-- creates them. Run at every start on both profiles (spring.sql.init, after Hibernate's DDL).
-- The types are accepted by PostgreSQL and SQLite alike, and ids are text as the code binds them.

-- accountretention/AccountRetentionPurgeAudit.java
CREATE TABLE IF NOT EXISTS account_retention_purge_log (
    id UUID NOT NULL,
    user_id UUID,
    run_id UUID,
    dry_run BOOLEAN,
    status TEXT,
    details TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- affiliate/AffiliateService.java
CREATE TABLE IF NOT EXISTS affiliate_commission (
    id TEXT NOT NULL,
    invoice_id TEXT,
    partner_user_id TEXT,
    referred_user_id TEXT,
    workspace_id TEXT,
    amount_cents BIGINT,
    commission_cents BIGINT,
    currency TEXT,
    created_at TIMESTAMP,
    paid_out_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- affiliate/AffiliateService.java
CREATE TABLE IF NOT EXISTS affiliate_partner (
    user_id TEXT NOT NULL,
    code TEXT,
    clicks INTEGER NOT NULL DEFAULT 0,
    created_at TIMESTAMP,
    template_opens INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (user_id)
);

-- affiliate/AffiliateService.java
CREATE TABLE IF NOT EXISTS affiliate_referral (
    referred_user_id TEXT NOT NULL,
    partner_user_id TEXT,
    created_at TIMESTAMP,
    channel TEXT,
    PRIMARY KEY (referred_user_id)
);

-- auth/handoff/AppInstallNudgeStore.java
CREATE TABLE IF NOT EXISTS app_install_nudge (
    mobile_installed_at TIMESTAMP,
    declined_at TIMESTAMP,
    first_prompt_at TIMESTAMP,
    user_id TEXT NOT NULL,
    last_prompt_at TIMESTAMP,
    prompt_count INTEGER NOT NULL DEFAULT 0,
    desktop_installed_at TIMESTAMP,
    PRIMARY KEY (user_id)
);

-- config/DesktopDbBootstrapInitializer.java: the desktop program rebuilds its schema at every start until it exists
CREATE TABLE IF NOT EXISTS assistant_folders (
    id TEXT NOT NULL,
    user_id TEXT,
    name TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- service/JdbcAttachmentEditingStore.java
CREATE TABLE IF NOT EXISTS attachment_edit_lock (
    attachment_id UUID NOT NULL,
    lock_token TEXT,
    user_id UUID,
    expires_at TIMESTAMP,
    PRIMARY KEY (attachment_id)
);

-- service/JdbcAttachmentEditingStore.java
CREATE TABLE IF NOT EXISTS attachment_edit_presence (
    attachment_id UUID NOT NULL,
    user_id UUID NOT NULL,
    opened_at TIMESTAMP,
    last_seen_at TIMESTAMP,
    PRIMARY KEY (attachment_id, user_id)
);

-- attention/AttentionFactStore.java
CREATE TABLE IF NOT EXISTS attention_fact (
    id UUID NOT NULL,
    dedupe_key TEXT,
    user_id UUID,
    reason_type TEXT,
    status TEXT,
    requires_action BOOLEAN,
    priority TEXT,
    verb TEXT,
    event_at TIMESTAMP,
    snippet TEXT,
    payload JSONB,
    target_workspace_id UUID,
    target_object_type TEXT,
    target_object_id UUID,
    target_anchor_type TEXT,
    target_anchor_id TEXT,
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE (dedupe_key)
);

-- channels/ChannelInstallLinks.java
CREATE TABLE IF NOT EXISTS channel_install_link (
    code TEXT NOT NULL,
    handle TEXT,
    platform TEXT,
    fingerprint TEXT,
    ref TEXT,
    landing_path TEXT,
    created_at TIMESTAMP,
    opened_at TIMESTAMP,
    subscribed_at TIMESTAMP,
    PRIMARY KEY (code)
);

-- channels/ChannelPostViews.java
CREATE TABLE IF NOT EXISTS channel_post_view (
    post_id TEXT NOT NULL,
    viewer_key TEXT NOT NULL,
    user_id TEXT,
    session_id_hash TEXT,
    viewed_at TIMESTAMP,
    PRIMARY KEY (post_id, viewer_key),
    UNIQUE (post_id)
);

-- channels/ChannelPostViews.java
CREATE TABLE IF NOT EXISTS channel_post_view_count (
    post_id TEXT NOT NULL,
    views BIGINT NOT NULL DEFAULT 0,
    updated_at TIMESTAMP,
    PRIMARY KEY (post_id)
);

-- channels/ChannelPushPolicy.java
CREATE TABLE IF NOT EXISTS channel_push_deferred (
    user_id TEXT NOT NULL,
    room_id TEXT NOT NULL,
    message_id TEXT,
    deliver_at TIMESTAMP,
    created_at TIMESTAMP,
    PRIMARY KEY (user_id, room_id)
);

-- publicshare/ClientListService.java
CREATE TABLE IF NOT EXISTS client_list (
    id TEXT NOT NULL,
    key_hash TEXT,
    owner_user_id TEXT,
    slug TEXT,
    lang TEXT,
    delivery TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- publicshare/ClientListService.java
CREATE TABLE IF NOT EXISTS client_mail_optout (
    email_hash TEXT NOT NULL,
    created_at TIMESTAMP,
    PRIMARY KEY (email_hash)
);

-- delasign/DelaSignStore.java
CREATE TABLE IF NOT EXISTS dela_document (
    attachment_id TEXT NOT NULL,
    user_id TEXT,
    from_tag TEXT,
    ext TEXT,
    created_at TIMESTAMP,
    hint_shown_at TIMESTAMP,
    hint_clicked_at TIMESTAMP,
    signed_at TIMESTAMP,
    PRIMARY KEY (attachment_id)
);

-- delasign/DelaSignStore.java
CREATE TABLE IF NOT EXISTS dela_send (
    user_id TEXT,
    sent_at TIMESTAMP,
    id TEXT NOT NULL,
    attachment_id TEXT,
    recipient_sha256 TEXT,
    PRIMARY KEY (id)
);

-- delo/JdbcDeloStore.java
CREATE TABLE IF NOT EXISTS delo_case (
    id TEXT NOT NULL,
    token_hash TEXT,
    country TEXT,
    topic TEXT,
    template_slug TEXT,
    lang TEXT,
    from_tag TEXT,
    answers TEXT,
    case_json TEXT,
    anon_summary TEXT,
    region TEXT,
    file_docx BYTEA,
    status TEXT,
    contact_email TEXT,
    owner_user_id TEXT,
    chosen_offer_id TEXT,
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
    published_at TIMESTAMP,
    expires_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- delo/JdbcDeloStore.java
CREATE TABLE IF NOT EXISTS delo_event (
    id TEXT NOT NULL,
    case_id TEXT,
    kind TEXT,
    country TEXT,
    topic TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- delo/JdbcDeloStore.java
CREATE TABLE IF NOT EXISTS delo_lawyer (
    user_id TEXT NOT NULL,
    display_name TEXT,
    country TEXT,
    city TEXT,
    topics TEXT,
    langs TEXT,
    roll_no TEXT,
    bar_chapter TEXT,
    verified_at TIMESTAMP,
    verified_by TEXT,
    status TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (user_id)
);

-- delo/JdbcDeloStore.java
CREATE TABLE IF NOT EXISTS delo_offer (
    case_id TEXT,
    id TEXT NOT NULL,
    price_amount DOUBLE PRECISION,
    currency TEXT,
    days INTEGER,
    note TEXT,
    status TEXT,
    created_at TIMESTAMP,
    lawyer_user_id TEXT,
    PRIMARY KEY (id)
);

-- service/DiskZipTicketService.java
CREATE TABLE IF NOT EXISTS disk_zip_ticket (
    expires_at TIMESTAMP,
    code_hash TEXT NOT NULL,
    user_id TEXT,
    payload TEXT,
    used_at TIMESTAMP,
    PRIMARY KEY (code_hash)
);

-- externalroom/ExternalRoomLoop.java
CREATE TABLE IF NOT EXISTS external_document_rooms (
    id TEXT NOT NULL,
    owner_user_id TEXT,
    guest_email TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- externalroom/ExternalRoomLoop.java
CREATE TABLE IF NOT EXISTS external_room_notice (
    room_id TEXT NOT NULL,
    notify BOOLEAN,
    notified_at TIMESTAMP,
    returns_unreported INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (room_id)
);

-- externalroom/ExternalRoomLoop.java
CREATE TABLE IF NOT EXISTS external_room_owner_settings (
    user_id TEXT NOT NULL,
    guest_opened_email BOOLEAN,
    updated_at TIMESTAMP,
    PRIMARY KEY (user_id)
);

-- forms/loop/FormOwnerNotices.java
CREATE TABLE IF NOT EXISTS form_owner_notice (
    pending INTEGER,
    last_sent_at TIMESTAMP,
    form_id TEXT NOT NULL,
    first_pending_at TIMESTAMP,
    sent_count INTEGER,
    claimed_at TIMESTAMP,
    PRIMARY KEY (form_id)
);

-- forms/loop/FormRespondentCopy.java
CREATE TABLE IF NOT EXISTS form_respondent_copy (
    submission_id TEXT NOT NULL,
    form_id TEXT,
    sent_at TIMESTAMP,
    PRIMARY KEY (submission_id)
);

-- guestdraft/GuestDraftStore.java
CREATE TABLE IF NOT EXISTS guest_draft (
    id TEXT NOT NULL,
    token_hash TEXT,
    slug TEXT,
    from_tag TEXT,
    file_name TEXT,
    ext TEXT,
    size_bytes BIGINT,
    content BYTEA,
    version INTEGER NOT NULL DEFAULT 0,
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
    expires_at TIMESTAMP,
    handed_off_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- guesthandoff/GuestFileHandoffStore.java
CREATE TABLE IF NOT EXISTS guest_file_handoff (
    code_hash TEXT NOT NULL,
    file_name TEXT,
    ext TEXT,
    size_bytes BIGINT,
    content BYTEA,
    content_key TEXT,
    from_tag TEXT,
    template TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    claimed_at TIMESTAMP,
    claimed_by TEXT,
    attachment_id TEXT,
    PRIMARY KEY (code_hash)
);

-- livetable/LiveTableStore.java
CREATE TABLE IF NOT EXISTS live_table (
    code_hash TEXT NOT NULL,
    code_enc TEXT,
    owner_user_id TEXT,
    owner_key_hash TEXT,
    attachment_id TEXT,
    title TEXT,
    source TEXT,
    edit_path TEXT,
    content BYTEA,
    content_sha TEXT,
    version BIGINT,
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
    expires_at TIMESTAMP,
    pending_diff_enc TEXT,
    pending_changed_cells INTEGER,
    notify_after TIMESTAMP,
    PRIMARY KEY (code_hash)
);

-- livetable/LiveTableAddinAuth.java
CREATE TABLE IF NOT EXISTS live_table_addin_device (
    device_hash TEXT NOT NULL,
    user_code_hash TEXT,
    client TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    user_id TEXT,
    token_enc TEXT,
    redeemed_at TIMESTAMP,
    PRIMARY KEY (device_hash)
);

-- livetable/LiveTableAddinAuth.java
CREATE TABLE IF NOT EXISTS live_table_addin_token (
    token_hash TEXT NOT NULL,
    user_id TEXT,
    client TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    revoked_at TIMESTAMP,
    PRIMARY KEY (token_hash)
);

-- livetable/LiveTableStore.java
CREATE TABLE IF NOT EXISTS live_table_subscription (
    code_hash TEXT,
    email_hash TEXT,
    requested_at TIMESTAMP,
    id TEXT NOT NULL,
    email_enc TEXT,
    confirm_hash TEXT,
    unsubscribe_hash TEXT,
    unsubscribe_enc TEXT,
    confirmed_at TIMESTAMP,
    unsubscribed_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- livetable/LiveTableStore.java
CREATE TABLE IF NOT EXISTS live_table_visit (
    last_seen_at TIMESTAMP,
    code_hash TEXT NOT NULL,
    visitor_hash TEXT NOT NULL,
    first_seen_at TIMESTAMP,
    PRIMARY KEY (code_hash, visitor_hash)
);

-- livekit/SpeakingIntervalStore.java
CREATE TABLE IF NOT EXISTS livekit_speaking_intervals (
    id TEXT NOT NULL,
    room_id TEXT,
    identity TEXT,
    started_at TIMESTAMP,
    ended_at TIMESTAMP,
    reported_by TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- auth/handoff/LoginHandoffStore.java
CREATE TABLE IF NOT EXISTS login_handoff (
    token_hash TEXT NOT NULL,
    user_id TEXT,
    target TEXT,
    surface TEXT,
    link_base TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    burned BOOLEAN,
    failed_attempts INTEGER,
    expected_device_hash TEXT,
    opened_at TIMESTAMP,
    consumed_at TIMESTAMP,
    device_id TEXT,
    device_platform TEXT,
    device_name TEXT,
    redeem_ip TEXT,
    PRIMARY KEY (token_hash)
);

-- loop/LoopStore.java
CREATE TABLE IF NOT EXISTS loop_contact (
    id TEXT NOT NULL,
    email_hash TEXT,
    email_enc TEXT,
    lang TEXT,
    slug TEXT,
    from_tag TEXT,
    via_tag TEXT,
    surface TEXT,
    file_kind TEXT,
    title TEXT,
    continue_url TEXT,
    due_on DATE,
    due_what TEXT,
    next_url TEXT,
    next_title TEXT,
    newsletter BOOLEAN,
    remind_token_hash TEXT,
    unsubscribe_token_hash TEXT,
    created_at TIMESTAMP,
    reminder_id TEXT,
    unsubscribed_at TIMESTAMP,
    sent_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- auth/magic/MagicLinkStore.java
CREATE TABLE IF NOT EXISTS magic_link (
    token_hash TEXT NOT NULL,
    email TEXT,
    lang TEXT,
    from_tag TEXT,
    template TEXT,
    slug TEXT,
    source TEXT,
    invited_by TEXT,
    handoff_code TEXT,
    share_code TEXT,
    ip TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    consumed_at TIMESTAMP,
    PRIMARY KEY (token_hash)
);

-- meetingshare/MeetingMinutesShareStore.java
CREATE TABLE IF NOT EXISTS meeting_minutes_feedback (
    status TEXT,
    correction TEXT,
    updated_at TIMESTAMP,
    share_id TEXT NOT NULL,
    candidate_id TEXT NOT NULL,
    PRIMARY KEY (share_id, candidate_id)
);

-- meetingshare/MeetingMinutesShareStore.java
CREATE TABLE IF NOT EXISTS meeting_minutes_share (
    id TEXT NOT NULL,
    token_hash TEXT,
    recording_id TEXT,
    organizer_id TEXT,
    recipient_email_hash TEXT,
    recipient_email_enc TEXT,
    recipient_domain_hash TEXT,
    recipient_name TEXT,
    lang TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    sent_at TIMESTAMP,
    opened_at TIMESTAMP,
    opened_count INTEGER,
    unsubscribed_at TIMESTAMP,
    recipient_signup_at TIMESTAMP,
    became_sender_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- meetingshare/MeetingMinutesShareStore.java
CREATE TABLE IF NOT EXISTS meeting_minutes_unsubscribe (
    recipient_email_hash TEXT NOT NULL,
    unsubscribed_at TIMESTAMP,
    PRIMARY KEY (recipient_email_hash)
);

-- objectcontext/ObjectContextStore.java
CREATE TABLE IF NOT EXISTS object_context (
    user_id TEXT NOT NULL,
    object_id TEXT NOT NULL,
    object_kind TEXT,
    entry_source TEXT,
    from_tag TEXT,
    first_open_at TIMESTAMP,
    last_open_day DATE,
    first_action TEXT,
    first_action_at TIMESTAMP,
    shared_at TIMESTAMP,
    PRIMARY KEY (user_id, object_id)
);

-- officebox/OfficeBoxSyncService.java
CREATE TABLE IF NOT EXISTS office_box_sync_operation (
    captured_seq BIGINT,
    origin_node_id TEXT,
    origin_operation_id TEXT,
    actor_user_id TEXT,
    entity_type TEXT,
    entity_id TEXT,
    operation TEXT,
    data TEXT,
    entity_version BIGINT,
    occurred_at BIGINT,
    id TEXT NOT NULL,
    PRIMARY KEY (id)
);

-- affiliate/PartnerVaService.java
CREATE TABLE IF NOT EXISTS partner_va (
    workspace_id TEXT NOT NULL,
    user_id TEXT,
    source TEXT,
    enrolled_at TIMESTAMP,
    PRIMARY KEY (workspace_id)
);

-- payrollpack/PayrollPackService.java
CREATE TABLE IF NOT EXISTS payroll_pack (
    id TEXT NOT NULL,
    product TEXT,
    token_hash TEXT,
    status TEXT,
    created_at TIMESTAMP,
    stripe_session TEXT,
    session_created_at TIMESTAMP,
    builds INTEGER NOT NULL DEFAULT 0,
    paid_at TIMESTAMP,
    rebuild_until TIMESTAMP,
    buyer_email TEXT,
    amount_minor BIGINT,
    currency TEXT,
    stripe_payment_intent TEXT,
    PRIMARY KEY (id)
);

-- payrollpack/PayrollPackService.java
CREATE TABLE IF NOT EXISTS payroll_pack_file (
    pack_id TEXT NOT NULL,
    kind TEXT NOT NULL,
    file_name TEXT,
    size_bytes BIGINT,
    uploaded_at TIMESTAMP,
    content BYTEA,
    PRIMARY KEY (pack_id, kind)
);

-- guesttemplates/GuestPersonaConfig.java
CREATE TABLE IF NOT EXISTS persona_question (
    id TEXT NOT NULL,
    template_slug TEXT,
    locale TEXT,
    question TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- publicpages/PublicOpenCounter.java
CREATE TABLE IF NOT EXISTS public_open_daily (
    item_id TEXT NOT NULL,
    surface TEXT NOT NULL,
    day DATE NOT NULL,
    opens INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (item_id, surface, day)
);

-- reminders/ReminderStore.java
CREATE TABLE IF NOT EXISTS public_reminder (
    id TEXT NOT NULL,
    channel TEXT,
    status TEXT,
    email_hash TEXT,
    email_enc TEXT,
    telegram_chat_hash TEXT,
    telegram_chat_enc TEXT,
    lang TEXT,
    slug TEXT,
    from_tag TEXT,
    via_tag TEXT,
    url TEXT,
    confirm_token_hash TEXT,
    unsubscribe_token_hash TEXT,
    steps_total INTEGER,
    created_at TIMESTAMP,
    confirmed_at TIMESTAMP,
    title TEXT,
    action_text TEXT,
    next_url TEXT,
    next_title TEXT,
    due_on DATE,
    finished_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- reminders/ReminderStore.java
CREATE TABLE IF NOT EXISTS public_reminder_step (
    reminder_id TEXT NOT NULL,
    step_no INTEGER NOT NULL,
    due_on DATE,
    attempts INTEGER NOT NULL DEFAULT 0,
    claimed_at TIMESTAMP,
    sent_at TIMESTAMP,
    outcome TEXT,
    PRIMARY KEY (reminder_id, step_no)
);

-- publicshare/ClientListService.java, publicshare/PublicShareStore.java
CREATE TABLE IF NOT EXISTS public_share (
    code_hash TEXT NOT NULL,
    slug TEXT,
    kind TEXT,
    mode TEXT,
    sender TEXT,
    from_tag TEXT,
    lang TEXT,
    page_json TEXT,
    calc TEXT,
    file_name TEXT,
    file_ext TEXT,
    size_bytes BIGINT,
    file_content BYTEA,
    created_by TEXT,
    created_ip TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    opened_count INTEGER NOT NULL DEFAULT 0,
    remind_if_unopened BOOLEAN,
    reminder_code_enc TEXT,
    sender_email TEXT,
    response_deadline DATE,
    response_deadline_type TEXT,
    response_between_companies BOOLEAN,
    sender_email_pending TEXT,
    sender_email_token TEXT,
    sender_email_requested_at TIMESTAMP,
    reminder_sent_at TIMESTAMP,
    last_opened_at TIMESTAMP,
    client_emailed BOOLEAN,
    client_list_id TEXT,
    client_name TEXT,
    PRIMARY KEY (code_hash)
);

-- publicshare/PublicShareStore.java
CREATE TABLE IF NOT EXISTS public_share_reminder_opt_out (
    user_id TEXT NOT NULL,
    created_at TIMESTAMP,
    PRIMARY KEY (user_id)
);

-- publicshare/ClientListService.java, publicshare/PublicShareStore.java
CREATE TABLE IF NOT EXISTS public_share_reply (
    id TEXT NOT NULL,
    code_hash TEXT,
    owner_user_id TEXT,
    slug TEXT,
    answer TEXT,
    replier_name TEXT,
    question TEXT,
    emailed BOOLEAN,
    created_at TIMESTAMP,
    seen_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- sendlink/envelope/ReplyFanout.java
CREATE TABLE IF NOT EXISTS reply_copy_address (
    owner_user_id TEXT NOT NULL,
    email TEXT NOT NULL,
    confirmed_at TIMESTAMP,
    requested_at TIMESTAMP,
    token_hash TEXT,
    PRIMARY KEY (owner_user_id, email)
);

-- affiliate/PartnerVaService.java, sendlink/SendLinkErasure.java, sendlink/SendLinkLoop.java, sendlink/SendLinkReminderStore.java, sendlink/SendLinkSenderNotices.java, sendlink/SendLinkStore.java, sendlink/plan/SendLinkSendCounter.java, sendlink/sign/SendSignStore.java, sendlink/tender/TenderStore.java
CREATE TABLE IF NOT EXISTS send_link (
    erased_at TIMESTAMP,
    link_id TEXT,
    attachment_id TEXT,
    id TEXT NOT NULL,
    recipient_email TEXT,
    recipient_name TEXT,
    recipient_organization TEXT,
    revoked_at TIMESTAMP,
    code_hash TEXT,
    kind TEXT,
    situation_slug TEXT,
    owner_user_id TEXT,
    workspace_id TEXT,
    batch_id TEXT,
    sender_name TEXT,
    sender_organization TEXT,
    message TEXT,
    lang TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    first_opened_at TIMESTAMP,
    last_opened_at TIMESTAMP,
    last_pulse_at TIMESTAMP,
    open_count INTEGER NOT NULL DEFAULT 0,
    view_seconds BIGINT NOT NULL DEFAULT 0,
    status TEXT,
    remind_not_opened_days INTEGER,
    remind_no_reply_days INTEGER,
    remind_sender BOOLEAN,
    reminders_sent INTEGER NOT NULL DEFAULT 0,
    reminder_claimed_at TIMESTAMP,
    last_reminded_at TIMESTAMP,
    reminder_attempts INTEGER NOT NULL DEFAULT 0,
    remind_code_enc TEXT,
    opened_notice_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- sendlink/SendLinkSenderNotices.java, sendlink/SendLinkStore.java, sendlink/envelope/SignEnvelopeStore.java
CREATE TABLE IF NOT EXISTS send_link_event (
    id TEXT NOT NULL,
    link_id TEXT,
    type TEXT,
    at TIMESTAMP,
    seconds INTEGER,
    page INTEGER,
    ip_hash TEXT,
    ua TEXT,
    data TEXT,
    PRIMARY KEY (id)
);

-- sendlink/SendLinkSenderNotices.java
CREATE TABLE IF NOT EXISTS send_link_sender_settings (
    user_id TEXT NOT NULL,
    notices_email TEXT,
    updated_at TIMESTAMP,
    PRIMARY KEY (user_id)
);

-- sendlink/SendLinkErasure.java, sendlink/plan/SendLinkSignCounter.java, sendlink/sign/SendSignStore.java
CREATE TABLE IF NOT EXISTS send_link_signature (
    signer_name TEXT,
    signer_email TEXT,
    ip TEXT,
    user_agent TEXT,
    document_name TEXT,
    pdf BYTEA,
    erased_at TIMESTAMP,
    link_id TEXT,
    attachment_id TEXT,
    id TEXT NOT NULL,
    guest_draft_id TEXT,
    source_slug TEXT,
    email_verified_at TIMESTAMP,
    signed_at TIMESTAMP,
    method TEXT,
    sha256_before TEXT,
    sha256_after TEXT,
    agreement_text TEXT,
    agreement_lang TEXT,
    agreement_version TEXT,
    dev_seal BOOLEAN,
    made_with_layers BOOLEAN,
    quota_key TEXT,
    expires_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- externalroom/ExternalRoomLoop.java, sendlink/SendLinkLoop.java
CREATE TABLE IF NOT EXISTS send_link_signup (
    user_id TEXT NOT NULL,
    link_id TEXT,
    batch_id TEXT,
    kind TEXT,
    link_created_at TIMESTAMP,
    signed_up_at TIMESTAMP,
    own_batch_id TEXT,
    became_sender_at TIMESTAMP,
    PRIMARY KEY (user_id)
);

-- sendlink/SendLinkStore.java
CREATE TABLE IF NOT EXISTS send_link_suppression (
    email_hash TEXT NOT NULL,
    created_at TIMESTAMP,
    PRIMARY KEY (email_hash)
);

-- affiliate/AffiliateService.java, sendlink/plan/SendPlanStore.java
CREATE TABLE IF NOT EXISTS send_plan_subscription (
    workspace_id TEXT NOT NULL,
    provider TEXT,
    status TEXT,
    period_end TIMESTAMP,
    stripe_customer TEXT,
    stripe_subscription TEXT,
    billing_interval TEXT,
    cancel_at_period_end BOOLEAN,
    updated_at TIMESTAMP,
    created_at TIMESTAMP,
    PRIMARY KEY (workspace_id)
);

-- esign/JdbcSignEmailCodes.java
CREATE TABLE IF NOT EXISTS sign_email_code (
    code_key TEXT NOT NULL,
    sent_at TIMESTAMP,
    prev_code_hash TEXT,
    prev_salt TEXT,
    prev_expires_at TIMESTAMP,
    code_hash TEXT,
    salt TEXT,
    attempts INTEGER NOT NULL DEFAULT 0,
    burned BOOLEAN,
    expires_at TIMESTAMP,
    PRIMARY KEY (code_key)
);

-- sendlink/envelope/ReplyFanout.java, sendlink/envelope/SignEnvelopeStore.java
CREATE TABLE IF NOT EXISTS sign_envelope (
    id TEXT NOT NULL,
    owner_user_id TEXT,
    workspace_id TEXT,
    attachment_id TEXT,
    file_name TEXT,
    doc_sha256 TEXT,
    pdf_sha256 TEXT,
    pages TEXT,
    order_mode TEXT,
    status TEXT,
    sender_name TEXT,
    owner_email TEXT,
    message TEXT,
    lang TEXT,
    created_at TIMESTAMP,
    sent_at TIMESTAMP,
    completed_at TIMESTAMP,
    reset_at TIMESTAMP,
    final_sha256 TEXT,
    verify_hash TEXT,
    dev_seal BOOLEAN,
    pdf BYTEA,
    docx BYTEA,
    final_pdf BYTEA,
    PRIMARY KEY (id)
);

-- sendlink/envelope/ReplyFanout.java
CREATE TABLE IF NOT EXISTS sign_envelope_client (
    envelope_id TEXT NOT NULL,
    client_name TEXT,
    client_email TEXT,
    PRIMARY KEY (envelope_id)
);

-- sendlink/envelope/SignEnvelopeStore.java
CREATE TABLE IF NOT EXISTS sign_envelope_field (
    field_value TEXT,
    filled_at TIMESTAMP,
    envelope_id TEXT,
    id TEXT NOT NULL,
    signer_id TEXT,
    kind TEXT,
    page INTEGER,
    x DOUBLE PRECISION,
    y DOUBLE PRECISION,
    w DOUBLE PRECISION,
    h DOUBLE PRECISION,
    source TEXT,
    PRIMARY KEY (id)
);

-- sendlink/envelope/SignEnvelopeStore.java
CREATE TABLE IF NOT EXISTS sign_envelope_signer (
    id TEXT NOT NULL,
    envelope_id TEXT,
    ord INTEGER,
    name TEXT,
    email TEXT,
    color TEXT,
    status TEXT,
    link_id TEXT,
    invited_at TIMESTAMP,
    signed_at TIMESTAMP,
    method TEXT,
    signature_kind TEXT,
    typed_name TEXT,
    ip TEXT,
    user_agent TEXT,
    agreement_text TEXT,
    agreement_lang TEXT,
    sha256_seen TEXT,
    cert_serial TEXT,
    cert_owner TEXT,
    cert_not_before TIMESTAMP,
    cert_not_after TIMESTAMP,
    legally_significant BOOLEAN,
    first_session_hash TEXT,
    foreign_session_seen_at TIMESTAMP,
    signature_png BYTEA,
    PRIMARY KEY (id)
);

-- sendlink/envelope/SignEnvelopeStore.java
CREATE TABLE IF NOT EXISTS sign_envelope_signer_session (
    signer_id TEXT NOT NULL,
    session_hash TEXT NOT NULL,
    verified_at TIMESTAMP,
    PRIMARY KEY (signer_id, session_hash)
);

-- signgroups/SignGroupStore.java
CREATE TABLE IF NOT EXISTS sign_group (
    id TEXT NOT NULL,
    template_slug TEXT,
    terms TEXT,
    owner_user_id TEXT,
    owner_key_hash TEXT,
    invite_code TEXT,
    locale TEXT,
    document_text TEXT,
    document_manifest TEXT,
    status TEXT,
    max_members INTEGER,
    names_visible BOOLEAN,
    created_at TIMESTAMP,
    closes_at TIMESTAMP,
    closed_at TIMESTAMP,
    document_hash TEXT,
    document_docx BYTEA,
    document_xlsx BYTEA,
    document_pdf BYTEA,
    PRIMARY KEY (id)
);

-- signgroups/SignGroupStore.java
CREATE TABLE IF NOT EXISTS sign_group_event (
    id TEXT NOT NULL,
    group_id TEXT,
    member_id TEXT,
    event_type TEXT,
    payload TEXT,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- signgroups/SignGroupStore.java
CREATE TABLE IF NOT EXISTS sign_group_member (
    email_code_hash TEXT,
    email_code_expires_at TIMESTAMP,
    id TEXT NOT NULL,
    signed_at TIMESTAMP,
    ip_hash TEXT,
    created_at TIMESTAMP,
    group_id TEXT,
    deleted_at TIMESTAMP,
    display_name TEXT,
    fields TEXT,
    member_key_hash TEXT,
    ua_hash TEXT,
    sign_method TEXT,
    email_hash TEXT,
    row_hash TEXT,
    document_signature_hash TEXT,
    PRIMARY KEY (id)
);

-- sendlink/start/SignStartService.java
CREATE TABLE IF NOT EXISTS sign_start (
    email TEXT,
    created_at TIMESTAMP,
    envelope_id TEXT NOT NULL,
    owner_user_id TEXT,
    signers INTEGER,
    session_id TEXT,
    progress_token_hash TEXT,
    PRIMARY KEY (envelope_id)
);

-- sendlink/start/SignStartService.java
CREATE TABLE IF NOT EXISTS sign_start_code (
    email TEXT,
    created_at TIMESTAMP,
    id TEXT NOT NULL,
    lang TEXT,
    code_hash TEXT,
    attempts INTEGER NOT NULL DEFAULT 0,
    expires_at TIMESTAMP,
    confirmed_at TIMESTAMP,
    ticket_hash TEXT,
    ticket_expires_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- specialist/SpecialistStore.java
CREATE TABLE IF NOT EXISTS specialist_case (
    id TEXT NOT NULL,
    code TEXT,
    requester_id TEXT,
    specialist_id TEXT,
    slug TEXT,
    kind TEXT,
    country TEXT,
    document_name TEXT,
    document BYTEA,
    contact_kind TEXT,
    contact_enc TEXT,
    status TEXT,
    reason_code TEXT,
    from_tag TEXT,
    affiliate_code TEXT,
    created_at TIMESTAMP,
    assigned_at TIMESTAMP,
    accepted_at TIMESTAMP,
    updated_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- specialist/SpecialistStore.java
CREATE TABLE IF NOT EXISTS specialist_profile (
    kind TEXT,
    country TEXT,
    languages TEXT,
    city TEXT,
    email_hash TEXT,
    email_enc TEXT,
    confirm_hash TEXT,
    confirmed BOOLEAN,
    accepting BOOLEAN,
    updated_at TIMESTAMP,
    user_id TEXT NOT NULL,
    accepted_cases INTEGER,
    seat_until TIMESTAMP,
    last_assigned_at TIMESTAMP,
    created_at TIMESTAMP,
    PRIMARY KEY (user_id)
);

-- specialist/SpecialistStore.java
CREATE TABLE IF NOT EXISTS specialist_seat_payment (
    invoice_id TEXT NOT NULL,
    user_id TEXT,
    amount_minor BIGINT,
    currency TEXT,
    paid_at TIMESTAMP,
    PRIMARY KEY (invoice_id)
);

-- teamplan/TeamPlanConfig.java
CREATE TABLE IF NOT EXISTS stripe_workspace_billing (
    stripe_subscription_id TEXT,
    workspace_id TEXT NOT NULL,
    PRIMARY KEY (workspace_id)
);

-- teamfirstweek/TeamFirstWeekStore.java
CREATE TABLE IF NOT EXISTS team_first_week (
    updated_at TIMESTAMP,
    workspace_id TEXT NOT NULL,
    started_at TIMESTAMP,
    invited_at TIMESTAMP,
    joined_at TIMESTAMP,
    first_file_at TIMESTAMP,
    first_call_at TIMESTAMP,
    last_nudge_at TIMESTAMP,
    owner_user_id TEXT,
    created_at TIMESTAMP,
    invite_mail_at TIMESTAMP,
    remind_mail_at TIMESTAMP,
    file_mail_at TIMESTAMP,
    call_mail_at TIMESTAMP,
    PRIMARY KEY (workspace_id)
);

-- teamplan/TeamPlanStore.java
CREATE TABLE IF NOT EXISTS team_plan_subscription (
    workspace_id TEXT NOT NULL,
    status TEXT,
    period_end TIMESTAMP,
    stripe_customer TEXT,
    stripe_subscription TEXT,
    billing_interval TEXT,
    seats INTEGER,
    price_country TEXT,
    updated_at TIMESTAMP,
    created_at TIMESTAMP,
    PRIMARY KEY (workspace_id)
);

-- sendlink/SendLinkErasure.java, sendlink/tender/TenderStore.java
CREATE TABLE IF NOT EXISTS tender (
    attachment_id TEXT,
    id TEXT NOT NULL,
    owner_user_id TEXT,
    workspace_id TEXT,
    batch_id TEXT,
    title TEXT,
    lang TEXT,
    request_json TEXT,
    comparison_attachment_id TEXT,
    memo_attachment_id TEXT,
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- sendlink/SendLinkErasure.java, sendlink/tender/TenderStore.java
CREATE TABLE IF NOT EXISTS tender_response (
    tender_id TEXT,
    submitted_at TIMESTAMP,
    id TEXT NOT NULL,
    link_id TEXT,
    data_json TEXT,
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
    declined_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- sendlink/envelope/ReplyFanout.java
CREATE TABLE IF NOT EXISTS workspace_reply_mail (
    workspace_id TEXT NOT NULL,
    email TEXT,
    confirmed_at TIMESTAMP,
    token_hash TEXT,
    requested_at TIMESTAMP,
    requested_by TEXT,
    PRIMARY KEY (workspace_id)
);

-- teamplan/TeamPlanStore.java
CREATE TABLE IF NOT EXISTS workspace_trial (
    owner_id TEXT,
    workspace_id TEXT NOT NULL,
    plan TEXT,
    started_at TIMESTAMP,
    ends_at TIMESTAMP,
    reminded_at TIMESTAMP,
    ended_at TIMESTAMP,
    outcome TEXT,
    PRIMARY KEY (workspace_id)
);

-- sendlink/zoho/ZohoSignStore.java
CREATE TABLE IF NOT EXISTS zoho_sign_connection (
    user_id TEXT,
    zoho_org_id TEXT,
    id TEXT NOT NULL,
    zoho_org_name TEXT,
    accounts_server TEXT,
    api_domain TEXT,
    refresh_token_enc TEXT,
    access_token_enc TEXT,
    access_expires_at TIMESTAMP,
    revoked_at TIMESTAMP,
    updated_at TIMESTAMP,
    created_at TIMESTAMP,
    PRIMARY KEY (id)
);

-- sendlink/zoho/ZohoSignStore.java
CREATE TABLE IF NOT EXISTS zoho_sign_deal (
    done_at TIMESTAMP,
    last_error TEXT,
    connection_id TEXT,
    envelope_id TEXT NOT NULL,
    deal_id TEXT,
    lang TEXT,
    file_name TEXT,
    status TEXT,
    pushed TEXT,
    created_at TIMESTAMP,
    next_try_at TIMESTAMP,
    attempts INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (envelope_id)
);

-- sendlink/zoho/ZohoSignStore.java
CREATE TABLE IF NOT EXISTS zoho_sign_grant (
    revoked_at TIMESTAMP,
    connection_id TEXT,
    token_hash TEXT NOT NULL,
    kind TEXT,
    user_id TEXT,
    redirect_uri TEXT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    PRIMARY KEY (token_hash)
);
