/* Stand-in for the KJFrame library's KJDB (not available from any registry): a small object store
 * on Android's SQLite. Each entity class gets a table, created on first use, whose shape
 * database.utils.TableInfo gives (a column per plain field, the @Id field or "id" as primary key).
 * Rows are read back into new instances made with the class's no-argument constructor.
 * Where-clauses and SQL given by the caller are run as given; the values this class writes itself
 * go in as bound arguments. */
package org.kymjs.kjframe;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.kymjs.kjframe.database.DaoConfig;
import org.kymjs.kjframe.database.utils.TableInfo;

public class KJDB {
	private final SQLiteOpenHelper helper;
	private final boolean debug;
	private final String tag;
	private final Set<String> madeTables = new HashSet<String>();

	private KJDB(DaoConfig config, String tag) {
		this.debug = config.isDebug();
		this.tag = tag == null ? "KJDB" : tag;
		this.helper = new SQLiteOpenHelper(config.getContext(), config.getDbName(), null,
				config.getDbVersion()) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Tables are made from the entity classes when first used.
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// The app only ever uses version 1: nothing to migrate.
			}
		};
	}

	/** Opens (creating if needed) the database file that config names; tag labels debug logs. */
	public static KJDB create(DaoConfig config, String tag) {
		return new KJDB(config, tag);
	}

	/** Inserts a row; throws when a row with the same key exists. */
	public void save(Object entity) {
		TableInfo info = table(entity.getClass());
		ContentValues cv = values(info, entity, true);
		log("insert into " + info.getTableName() + " " + cv);
		long rowId = db().insertOrThrow(quote(info.getTableName()), null, cv);
		Field key = info.getIdField();
		// A numeric key left null takes the number SQLite gave the row.
		if (key != null && (key.getType() == Long.class || key.getType() == Integer.class)
				&& get(key, entity) == null) {
			set(key, entity, Long.valueOf(rowId));
		}
	}

	/** Overwrites the row with the entity's key with the entity's fields. */
	public void update(Object entity) {
		TableInfo info = table(entity.getClass());
		Field key = keyOf(info);
		Object id = get(key, entity);
		if (id == null) {
			throw new IllegalArgumentException("update of " + entity.getClass().getName() + " without a key");
		}
		ContentValues cv = values(info, entity, false);
		log("update " + info.getTableName() + " " + cv + " where " + key.getName() + " = " + id);
		db().update(quote(info.getTableName()), cv, quote(key.getName()) + " = ?", new String[] { keyArg(id) });
	}

	public <T> List<T> findAll(Class<T> clz) {
		return findAllByWhere(clz, null);
	}

	/** The row whose key is id, or null. */
	public <T> T findById(Object id, Class<T> clz) {
		if (id == null) {
			return null;
		}
		TableInfo info = table(clz);
		String sql = "SELECT * FROM " + quote(info.getTableName()) + " WHERE " + quote(keyOf(info).getName()) + " = ?";
		List<T> list = query(clz, info, sql, new String[] { keyArg(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	/** Rows matching where (an SQL condition, run as given); every row when where is empty. */
	public <T> List<T> findAllByWhere(Class<T> clz, String where) {
		TableInfo info = table(clz);
		String sql = "SELECT * FROM " + quote(info.getTableName());
		if (where != null && where.trim().length() > 0) {
			sql += " WHERE " + where;
		}
		return query(clz, info, sql, null);
	}

	public void deleteById(Class<?> clz, Object id) {
		if (id == null) {
			return;
		}
		TableInfo info = table(clz);
		Field key = keyOf(info);
		log("delete from " + info.getTableName() + " where " + key.getName() + " = " + id);
		db().delete(quote(info.getTableName()), quote(key.getName()) + " = ?", new String[] { keyArg(id) });
	}

	/** Deletes the rows matching where (an SQL condition, run as given). */
	public void deleteByWhere(Class<?> clz, String where) {
		TableInfo info = table(clz);
		log("delete from " + info.getTableName() + " where " + where);
		db().delete(quote(info.getTableName()), where, null);
	}

	/**
	 * Runs one SQL statement as given. A SELECT gives its first row (column name to text, or null
	 * when no row matches); any other statement is executed and gives null.
	 */
	public Map<String, String> findDbModelBySQL(String sql) {
		log(sql);
		if (!sql.trim().toLowerCase().startsWith("select")) {
			db().execSQL(sql);
			return null;
		}
		Cursor c = db().rawQuery(sql, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Map<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
			}
			return row;
		} finally {
			c.close();
		}
	}

	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/** The class's table info, creating its table the first time. */
	private synchronized TableInfo table(Class<?> clz) {
		TableInfo info = TableInfo.get(clz);
		if (!madeTables.contains(info.getTableName())) {
			if (info.getColumns().isEmpty()) {
				throw new IllegalArgumentException(clz.getName() + " has no field that can be stored");
			}
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sb.append(quote(info.getTableName())).append(" (");
			for (int i = 0; i < info.getColumns().size(); i++) {
				Field f = info.getColumns().get(i);
				String type = TableInfo.sqlType(f.getType());
				sb.append(i == 0 ? "" : ", ").append(quote(f.getName())).append(' ').append(type);
				if (f.equals(info.getIdField())) {
					// INTEGER PRIMARY KEY is SQLite's row number and is never null; other keys must be given.
					sb.append("INTEGER".equals(type) ? " PRIMARY KEY" : " PRIMARY KEY NOT NULL");
				}
			}
			sb.append(')');
			log(sb.toString());
			db().execSQL(sb.toString());
			madeTables.add(info.getTableName());
		}
		return info;
	}

	private static Field keyOf(TableInfo info) {
		if (info.getIdField() == null) {
			throw new IllegalStateException(info.getTableName() + " has no key field (@Id or id)");
		}
		return info.getIdField();
	}

	private static String keyArg(Object id) {
		if (id instanceof Boolean) {
			return ((Boolean) id).booleanValue() ? "1" : "0";
		}
		return String.valueOf(id);
	}

	private static ContentValues values(TableInfo info, Object entity, boolean withKey) {
		ContentValues cv = new ContentValues();
		Field key = info.getIdField();
		for (Field f : info.getColumns()) {
			Object v = get(f, entity);
			if (f.equals(key) && (!withKey || v == null)) {
				continue;
			}
			String name = f.getName();
			if (v == null) {
				cv.putNull(name);
			} else if (v instanceof String) {
				cv.put(name, (String) v);
			} else if (v instanceof Boolean) {
				cv.put(name, ((Boolean) v).booleanValue() ? 1L : 0L);
			} else if (v instanceof Double || v instanceof Float) {
				cv.put(name, ((Number) v).doubleValue());
			} else {
				cv.put(name, ((Number) v).longValue());
			}
		}
		return cv;
	}

	private <T> List<T> query(Class<T> clz, TableInfo info, String sql, String[] args) {
		log(sql);
		List<T> list = new ArrayList<T>();
		Cursor c = db().rawQuery(sql, args);
		try {
			Constructor<T> make = clz.getDeclaredConstructor();
			make.setAccessible(true);
			while (c.moveToNext()) {
				T o = make.newInstance();
				for (Field f : info.getColumns()) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0) {
						read(c, i, f, o);
					}
				}
				list.add(o);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make a " + clz.getName(), e);
		} finally {
			c.close();
		}
		return list;
	}

	private static void read(Cursor c, int i, Field f, Object o) {
		Class<?> t = f.getType();
		if (c.isNull(i)) {
			if (!t.isPrimitive()) {
				set(f, o, null);
			}
			return;
		}
		Object v;
		if (t == String.class) {
			v = c.getString(i);
		} else if (t == int.class || t == Integer.class) {
			v = Integer.valueOf(c.getInt(i));
		} else if (t == long.class || t == Long.class) {
			v = Long.valueOf(c.getLong(i));
		} else if (t == short.class || t == Short.class) {
			v = Short.valueOf(c.getShort(i));
		} else if (t == byte.class || t == Byte.class) {
			v = Byte.valueOf((byte) c.getInt(i));
		} else if (t == boolean.class || t == Boolean.class) {
			v = Boolean.valueOf(c.getLong(i) != 0);
		} else if (t == float.class || t == Float.class) {
			v = Float.valueOf(c.getFloat(i));
		} else {
			v = Double.valueOf(c.getDouble(i));
		}
		set(f, o, v);
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field f, Object o, Object v) {
		try {
			if (v instanceof Long && (f.getType() == int.class || f.getType() == Integer.class)) {
				v = Integer.valueOf(((Long) v).intValue());
			}
			f.set(o, v);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private void log(String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}
}
