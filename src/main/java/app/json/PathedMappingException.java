package app.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;

/**
 * Used to indicate a usage-time problem with a mapped value. Since
 * the mapped values tend to be quite "deep," it can be somewhat hard
 * to either ascertain the nature of, or diagnose such an error. This
 * class allows the nesting to be mirrored as a message is propagated
 * up the exception chain.
 */
public final class PathedMappingException
        extends Exception {

    /** non-null; useful information on the nature of the problem */
    public final String message;

    /**
     * non-null; location information on where in the input source a parse
     * problem occurred
     */
    public final JsonLocation location;
    /** {@code null-ok;} path to the problem */
    private PathSegment head;

    /**
     * Constructs an instance.
     *
     * @param message  non-null; problem message (without any location
     *                 information)
     * @param location non-null; location information on where in the input source
     *                 a parse problem occurred
     */
    public PathedMappingException(String message, JsonLocation location) {
        this.message = message;
        this.location = location;
        // The path starts empty until prependSegment is called.
        head = null;
    }

    /**
     * Wraps the given parsing-related exception with one of these.
     *
     * @param wrapped non-null; the wrapped exception
     * @return non-null; an appropriately-constructed instance
     */
    public static PathedMappingException wrap(JsonProcessingException wrapped) {
        String message = wrapped.getMessage();
        // Cuts at the last " at [Source" so only the text before Jackson's location suffix stays.
        // The wrapped message must be non-null, or lastIndexOf throws.
        int at = message.lastIndexOf(" at [Source");
        if (at >= 0) {
            // Strip off the location info added by Jackson.
            message = message.substring(0, at);
        }

        // The location is taken from the wrapped exception, so wrapping keeps where the problem
        // occurred.
        return new PathedMappingException(message, wrapped.getLocation());
    }

    /**
     * Appends a description of a location to the given {@code
     * StringBuilder}.
     *
     * @param sb       non-null; where to append
     * @param location non-null; the location to append
     */
    public static void appendLocation(StringBuilder sb, JsonLocation location) {
        Object first = location.getSourceRef();

        // A source path prefix is written only when f() is a File. Then e() and d() follow, joined
        // by a dot.
        if (first instanceof File) {
            sb.append(((File) first).getPath());
            sb.append(": ");
        }

        sb.append(location.getLineNr());
        sb.append(".");
        sb.append(location.getColumnNr());
    }

    /**
     * Prepends a single name to the path of this instance. This
     * modifies the instance in-place, but it returns {@code this}
     * instead of {@code void} to be more amenable to {@code throw}
     * clauses.
     */
    public PathedMappingException
    prependSegment(String name) {
        // Each call makes the new name the head, so callers add the innermost name first while
        // unwinding. Prepending "b" and then "a" yields the path "a"."b".
        PathSegment oldHead = head;

        if (oldHead == null) {
            // Names are stored with surrounding double quotes.
            head = new PathSegment("\"" + name + "\"", null);
        } else {
            head = new PathSegment("\"" + name + "\"", oldHead);
        }

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String getMessage() {
        // The result is the location, ": ", the dot-joined path, ": " and the message. With no
        // segments, the path and its separator are left out.
        StringBuilder sb = new StringBuilder();

        appendLocation(sb, location);
        sb.append(": ");

        PathSegment seg = head;

        if (seg != null) {
            sb.append(seg.name);

            while (seg.next != null) {
                seg = seg.next;
                sb.append(".");
                sb.append(seg.name);
            }

            sb.append(": ");
        }


        sb.append(message);

        return sb.toString();
    }

    /**
     * Node, which carries a single path segment.
     */
    public static final class PathSegment {
        /** non-null; path segment name */
        public final String name;

        /** {@code null-ok;} next path segment */
        public final PathSegment next;

        /**
         * Constructs an instance.
         *
         * @param name non-null; path segment name
         * @param next {@code null-ok;} next path segment
         */
        public PathSegment(String name, PathSegment next) {
            this.name = name;
            this.next = next;
        }
    }
}
