// Stand-in for ActiveAndroid's @Column (the ORM is not served by any registry here): marks a model
// field stored in a column, with the index, unique and foreign-key actions the models ask for.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean index() default false;

    boolean unique() default false;

    /** Applies only to fields that reference another model. */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;

    /** The SQL action is the name with a space for the underscore: NO_ACTION gives "NO ACTION". */
    enum ForeignKeyAction {
        /**
         * Only two actions here; ActiveAndroid's also has SET NULL, SET DEFAULT and RESTRICT.
         */
        NO_ACTION, CASCADE
    }
}
