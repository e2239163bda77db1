// Stand-in for the Soong SQLite model library (io.vokal.soong): the SQLite database of the models.
package io.vokal.soong;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps models in SQLite, one table per model class (see {@link ModelTable}). A table is created
 * when its class is first used; columns added to a class later are added to its table.
 */
public class SoongDatabase extends SQLiteOpenHelper {

    private final Map<Class<?>, ModelTable<?>> mTables = new LinkedHashMap<>();
    private final Set<String> mReadyTables = new HashSet<>();

    public SoongDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public synchronized void addModel(Class<? extends Model> modelClass) {
        table(modelClass);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T extends Model> ModelTable<T> table(Class<T> modelClass) {
        ModelTable<T> table = (ModelTable<T>) mTables.get(modelClass);
        if (table == null) {
            table = new ModelTable<>(modelClass);
            mTables.put(modelClass, table);
        }
        return table;
    }

    /**
     * The database, with the table ready.
     */
    synchronized SQLiteDatabase open(ModelTable<?> table) {
        SQLiteDatabase db = getWritableDatabase();
        if (!mReadyTables.contains(table.mName)) {
            db.execSQL(table.createSql());
            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table.mQuotedName + ")", null);
            try {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(nameIndex));
                }
            } finally {
                cursor.close();
            }
            for (Map.Entry<String, String> column : table.columnTypes().entrySet()) {
                if (!existing.contains(column.getKey())) {
                    db.execSQL("ALTER TABLE " + table.mQuotedName + " ADD COLUMN "
                            + ModelTable.quote(column.getKey()) + " " + column.getValue());
                }
            }
            mReadyTables.add(table.mName);
        }
        return db;
    }

    public <T extends Model> Query<T> query(Class<T> modelClass) {
        return new Query<>(this, table(modelClass));
    }

    /**
     * Stores the model and sets its {@code _id}. A model already stored under its {@code _id}, or
     * a row with the same unique column values, is updated in place.
     *
     * @return the row id
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Model> long save(T model) {
        ModelTable<T> table = table((Class<T>) model.getClass());
        SQLiteDatabase db = open(table);
        android.content.ContentValues values = table.toValues(model);

        if (model._id > 0 && db.update(table.mQuotedName, values, ModelTable.quote(ModelTable.ID) + " = ?",
                new String[]{String.valueOf(model._id)}) > 0) {
            return model._id;
        }

        for (String[] columns : table.uniqueColumns()) {
            StringBuilder selection = new StringBuilder();
            String[] args = new String[columns.length];
            boolean complete = true;
            for (int i = 0; i < columns.length; i++) {
                args[i] = table.argument(model, columns[i]);
                // SQLite never treats NULLs as equal, so a null value matches no stored row.
                complete &= args[i] != null;
                selection.append(i == 0 ? "" : " AND ").append(ModelTable.quote(columns[i])).append(" = ?");
            }
            if (!complete) {
                continue;
            }
            Cursor cursor = db.query(table.mQuotedName, new String[]{ModelTable.ID}, selection.toString(), args,
                    null, null, null, "1");
            try {
                if (cursor.moveToFirst()) {
                    model._id = cursor.getLong(0);
                    db.update(table.mQuotedName, values, ModelTable.quote(ModelTable.ID) + " = ?",
                            new String[]{String.valueOf(model._id)});
                    return model._id;
                }
            } finally {
                cursor.close();
            }
        }

        model._id = db.insertOrThrow(table.mQuotedName, null, values);
        return model._id;
    }

    /**
     * Deletes the rows of the model's table that meet the condition ('?' values bound from args).
     *
     * @return the number of rows deleted
     */
    public synchronized int delete(Class<? extends Model> modelClass, String condition, String... args) {
        ModelTable<?> table = table(modelClass);
        return open(table).delete(table.mQuotedName, condition, args);
    }

    /**
     * Deletes every row of every model table.
     */
    public synchronized void clear() {
        for (ModelTable<?> table : mTables.values()) {
            open(table).delete(table.mQuotedName, null, null);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created when their model class is first used.
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (ModelTable<?> table : mTables.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + table.mQuotedName);
        }
        mReadyTables.clear();
    }
}
