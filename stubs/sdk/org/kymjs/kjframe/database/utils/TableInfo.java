/* Stand-in for the KJFrame library's TableInfo (not available from any registry): how the
 * stand-in KJDB maps an entity class to a table. The table is named after the class's full name
 * with dots replaced by underscores; each plain non-static, non-transient field declared by the
 * class whose type is String or Long (the types the app's entities hold) is a column of the same
 * name; other fields are not stored. The field annotated @Id, else a field named "id", is the
 * primary key. */
package org.kymjs.kjframe.database.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.kymjs.kjframe.database.annotate.Id;

public class TableInfo {
	private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<Class<?>, TableInfo>();

	private final String tableName;
	private final List<Field> columns;
	private final Field idField;

	private TableInfo(Class<?> clz) {
		tableName = clz.getName().replace('.', '_').replace('$', '_');
		List<Field> list = new ArrayList<Field>();
		Field annotated = null;
		Field named = null;
		for (Field f : clz.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
					|| sqlType(f.getType()) == null) {
				continue;
			}
			f.setAccessible(true);
			list.add(f);
			if (annotated == null && f.isAnnotationPresent(Id.class)) {
				annotated = f;
			}
			if (named == null && f.getName().equals("id")) {
				named = f;
			}
		}
		columns = Collections.unmodifiableList(list);
		idField = annotated != null ? annotated : named;
	}

	public static TableInfo get(Class<?> clz) {
		TableInfo info = CACHE.get(clz);
		if (info == null) {
			info = new TableInfo(clz);
			CACHE.put(clz, info);
		}
		return info;
	}

	public String getTableName() {
		return tableName;
	}

	/** The stored fields, in declaration order. */
	public List<Field> getColumns() {
		return columns;
	}

	/** The key field, or null when the class has neither an @Id field nor a field named "id". */
	public Field getIdField() {
		return idField;
	}

	/** SQLite column type for a field type: TEXT or INTEGER, or null when it is not stored. */
	public static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		return t == Long.class ? "INTEGER" : null;
	}
}
