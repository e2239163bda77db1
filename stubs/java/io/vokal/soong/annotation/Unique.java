// Stand-in for the Soong SQLite model library (io.vokal.soong): marks the columns that identify a row.
package io.vokal.soong.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a model class, {@code columns} names the fields (columns) that together identify one row.
 * On a field, that field alone identifies a row. Saving a model whose unique columns match a
 * stored row updates that row instead of adding another.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Unique {
    String[] columns() default {};
}
