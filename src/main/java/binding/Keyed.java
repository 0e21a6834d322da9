/*
 * Runtime-retained annotation carrying a string id, empty unless set.
 */
package binding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Keyed {
  String id() default "";
}
