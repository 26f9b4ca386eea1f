package com.lidroid.xutils.view.annotation;

/*
 * Stand-in for xUtils 2's @ViewInject, written for this project: marks a view field that
 * ViewUtils.inject fills with findViewById(value()).
 */

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	int value();
}
