package com.lidroid.xutils.db.annotation;

/*
 * Stand-in for xUtils 2's @NoAutoIncrement, written for this project: an int/long primary key
 * marked with it is stored as given instead of being assigned by SQLite.
 */

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoAutoIncrement {
}
