-- Channels become groups: who took part in a channel gets a row in livekit_group_members.
-- Safe to run again: rows are added only where the (room, user) pair has none yet.

ALTER TABLE livekit_rooms ADD COLUMN IF NOT EXISTS converted_from_channel BOOLEAN NOT NULL DEFAULT FALSE;

UPDATE livekit_rooms SET converted_from_channel = TRUE
WHERE type = 'CHANNEL' AND converted_from_channel = FALSE;

-- Roles on the channel's backing folder: mO is the owner, mA an admin, any other role a member
INSERT INTO livekit_group_members (id, room_id, user_id, role, added_by, joined_at)
SELECT gen_random_uuid()::text, x.room_id, x.user_id, x.role, NULL, x.joined_at
FROM (
    SELECT DISTINCT ON (r.id, ro.user_id)
           r.id AS room_id, ro.user_id AS user_id,
           CASE ro.roletype WHEN 'mO' THEN 'OWNER' WHEN 'mA' THEN 'ADMIN' ELSE 'MEMBER' END AS role,
           COALESCE(ro.createdat, CURRENT_TIMESTAMP) AS joined_at
    FROM livekit_rooms r
    JOIN roles ro ON ro.workspaceitemid = r.linked_item_id
    WHERE r.type = 'CHANNEL' AND r.is_deleted = FALSE
      AND ro.user_id IS NOT NULL AND ro.is_deleted = FALSE
    ORDER BY r.id, ro.user_id,
             CASE ro.roletype WHEN 'mO' THEN 0 WHEN 'mA' THEN 1 ELSE 2 END
) x
WHERE NOT EXISTS (SELECT 1 FROM livekit_group_members m
                  WHERE m.room_id = x.room_id AND m.user_id = x.user_id);

-- Direct permissions on the backing folder: members
INSERT INTO livekit_group_members (id, room_id, user_id, role, added_by, joined_at)
SELECT gen_random_uuid()::text, x.room_id, x.user_id, 'MEMBER', NULL, x.joined_at
FROM (
    SELECT r.id AS room_id, p.userid AS user_id, MIN(COALESCE(p.createdat, CURRENT_TIMESTAMP)) AS joined_at
    FROM livekit_rooms r
    JOIN permissions p ON p.workspaceitemid = r.linked_item_id
    WHERE r.type = 'CHANNEL' AND r.is_deleted = FALSE
      AND p.userid IS NOT NULL AND p.is_deleted = FALSE
    GROUP BY r.id, p.userid
) x
WHERE NOT EXISTS (SELECT 1 FROM livekit_group_members m
                  WHERE m.room_id = x.room_id AND m.user_id = x.user_id);

-- The channel's creator owns the group
INSERT INTO livekit_group_members (id, room_id, user_id, role, added_by, joined_at)
SELECT gen_random_uuid()::text, r.id, r.created_by, 'OWNER', NULL, r.created_at
FROM livekit_rooms r
WHERE r.type = 'CHANNEL' AND r.is_deleted = FALSE AND r.created_by IS NOT NULL
  AND NOT EXISTS (SELECT 1 FROM livekit_group_members m
                  WHERE m.room_id = r.id AND m.user_id = r.created_by);
