-- Tasks without a list (sprint) or a column (status) go back on the board:
-- a missing list becomes the project's first live list, a missing status the project's first live status.
-- Tasks in projects that have no list or no status stay as they are.

UPDATE tasks t
SET sprint_id = (SELECT s.id FROM sprints s
                 WHERE s.projectid = t.project_id AND s.is_deleted = FALSE
                 ORDER BY s.item_order, s.createdat, s.id
                 LIMIT 1)
WHERE t.is_deleted = FALSE AND t.sprint_id IS NULL
  AND EXISTS (SELECT 1 FROM sprints s WHERE s.projectid = t.project_id AND s.is_deleted = FALSE);

UPDATE tasks t
SET pr_status = (SELECT ps.id FROM project_statuses ps
                 WHERE ps.parentid = t.project_id AND ps.is_deleted = FALSE
                 ORDER BY ps.orderindex, ps.createdat, ps.id
                 LIMIT 1)
WHERE t.is_deleted = FALSE AND t.pr_status IS NULL
  AND EXISTS (SELECT 1 FROM project_statuses ps WHERE ps.parentid = t.project_id AND ps.is_deleted = FALSE);
