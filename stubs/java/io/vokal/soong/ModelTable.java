// Stand-in for the Soong SQLite model library (io.vokal.soong): maps a model class to its table.
package io.vokal.soong;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import io.vokal.soong.annotation.Unique;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one model class, named after the class. Each non-static, non-transient field of a
 * supported type (String, boolean, the integer and floating point types and their boxes, byte[])
 * declared by the class or a superclass below {@link Model} is a column named after the field.
 * Booleans are stored as the text 'true' or 'false', so that a condition such as
 * {@code seen <> 'true'} reads as written. Fields of other types are not stored.
 */
final class ModelTable<T extends Model> {

    static final String ID = "_id";

    // Makes instances of classes without a no-argument constructor.
    private static final Gson INSTANCE_MAKER = new Gson();

    final Class<T> mModelClass;
    final String mName;
    final String mQuotedName;
    private final Map<String, Field> mColumns = new LinkedHashMap<>();
    private final List<String[]> mUniqueColumns = new ArrayList<>();

    ModelTable(Class<T> modelClass) {
        mModelClass = modelClass;
        mName = modelClass.getSimpleName();
        mQuotedName = quote(mName);

        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || columnType(field.getType()) == null || ID.equals(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                mColumns.put(field.getName(), field);
                if (field.isAnnotationPresent(Unique.class)) {
                    addUnique(new String[]{field.getName()});
                }
            }
        }
        Unique unique = modelClass.getAnnotation(Unique.class);
        if (unique != null && unique.columns().length > 0) {
            addUnique(unique.columns());
        }
    }

    private void addUnique(String[] columns) {
        // A constraint naming a column that is not stored is left out.
        for (String column : columns) {
            if (!mColumns.containsKey(column)) {
                return;
            }
        }
        for (String[] existing : mUniqueColumns) {
            if (Arrays.equals(existing, columns)) {
                return;
            }
        }
        mUniqueColumns.add(columns);
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String columnType(Class<?> type) {
        if (type == String.class || type == boolean.class || type == Boolean.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    Map<String, String> columnTypes() {
        Map<String, String> types = new LinkedHashMap<>();
        for (Map.Entry<String, Field> column : mColumns.entrySet()) {
            types.put(column.getKey(), columnType(column.getValue().getType()));
        }
        return types;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mQuotedName)
                .append(" (").append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, String> column : columnTypes().entrySet()) {
            sql.append(", ").append(quote(column.getKey())).append(' ').append(column.getValue());
        }
        for (String[] columns : mUniqueColumns) {
            sql.append(", UNIQUE (");
            for (int i = 0; i < columns.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(quote(columns[i]));
            }
            sql.append(')');
        }
        return sql.append(')').toString();
    }

    List<String[]> uniqueColumns() {
        return mUniqueColumns;
    }

    /**
     * The value of a column as SQL text, for use as a bound argument; null for a null value.
     */
    String argument(T model, String column) {
        Object value = get(mColumns.get(column), model);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "true" : "false";
        }
        return String.valueOf(value);
    }

    ContentValues toValues(T model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : mColumns.entrySet()) {
            String key = quote(column.getKey());
            Object value = get(column.getValue(), model);
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Boolean) {
                values.put(key, ((Boolean) value) ? "true" : "false");
            } else if (value instanceof Double || value instanceof Float) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            }
        }
        return values;
    }

    T fromCursor(Cursor cursor) {
        T model = newInstance();
        int idIndex = cursor.getColumnIndex(ID);
        if (idIndex >= 0) {
            model._id = cursor.getLong(idIndex);
        }
        for (Map.Entry<String, Field> column : mColumns.entrySet()) {
            int index = cursor.getColumnIndex(column.getKey());
            if (index < 0) {
                continue;
            }
            Field field = column.getValue();
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                if (type.isPrimitive()) {
                    continue;
                }
                value = null;
            } else if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == boolean.class || type == Boolean.class) {
                String text = cursor.getString(index);
                value = "true".equalsIgnoreCase(text) || "1".equals(text);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else if (type == byte.class || type == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else {
                value = cursor.getBlob(index);
            }
            set(field, model, value);
        }
        return model;
    }

    /**
     * Uses the class's no-argument constructor where it has one. A class without one is made
     * without running a constructor, so its fields start at their defaults.
     */
    private T newInstance() {
        try {
            Constructor<T> constructor = mModelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            return INSTANCE_MAKER.fromJson("{}", mModelClass);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + mModelClass.getName(), e);
        }
    }

    private static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
