// Stand-in for the host platform's column binding of a record class field (see OrmEntity).
package kd.bos.orm.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The entity field name a record class field maps to, when it differs from the Java field name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OrmField {
    String value();
}
