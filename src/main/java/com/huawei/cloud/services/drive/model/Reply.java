package com.huawei.cloud.services.drive.model;

import e.i.c.a.i.k_2;
import e.i.c.a.i.o;

public final class Reply extends com.huawei.cloud.base.json.b_2 {
    @o
    private String category;

    @o
    private k_2 createdTime;

    @o
    private User creator;

    @o
    private Boolean deleted;

    @o
    private String description;

    @o
    private k_2 editedTime;

    @o
    private String htmlDescription;

    @o
    private String id;

    @o
    private String operate;

    @Override
    public Reply clone() {
        // The cast holds only while super.clone() keeps the runtime class of this object.
        return (Reply) super.clone();
    }

    public String getCategory() {
        return this.category;
    }

    public k_2 getCreatedTime() {
        return this.createdTime;
    }

    public User getCreator() {
        return this.creator;
    }

    /**
     * May be null when never set; unboxing it directly in a condition throws NullPointerException.
     */
    public Boolean getDeleted() {
        return this.deleted;
    }

    public String getDescription() {
        return this.description;
    }

    public k_2 getEditedTime() {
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

    /**
     * Returns Reply rather than the parent type so a generic set call can chain into the typed
     * setters.
     */
    public Reply set(String fieldName, Object value) {
        return (Reply) super.set(fieldName, value);
    }

    /**
     * Every setter returns this so calls can be chained; none checks its argument, so passing null
     * clears the field.
     */
    public Reply setCategory(String category) {
        this.category = category;
        return this;
    }

    public Reply setCreatedTime(k_2 createdTime) {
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

    public Reply setEditedTime(k_2 editedTime) {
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
