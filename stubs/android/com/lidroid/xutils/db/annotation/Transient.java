package com.lidroid.xutils.db.annotation;

/*
 * Stand-in for xUtils 2's @Transient, written for this project: a field marked with it is not
 * a column of its DbUtils entity.
 */

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Transient {
}
