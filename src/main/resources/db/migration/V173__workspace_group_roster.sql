-- Workspace group roster: a group may follow its workspace's members (workspace_roster_enabled),
-- and each roster row records how it got there (membership_source: MANUAL or WORKSPACE_SYNC).

ALTER TABLE livekit_rooms ADD COLUMN IF NOT EXISTS workspace_roster_enabled BOOLEAN NOT NULL DEFAULT FALSE;

ALTER TABLE livekit_group_members ADD COLUMN IF NOT EXISTS membership_source VARCHAR(32);

-- Every row that already exists was added by hand
UPDATE livekit_group_members SET membership_source = 'MANUAL' WHERE membership_source IS NULL;
