/*
 * Holds a startCursor string and a category string as a GenericJson subclass. It has a typed
 * clone, a typed by-name set, and setters that return this for chaining.
 */
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.Key;

public final class StartCursor extends com.huawei.cloud.base.json.GenericJson {
    @Key
    private String category;

    @Key
    private String startCursor;

    @Override
    public StartCursor clone() {
        // The cast narrows the inherited copy to StartCursor. A ClassCastException results if
        // super.clone returns another type.
        return (StartCursor) super.clone();
    }

    public String getCategory() {
        return this.category;
    }

    public String getStartCursor() {
        return this.startCursor;
    }

    public StartCursor set(String fieldName, Object value) {
        return (StartCursor) super.set(fieldName, value);
    }

    public StartCursor setCategory(String category) {
        this.category = category;
        return this;
    }

    public StartCursor setStartCursor(String startCursor) {
        this.startCursor = startCursor;
        return this;
    }
}
