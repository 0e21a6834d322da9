/*
 * Models one reply as a GenericJson subclass with nine fields: its creator, creation and edit
 * times, plain and HTML descriptions, id, category, operate and a deleted flag. Every field stays
 * null until its setter is called. Each setter returns this, so several can be chained in one
 * expression.
 */
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.DateTime;
import com.huawei.cloud.base.util.Key;

public final class Reply extends com.huawei.cloud.base.json.GenericJson {
    @Key
    private String category;

    @Key
    private DateTime createdTime;

    @Key
    private User creator;

    /**
     * This is a boxed Boolean, so it has three states: true, false, or null when never set.
     * Unboxing it while it is null throws a NullPointerException.
     */
    @Key
    private Boolean deleted;

    @Key
    private String description;

    @Key
    private DateTime editedTime;

    @Key
    private String htmlDescription;

    @Key
    private String id;

    @Key
    private String operate;

    @Override
    public Reply clone() {
        // The narrowing cast lets a copy be used as a Reply directly. It throws a
        // ClassCastException if the inherited clone yields another type.
        return (Reply) super.clone();
    }

    public String getCategory() {
        return this.category;
    }

    public DateTime getCreatedTime() {
        return this.createdTime;
    }

    public User getCreator() {
        return this.creator;
    }

    public Boolean getDeleted() {
        return this.deleted;
    }

    public String getDescription() {
        return this.description;
    }

    public DateTime getEditedTime() {
        return this.editedTime;
    }

    public String getHtmlDescription() {
        return this.htmlDescription;
    }

    public String getId() {
        return this.id;
    }

    public String getOperate() {
        return this.operate;
    }

    public Reply set(String fieldName, Object value) {
        // Hands a by-name assignment to GenericJson and recasts the result, so chained setter
        // calls stay typed as Reply.
        return (Reply) super.set(fieldName, value);
    }

    public Reply setCategory(String category) {
        this.category = category;
        return this;
    }

    public Reply setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public Reply setCreator(User creator) {
        this.creator = creator;
        return this;
    }

    public Reply setDeleted(Boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public Reply setDescription(String description) {
        this.description = description;
        return this;
    }

    public Reply setEditedTime(DateTime editedTime) {
        this.editedTime = editedTime;
        return this;
    }

    public Reply setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
        return this;
    }

    public Reply setId(String id) {
        this.id = id;
        return this;
    }

    public Reply setOperate(String operate) {
        this.operate = operate;
        return this;
    }
}
