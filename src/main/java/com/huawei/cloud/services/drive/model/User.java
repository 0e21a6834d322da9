/*
 * Holds one user record of the Drive model as a GenericJson, where each @Key field is read from
 * and written to the JSON key of the same name. The typed setters return this so several values
 * can be set in one chained expression, and the set and clone overrides narrow their return type
 * to User. No field is checked or derived from another.
 */
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.json.GenericJson;

import com.huawei.cloud.base.util.Key;

public class User extends GenericJson {
    @Key
    private String category;
    @Key
    private String displayName;
    /**
     * Boxed Boolean, so a missing key leaves it null instead of false; callers must test for null
     * before unboxing.
     */
    @Key
    private Boolean me;
    @Key
    private String permissionId;
    @Key
    private String profilePhotoLink;
    @Key
    private String userAccount;

    @Override
    public User clone() {
        return (User) super.clone();
    }

    public String getCategory() {
        return this.category;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public Boolean getMe() {
        return this.me;
    }

    public String getPermissionId() {
        return this.permissionId;
    }

    public String getProfilePhotoLink() {
        return this.profilePhotoLink;
    }

    public String getUserAccount() {
        return this.userAccount;
    }

    /**
     * Sets a value by JSON key name and returns this User, so it chains with the typed setters
     * below.
     */
    @Override
    public User set(String fieldName, Object value) {
        return (User) super.set(fieldName, value);
    }

    public User setCategory(String category) {
        this.category = category;
        return this;
    }

    public User setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public User setMe(Boolean me) {
        this.me = me;
        return this;
    }

    public User setPermissionId(String permissionId) {
        this.permissionId = permissionId;
        return this;
    }

    public User setProfilePhotoLink(String profilePhotoLink) {
        this.profilePhotoLink = profilePhotoLink;
        return this;
    }

    public User setUserAccount(String userAccount) {
        this.userAccount = userAccount;
        return this;
    }
}
