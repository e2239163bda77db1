// Stand-in for the Soong SQLite model library (io.vokal.soong): walks query results as models.
package io.vokal.soong;

import android.database.Cursor;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads one model per row of an open cursor. Call {@link #close()} when done.
 */
public class CursorObjectIterator<T extends Model> implements Iterator<T>, Iterable<T>, Closeable {

    private final Cursor mCursor;
    private final ModelTable<T> mTable;

    CursorObjectIterator(Cursor cursor, ModelTable<T> table) {
        mCursor = cursor;
        mTable = table;
    }

    @Override
    public boolean hasNext() {
        return !mCursor.isClosed() && mCursor.getPosition() < mCursor.getCount() - 1;
    }

    @Override
    public T next() {
        if (!hasNext() || !mCursor.moveToNext()) {
            throw new NoSuchElementException();
        }
        return mTable.fromCursor(mCursor);
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public void close() {
        mCursor.close();
    }
}
