package com.lidroid.xutils.db.sqlite;

/*
 * Stand-in for xUtils 2's Selector, written for this project: a query on one entity class,
 * read by DbUtils. Conditions are appended flat, without parentheses, as xUtils does
 * ("a = ? AND b LIKE ? OR c LIKE ?"); values are bound as parameters.
 */

import java.util.ArrayList;
import java.util.List;

public class Selector {

	private final Class<?> entityType;
	private final StringBuilder where = new StringBuilder();
	private final List<String> whereArgs = new ArrayList<String>();
	private final StringBuilder orderBy = new StringBuilder();
	private int limit = 0;
	private int offset = 0;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		return append(null, columnName, op, value);
	}

	public Selector and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	public Selector or(String columnName, String op, Object value) {
		return append("OR", columnName, op, value);
	}

	public Selector orderBy(String columnName, boolean desc) {
		if (orderBy.length() > 0) {
			orderBy.append(", ");
		}
		orderBy.append('`').append(columnName).append('`').append(desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	/** A null value compares as IS NULL ("=") or IS NOT NULL ("!=", "<>"). */
	private Selector append(String conj, String columnName, String op, Object value) {
		if (conj != null && where.length() > 0) {
			where.append(' ').append(conj).append(' ');
		}
		where.append('`').append(columnName).append('`');
		if (value == null && "=".equals(op)) {
			where.append(" IS NULL");
		} else if (value == null && ("!=".equals(op) || "<>".equals(op))) {
			where.append(" IS NOT NULL");
		} else if (value == null) {
			where.append(' ').append(op).append(" NULL");
		} else {
			where.append(' ').append(op).append(" ?");
			whereArgs.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
		}
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The condition without the WHERE keyword; empty when there is none. */
	public String getWhere() {
		return where.toString();
	}

	public String[] getWhereArgs() {
		return whereArgs.toArray(new String[whereArgs.size()]);
	}

	/** "SELECT * FROM `table`" with the condition, order and limit of this selector. */
	public String toSql(String tableName) {
		StringBuilder sql = new StringBuilder("SELECT * FROM `").append(tableName).append('`');
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy.length() > 0) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit > 0) {
			sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		}
		return sql.toString();
	}
}
