package com.eldanix.model;

/*
 Granular access rights, describing what kind of layer actions are allowed
 to a specific user, group, or general public.
*/
public enum AccessRight {

    VIEW, // Layer content and metadata can be viewed.
    EDIT, // Layer can be edited.
    DELETE,
    COMMENT, // Commenting the Layer.
    NONE, // Disable of all actions for this specific object
    PUBLISH
}
