/*
 * Holds a list of Reply objects with category and nextCursor strings. It matches PermissionList
 * field for field except for the element type, and its setters return this for chaining.
 */
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.Key;

import java.util.List;

public final class ReplyList extends com.huawei.cloud.base.json.GenericJson {
    @Key
    private String category;

    @Key
    private String nextCursor;

    @Key
    private List<Reply> replies;

    @Override
    public ReplyList clone() {
        return (ReplyList) super.clone();
    }

    public String getCategory() {
        return this.category;
    }

    public String getNextCursor() {
        return this.nextCursor;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the returned list show
     * up in this object.
     */
    public List<Reply> getReplies() {
        return this.replies;
    }

    public ReplyList set(String fieldName, Object value) {
        return (ReplyList) super.set(fieldName, value);
    }

    public ReplyList setCategory(String category) {
        this.category = category;
        return this;
    }

    public ReplyList setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
        return this;
    }

    public ReplyList setReplies(List<Reply> replies) {
        this.replies = replies;
        return this;
    }
}
