// Stand-in for the Soong SQLite model library (io.vokal.soong): a query on one model's table.
package io.vokal.soong;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conditions are SQL over the column (field) names, with '?' for each value, which is bound as a
 * parameter. {@code where} and {@code and} both add a condition; all conditions must hold.
 */
public class Query<T extends Model> {

    private final SoongDatabase mDatabase;
    private final ModelTable<T> mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();

    Query(SoongDatabase database, ModelTable<T> table) {
        mDatabase = database;
        mTable = table;
    }

    public Query<T> where(String condition, String... args) {
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append('(').append(condition).append(')');
        Collections.addAll(mArgs, args);
        return this;
    }

    public Query<T> and(String condition, String... args) {
        return where(condition, args);
    }

    /**
     * The matching models, read as the iterator advances. The caller closes it.
     */
    public CursorObjectIterator<T> iterable() {
        Cursor cursor = mDatabase.open(mTable).query(mTable.mQuotedName, null,
                mSelection.length() > 0 ? mSelection.toString() : null,
                mArgs.toArray(new String[mArgs.size()]), null, null, ModelTable.quote(ModelTable.ID));
        return new CursorObjectIterator<>(cursor, mTable);
    }

    /**
     * All matching models, in the order they were first stored.
     */
    public List<T> list() {
        List<T> models = new ArrayList<>();
        CursorObjectIterator<T> iterator = iterable();
        try {
            while (iterator.hasNext()) {
                models.add(iterator.next());
            }
        } finally {
            iterator.close();
        }
        return models;
    }
}
