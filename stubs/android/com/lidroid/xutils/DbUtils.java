/*
 * DbUtils.create opens a new SQLiteOpenHelper and returns a new DbUtils on every call, while
 * xUtils keeps one DbUtils per database name and returns that same instance on later calls.
 */
package com.lidroid.xutils;

/*
 * Stand-in for xUtils 2's DbUtils, written for this project: a small ORM over
 * android.database.sqlite. An entity class maps to the table named after its full class name
 * ('.' -> '_'); its columns are the non-static, non-transient fields of the class and its
 * superclasses whose type is int, long, float, double, boolean (or their boxes) or String, each
 * column named after its field. The primary key is the field marked @Id, else the field named
 * "id" or "_id"; an int/long key is AUTOINCREMENT unless marked @NoAutoIncrement. Tables are
 * created when first used. When the database version changes, all tables are dropped.
 */

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {

	private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase database;
	private final Set<String> createdTables = Collections.synchronizedSet(new HashSet<String>());
	private volatile boolean allowTransaction = false;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(DaoConfig config) {
		SQLiteOpenHelper helper = new SQLiteOpenHelper(config.context.getApplicationContext(),
				config.dbName, null, config.dbVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				dropTables(db);
			}

			@Override
			public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				dropTables(db);
			}
		};
		return new DbUtils(helper.getWritableDatabase());
	}

	/** When allowed, every write call runs in one transaction. */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		try {
			ensureTable(table(entityType));
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public boolean tableIsExist(Class<?> entityType) throws DbException {
		try {
			return DatabaseUtils.longForQuery(database,
					"SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { table(entityType).name }) > 0;
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Inserts the entity; an auto-increment key is then set on it. */
	public void save(Object entity) throws DbException {
		saveAll(Collections.singletonList(entity));
	}

	public void saveAll(final List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		write(new Write() {
			public void run() throws Exception {
				for (Object entity : entities) {
					insert(entity);
				}
			}
		});
	}

	/** Writes the named columns (all when none are named) of the row with the entity's key. */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		updateAll(Collections.singletonList(entity), updateColumnNames);
	}

	public void updateAll(final List<?> entities, final String... updateColumnNames) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		write(new Write() {
			public void run() throws Exception {
				for (Object entity : entities) {
					updateRow(entity, updateColumnNames);
				}
			}
		});
	}

	/** Deletes the row with the entity's key. */
	public void delete(final Object entity) throws DbException {
		write(new Write() {
			public void run() throws Exception {
				TableInfo table = table(entity.getClass());
				ensureTable(table);
				execute("DELETE FROM `" + table.name + "` WHERE `" + table.id.getName() + "`=?",
						new Object[] { idValue(table, entity) });
			}
		});
	}

	/** A WhereBuilder cannot be built, so this deletes every row of the table. */
	public void delete(final Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		write(new Write() {
			public void run() throws Exception {
				TableInfo table = table(entityType);
				ensureTable(table);
				execute("DELETE FROM `" + table.name + "`", new Object[0]);
			}
		});
	}

	/** The matching rows as entities; an empty list when none match. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		List<T> result = new ArrayList<T>();
		try {
			TableInfo table = table(selector.getEntityType());
			ensureTable(table);
			Cursor cursor = database.rawQuery(selector.toSql(table.name), selector.getWhereArgs());
			try {
				while (cursor.moveToNext()) {
					result.add((T) read(table, cursor));
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			throw wrap(e);
		}
		return result;
	}

	/** The first matching row, or null when none match. */
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> result = findAll(selector.limit(1));
		return result.isEmpty() ? null : result.get(0);
	}

	/** The number of rows matching the selector's condition. */
	public long count(Selector selector) throws DbException {
		try {
			TableInfo table = table(selector.getEntityType());
			ensureTable(table);
			String sql = "SELECT COUNT(*) FROM `" + table.name + "`";
			if (selector.getWhere().length() > 0) {
				sql += " WHERE " + selector.getWhere();
			}
			return DatabaseUtils.longForQuery(database, sql, selector.getWhereArgs());
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public long count(Class<?> entityType) throws DbException {
		return count(Selector.from(entityType));
	}

	private void insert(Object entity) throws Exception {
		TableInfo table = table(entity.getClass());
		ensureTable(table);
		List<Field> fields = new ArrayList<Field>();
		if (!table.autoIncrement) {
			fields.add(table.id);
		}
		fields.addAll(table.columns);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		Object[] args = new Object[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				names.append(',');
				marks.append(',');
			}
			names.append('`').append(fields.get(i).getName()).append('`');
			marks.append('?');
			args[i] = fields.get(i).get(entity);
		}
		SQLiteStatement statement = compile("INSERT INTO `" + table.name + "` (" + names + ") VALUES (" + marks + ")", args);
		try {
			long rowId = statement.executeInsert();
			if (table.autoIncrement) {
				Class<?> type = table.id.getType();
				if (type == int.class || type == Integer.class) {
					table.id.set(entity, (int) rowId);
				} else {
					table.id.set(entity, rowId);
				}
			}
		} finally {
			statement.close();
		}
	}

	private void updateRow(Object entity, String[] updateColumnNames) throws Exception {
		TableInfo table = table(entity.getClass());
		ensureTable(table);
		List<Field> fields = new ArrayList<Field>();
		if (updateColumnNames == null || updateColumnNames.length == 0) {
			fields.addAll(table.columns);
		} else {
			for (String name : updateColumnNames) {
				fields.add(table.column(name));
			}
		}
		StringBuilder sets = new StringBuilder();
		Object[] args = new Object[fields.size() + 1];
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sets.append(',');
			}
			sets.append('`').append(fields.get(i).getName()).append("`=?");
			args[i] = fields.get(i).get(entity);
		}
		args[fields.size()] = idValue(table, entity);
		execute("UPDATE `" + table.name + "` SET " + sets + " WHERE `" + table.id.getName() + "`=?", args);
	}

	private static Object idValue(TableInfo table, Object entity) throws Exception {
		Object id = table.id.get(entity);
		if (id == null) {
			throw new DbException(table.name + ": primary key " + table.id.getName() + " is null");
		}
		return id;
	}

	private static Object read(TableInfo table, Cursor cursor) throws Exception {
		Constructor<?> constructor = table.type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object entity = constructor.newInstance();
		for (Field field : table.allFields) {
			int index = cursor.getColumnIndex(field.getName());
			if (index < 0) {
				continue;
			}
			Class<?> type = field.getType();
			if (cursor.isNull(index)) {
				if (!type.isPrimitive()) {
					field.set(entity, null);
				}
			} else if (type == int.class || type == Integer.class) {
				field.set(entity, cursor.getInt(index));
			} else if (type == long.class || type == Long.class) {
				field.set(entity, cursor.getLong(index));
			} else if (type == float.class || type == Float.class) {
				field.set(entity, cursor.getFloat(index));
			} else if (type == double.class || type == Double.class) {
				field.set(entity, cursor.getDouble(index));
			} else if (type == boolean.class || type == Boolean.class) {
				field.set(entity, cursor.getInt(index) != 0);
			} else {
				field.set(entity, cursor.getString(index));
			}
		}
		return entity;
	}

	private void execute(String sql, Object[] args) {
		SQLiteStatement statement = compile(sql, args);
		try {
			statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	/** Binds each value by its type (null, number, boolean as 1/0, text). */
	private SQLiteStatement compile(String sql, Object[] args) {
		SQLiteStatement statement = database.compileStatement(sql);
		for (int i = 0; i < args.length; i++) {
			DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
		}
		return statement;
	}

	private void ensureTable(TableInfo table) {
		if (createdTables.contains(table.name)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(table.name).append("` (`")
				.append(table.id.getName()).append("` ").append(sqlType(table.id.getType())).append(" PRIMARY KEY");
		if (table.autoIncrement) {
			sql.append(" AUTOINCREMENT");
		}
		for (Field field : table.columns) {
			sql.append(", `").append(field.getName()).append("` ").append(sqlType(field.getType()));
		}
		database.execSQL(sql.append(')').toString());
		createdTables.add(table.name);
	}

	private interface Write {
		void run() throws Exception;
	}

	/** Runs one write call, in a single transaction when transactions are allowed. */
	private void write(Write write) throws DbException {
		boolean transaction = allowTransaction;
		if (transaction) {
			database.beginTransaction();
		}
		try {
			write.run();
			if (transaction) {
				database.setTransactionSuccessful();
			}
		} catch (Exception e) {
			throw wrap(e);
		} finally {
			if (transaction) {
				database.endTransaction();
			}
		}
	}

	private static DbException wrap(Exception e) {
		return e instanceof DbException ? (DbException) e : new DbException(e);
	}

	private static void dropTables(SQLiteDatabase db) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
				+ " AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null);
		try {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		for (String name : names) {
			db.execSQL("DROP TABLE IF EXISTS `" + name + "`");
		}
	}

	/** The SQLite type of a supported field type; null for types that are not columns. */
	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		if (type == String.class) {
			return "TEXT";
		}
		return null;
	}

	private static TableInfo table(Class<?> entityType) throws DbException {
		TableInfo table = TABLES.get(entityType);
		if (table == null) {
			table = new TableInfo(entityType);
			TABLES.put(entityType, table);
		}
		return table;
	}

	/** The mapping of one entity class. */
	private static final class TableInfo {
		final Class<?> type;
		final String name;
		final List<Field> allFields = new ArrayList<Field>();
		/** Every column but the key. */
		final List<Field> columns = new ArrayList<Field>();
		final Field id;
		final boolean autoIncrement;

		TableInfo(Class<?> type) throws DbException {
			this.type = type;
			this.name = type.getName().replace('.', '_');
			Set<String> seen = new HashSet<String>();
			for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
				for (Field field : cls.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
							|| field.isAnnotationPresent(Transient.class) || sqlType(field.getType()) == null
							|| !seen.add(field.getName())) {
						continue;
					}
					field.setAccessible(true);
					allFields.add(field);
				}
			}
			Field key = null;
			for (Field field : allFields) {
				if (field.isAnnotationPresent(Id.class)) {
					key = field;
					break;
				}
			}
			for (int i = 0; key == null && i < allFields.size(); i++) {
				String fieldName = allFields.get(i).getName();
				if (fieldName.equals("id") || fieldName.equals("_id")) {
					key = allFields.get(i);
				}
			}
			if (key == null) {
				throw new DbException(type.getName() + " has no @Id, id or _id field");
			}
			id = key;
			Class<?> keyType = key.getType();
			autoIncrement = (keyType == int.class || keyType == Integer.class || keyType == long.class || keyType == Long.class)
					&& !key.isAnnotationPresent(NoAutoIncrement.class);
			for (Field field : allFields) {
				if (field != key) {
					columns.add(field);
				}
			}
		}

		Field column(String columnName) throws DbException {
			for (Field field : allFields) {
				if (field.getName().equals(columnName)) {
					return field;
				}
			}
			throw new DbException(name + " has no column " + columnName);
		}
	}

	public static class DaoConfig {
		private final Context context;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;

		public DaoConfig(Context context) {
			this.context = context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}
	}
}
