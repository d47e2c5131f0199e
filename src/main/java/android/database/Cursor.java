/*
 * Serves a fixed list of column names and a list of row arrays through a cursor that tracks a
 * single current row index. Navigation methods all go through moveToPosition, which clamps the
 * index, and every typed getter reads the current row via valueAt. That means a move that lands on
 * a real row must come before any getter. Getters convert stored values leniently, mapping null or
 * unparsable numbers to zero.
 */
package android.database;

import java.io.Closeable;
import java.util.List;

/** Android-like Cursor backed by in-memory row arrays. */
public final class Cursor implements Closeable {

    private final List<String> columns;
    private final List<Object[]> rows;
    /**
     * Starts at -1, before the first row; moveToPosition keeps it within -1 to getCount().
     */
    private int pos = -1;

    public Cursor(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    // ------------------------------------------------------------- navigation
    public int getCount() { return rows.size(); }
    public int getPosition() { return pos; }
    public int getColumnCount() { return columns.size(); }
    public String[] getColumnNames() { return columns.toArray(new String[0]); }
    public boolean isAfterLast() { return pos >= rows.size(); }
    public boolean isBeforeFirst() { return pos < 0; }

    public boolean moveToNext() { return moveToPosition(pos + 1); }
    public boolean moveToFirst() { return moveToPosition(0); }
    public boolean moveToLast() { return moveToPosition(rows.size() - 1); }
    public boolean moveToPrevious() { return moveToPosition(pos - 1); }
    public boolean moveToPosition(int p) {
        // Out-of-range targets park one step outside the rows: with 3 rows, p=5 sets pos to 3
        // (after last) and returns false, and p=-4 sets pos to -1.
        pos = Math.max(-1, Math.min(p, rows.size()));
        return pos >= 0 && pos < rows.size();
    }

    public int getColumnIndex(String name) {
        // Column lookup ignores case, and the first match wins when names repeat.
        for (int i = 0; i < columns.size(); i++) if (columns.get(i).equalsIgnoreCase(name)) return i;
        return -1;
    }
    public int getColumnIndexOrThrow(String name) {
        int i = getColumnIndex(name);
        if (i < 0) throw new IllegalArgumentException("column '" + name + "' does not exist");
        return i;
    }
    public String getColumnName(int i) { return columns.get(i); }

    // ----------------------------------------------------------------- access
    private Object valueAt(int i) { return rows.get(pos)[i]; }

    public boolean isNull(int i) { return valueAt(i) == null; }

    public String getString(int i) {
        Object x = valueAt(i);
        if (x == null) return null;
        if (x instanceof byte[]) return new String((byte[]) x);
        // Whole doubles print without a fraction, so 3.0 gives "3"; NaN fails the equality test
        // and falls through to "NaN".
        if (x instanceof Double d && d == Math.floor(d) && !Double.isInfinite(d)) return Long.toString((long) (double) d);
        return x.toString();
    }
    public long getLong(int i) {
        Object x = valueAt(i);
        if (x == null) return 0;
        if (x instanceof Number n) return n.longValue();
        try { return Long.parseLong(x.toString()); } catch (NumberFormatException e) {
            // Decimal text is truncated toward zero, so "2.9" yields 2; any other text yields 0.
            try { return (long) Double.parseDouble(x.toString()); } catch (NumberFormatException e2) { return 0; }
        }
    }
    /**
     * The narrowing cast keeps only the low bits, so longs beyond int range wrap.
     */
    public int getInt(int i) { return (int) getLong(i); }
    public short getShort(int i) { return (short) getLong(i); }

    public double getDouble(int i) {
        Object x = valueAt(i);
        if (x == null) return 0;
        if (x instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(x.toString()); } catch (NumberFormatException e) { return 0; }
    }
    public float getFloat(int i) { return (float) getDouble(i); }
    public byte[] getBlob(int i) {
        Object x = valueAt(i);
        if (x == null) return null;
        if (x instanceof byte[]) return (byte[]) x;
        // Non-byte values are encoded with the platform default charset.
        return x.toString().getBytes();
    }

    /**
     * Closing does nothing, so the cursor remains readable afterward.
     */
    @Override public void close() {}
}
