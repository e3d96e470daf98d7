// Stand-in for the host platform's binding of a project record class to an entity (or one of its entries).
package kd.bos.orm.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Record classes saved through OrmUtils/BusinessDataWriter/SaveServiceHelper: value() names the entity, entry() the
 * entry (dotted for a sub-entry) when the class holds entry rows. Every non-static, non-transient instance field that
 * is not a collection/map maps to the entity field of the same name (case-insensitive) or to @OrmField's name;
 * unmatched fields are skipped. Header: field id = fid. Entry row: entryId = its own id, id = the parent's id, seq = fseq.
 * If the class has getDirtyFlags() (a collection of field names), update writes only those when not empty and
 * then calls clearDirtyFlags() if present. A public no-arg constructor is needed for loading.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OrmEntity {
    String value();

    String entry() default "";
}
