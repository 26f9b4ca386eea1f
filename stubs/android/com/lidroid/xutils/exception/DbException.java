package com.lidroid.xutils.exception;

/*
 * Stand-in for xUtils 2's DbException, written for this project: thrown by every DbUtils
 * method when the database work fails.
 */
public class DbException extends Exception {

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
