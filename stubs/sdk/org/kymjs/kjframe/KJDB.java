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

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.kymjs.kjframe.database.DaoConfig;
import org.kymjs.kjframe.database.utils.TableInfo;

public class KJDB {
	private final SQLiteOpenHelper helper;
	private final Set<String> madeTables = new HashSet<String>();

	private KJDB(DaoConfig config) {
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

	/** Opens (creating if needed) the database file that config names; the stand-in keeps no log. */
	public static KJDB create(DaoConfig config, String tag) {
		return new KJDB(config);
	}

	/** Inserts a row; throws when a row with the same key exists. */
	public void save(Object entity) {
		TableInfo info = table(entity.getClass());
		db().insertOrThrow(quote(info.getTableName()), null, values(info, entity, true));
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
		db().delete(quote(info.getTableName()), quote(key.getName()) + " = ?", new String[] { keyArg(id) });
	}

	/** Deletes the rows matching where (an SQL condition, run as given). */
	public void deleteByWhere(Class<?> clz, String where) {
		TableInfo info = table(clz);
		db().delete(quote(info.getTableName()), where, null);
	}

	/** Runs one SQL statement (the app passes an UPDATE) as given. */
	public void findDbModelBySQL(String sql) {
		// The library's method of this name runs the SQL as a query and returns the first row as a
		// DbModel, while this stub only executes the statement with execSQL and returns nothing.
		db().execSQL(sql);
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
				sb.append(i == 0 ? "" : ", ").append(quote(f.getName())).append(' ').append(TableInfo.sqlType(f.getType()));
				if (f.equals(info.getIdField())) {
					sb.append(" PRIMARY KEY NOT NULL");
				}
			}
			sb.append(')');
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
			} else {
				cv.put(name, (Long) v);
			}
		}
		return cv;
	}

	private <T> List<T> query(Class<T> clz, TableInfo info, String sql, String[] args) {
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
		if (c.isNull(i)) {
			set(f, o, null);
		} else {
			set(f, o, f.getType() == String.class ? c.getString(i) : Long.valueOf(c.getLong(i)));
		}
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
			f.set(o, v);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}
}
