package com.lidroid.xutils.db.sqlite;

/*
 * Stand-in for xUtils 2's WhereBuilder, written for this project: the app only ever passes null
 * (DbUtils.delete(Class, null) deletes every row), so this type cannot be built.
 */
public class WhereBuilder {

	private WhereBuilder() {
	}
}
