-- Rooms of a workspace that are still of type CHANNEL become groups.
UPDATE livekit_rooms
SET type = 'GROUP', converted_from_channel = TRUE
WHERE type = 'CHANNEL' AND workspace_id IS NOT NULL;
