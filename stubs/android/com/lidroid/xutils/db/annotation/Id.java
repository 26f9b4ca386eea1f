package com.lidroid.xutils.db.annotation;

/*
 * Stand-in for xUtils 2's @Id, written for this project: marks the primary-key field of a
 * DbUtils entity (without it, a field named "id" or "_id" is the key).
 */

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
