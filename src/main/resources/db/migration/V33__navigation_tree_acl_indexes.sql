-- Navigation tree: children of a parent item, live rows first
CREATE INDEX IF NOT EXISTS idx_nav_folders_parent ON folders (parentid, is_deleted);
CREATE INDEX IF NOT EXISTS idx_nav_pages_parent ON pages (parentid, is_deleted);
CREATE INDEX IF NOT EXISTS idx_nav_projects_parent ON projects (parentid, is_deleted);
CREATE INDEX IF NOT EXISTS idx_nav_forms_parent ON forms (parentid, is_deleted);
CREATE INDEX IF NOT EXISTS idx_nav_flows_parent ON flows (parentid, is_deleted);
-- ACL path: roles and permissions of an item and of a user
CREATE INDEX IF NOT EXISTS idx_acl_roles_item ON roles (workspaceitemid, is_deleted);
CREATE INDEX IF NOT EXISTS idx_acl_roles_user ON roles (user_id, workspaceitemid);
CREATE INDEX IF NOT EXISTS idx_acl_permissions_item ON permissions (workspaceitemid, is_deleted);
CREATE INDEX IF NOT EXISTS idx_acl_permissions_user ON permissions (user_id, workspaceitemid);
