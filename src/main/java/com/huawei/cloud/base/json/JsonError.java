/*
 * Models an error body from an HTTP response as a GenericJson with a numeric code, a message and a
 * list of per-error entries. parse reads the response content in its charset, starts inside the
 * object under the top-level "error" key, and fills the @Key fields by name. Getters and setters
 * give typed access to those fields, while the set and clone overrides return JsonError so no cast
 * is needed.
 */
package com.huawei.cloud.base.json;

import com.huawei.cloud.base.http.HttpResponse;
import com.huawei.cloud.base.util.Data;
import com.huawei.cloud.base.util.Key;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class JsonError extends GenericJson {
    @Key
    private int code;
    @Key
    private List<a_2> errors;
    @Key
    private String message;

    /**
     * Entry type of the errors list; it overrides set and clone only so callers get an a_2 back
     * without casting.
     */
    public static class a_2 extends GenericJson {
        @Override
        public a_2 set(String fieldName, Object value) {
            return (a_2) super.set(fieldName, value);
        }

        @Override
        public a_2 clone() {
            return (a_2) super.clone();
        }
    }

    static {
        // Runs once when JsonError is loaded, so Data.nullOf(a_2.class) is called before any
        // parse.
        Data.nullOf(a_2.class);
    }

    public static JsonError parse(JsonFactory factory, HttpResponse response) throws IOException {
        JsonObjectParser.Builder builder = new JsonObjectParser.Builder(factory);
        // With the wrapper key set, a body such as {"error":{"code":404,"message":"x"}} yields
        // code 404 and message "x"; the outer object itself maps to no field.
        builder.setWrapperKeys(Collections.singleton("error"));
        return builder.build().parseAndClose(response.getContent(), response.getContentCharset(), JsonError.class);
    }

    public final int getCode() {
        return this.code;
    }

    public final List<a_2> getErrors() {
        return this.errors;
    }

    public final String getMessage() {
        return this.message;
    }

    @Override
    public JsonError set(String fieldName, Object value) {
        return (JsonError) super.set(fieldName, value);
    }

    @Override
    public JsonError clone() {
        return (JsonError) super.clone();
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setErrors(List<a_2> errors) {
        this.errors = errors;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
