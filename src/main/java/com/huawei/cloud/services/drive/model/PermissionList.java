/*
 * Holds a list of Permission objects with category and nextCursor strings, as a GenericJson
 * subclass. Each setter stores its argument and returns this, so several values can be set in one
 * chained expression.
 */
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.Key;

import java.util.List;

public final class PermissionList extends com.huawei.cloud.base.json.GenericJson {
    @Key
    private String category;

    @Key
    private String nextCursor;

    @Key
    private List<Permission> permissions;

    @Override
    public PermissionList clone() {
        // The cast narrows the inherited copy to PermissionList so callers need no cast of their
        // own. A ClassCastException follows if super.clone yields another type.
        return (PermissionList) super.clone();
    }

    public String getCategory() {
        return this.category;
    }

    public String getNextCursor() {
        return this.nextCursor;
    }

    public List<Permission> getPermissions() {
        return this.permissions;
    }

    public PermissionList set(String fieldName, Object value) {
        // Assigns a field by name through GenericJson and returns this object typed as
        // PermissionList, so it can sit inside a chain of setter calls.
        return (PermissionList) super.set(fieldName, value);
    }

    public PermissionList setCategory(String category) {
        this.category = category;
        return this;
    }

    public PermissionList setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
        return this;
    }

    public PermissionList setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
        return this;
    }
}
