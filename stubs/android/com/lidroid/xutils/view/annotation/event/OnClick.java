package com.lidroid.xutils.view.annotation.event;

/*
 * Stand-in for xUtils 2's @OnClick, written for this project: marks a method taking a View that
 * ViewUtils.inject sets as the click listener of each view id in value().
 */

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
	int[] value();
}
