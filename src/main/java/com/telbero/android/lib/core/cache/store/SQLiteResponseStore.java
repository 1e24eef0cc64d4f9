/*
 * Implements ResponseStore on one SQLite table. Each row is keyed by kind ("bytes", "page", "data"
 * or "device") and key. Each put replaces any row with the same kind and key and sets expires to
 * the current time plus ttl. Each read ignores rows whose expiry is not later than the current
 * time. Bytes are stored as they are. Pages, data and device ids are stored as a JSON array in a
 * fixed field order and read back by index. Expired rows stay in the table until the same kind and
 * key is put again.
 */
package com.telbero.android.lib.core.cache.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telbero.android.lib.core.api.ResponseStore;
import com.telbero.android.lib.core.cache.CachedBytes;
import com.telbero.android.lib.core.cache.CachedData;
import com.telbero.android.lib.core.cache.CachedDeviceId;
import com.telbero.android.lib.core.cache.CachedPage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/** One SQLite row per kind and key, expiring ttl ms after it is put; values other than bytes as a JSON array. */
class SQLiteResponseStore extends SQLiteOpenHelper implements ResponseStore {

    SQLiteResponseStore(Context context) {
        // Raising the version makes onUpgrade discard every stored entry.
        super(context, "sg_response_store.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key lets the same key exist once for each kind.
        db.execSQL("CREATE TABLE entries (kind TEXT NOT NULL, key TEXT NOT NULL, value BLOB, "
                + "ttl INTEGER NOT NULL, expires INTEGER NOT NULL, PRIMARY KEY (kind, key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored entries are discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS entries");
        onCreate(db);
    }

    @Override
    public CachedBytes getCachedBytes(String key) {
        try (Cursor cursor = find("bytes", key)) {
            // The ttl returned is the one stored, not the time left.
            return cursor.moveToFirst() ? new CachedBytes(cursor.getBlob(0), cursor.getLong(1)) : null;
        }
    }

    @Override
    public void putCachedBytes(String key, CachedBytes bytes) {
        // Worked example: ttl 60000 put at time T gives expires T+60000. The entry is found until
        // T+59999 and missed from T+60000 on; a ttl of 0 is never found.
        put("bytes", key, bytes.bytes, bytes.ttl, System.currentTimeMillis() + bytes.ttl);
    }

    @Override
    public CachedPage getCachedPage(String key) {
        JSONArray values = findValues("page", key);
        // Indexes follow putCachedPage's order: content, url, title, ttl.
        return values == null ? null : new CachedPage(text(values, 0), text(values, 1), text(values, 2), values.optLong(3));
    }

    @Override
    public void putCachedPage(String key, CachedPage page) {
        // The order here must stay in step with the indexes read in getCachedPage.
        putValues("page", key, page.ttl, System.currentTimeMillis() + page.ttl,
                page.content, page.url, page.title, page.ttl);
    }

    @Override
    public CachedData getCachedData(String key) {
        JSONArray values = findValues("data", key);
        // Indexes 0 to 5 mirror putCachedData's order: requestString, code, requestMessage,
        // content, dataRequestId, ttl.
        return values == null ? null : new CachedData(text(values, 0), values.optInt(1), text(values, 2),
                text(values, 3), text(values, 4), values.optLong(5));
    }

    @Override
    public void putCachedData(String key, CachedData data) {
        putValues("data", key, data.ttl, System.currentTimeMillis() + data.ttl, data.requestString, data.code,
                data.requestMessage, data.content, data.dataRequestId, data.ttl);
    }

    @Override
    public CachedDeviceId getDeviceId(String key, String scope) {
        // Key and scope are joined, so key "k" with scope "s" becomes "k:s". The returned scope is
        // the argument itself.
        JSONArray values = findValues("device", key + ":" + scope);
        return values == null ? null : new CachedDeviceId(text(values, 0), scope);
    }

    @Override
    public void putDeviceId(String key, CachedDeviceId deviceId) {
        // An expiry of Long.MAX_VALUE means a device id never expires; different scopes are stored
        // apart.
        putValues("device", key + ":" + deviceId.scope, 0, Long.MAX_VALUE, deviceId.id);
    }

    private static String text(JSONArray values, int index) {
        // Maps JSON null back to Java null; optString alone would return text for it.
        return values.isNull(index) ? null : values.optString(index);
    }

    private Cursor find(String kind, String key) {
        // Expiry is compared strictly against the current time at each query.
        return getReadableDatabase().rawQuery(
                "SELECT value, ttl FROM entries WHERE kind = ? AND key = ? AND expires > ?",
                new String[]{kind, key, String.valueOf(System.currentTimeMillis())});
    }

    private JSONArray findValues(String kind, String key) {
        try (Cursor cursor = find(kind, key)) {
            // Unreadable JSON is treated as a miss.
            return cursor.moveToFirst() ? new JSONArray(new String(cursor.getBlob(0), StandardCharsets.UTF_8)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private void putValues(String kind, String key, long ttl, long expires, Object... values) {
        // Null fields are written as JSON null, which text() maps back to null.
        put(kind, key, new JSONArray(Arrays.asList(values)).toString().getBytes(StandardCharsets.UTF_8), ttl, expires);
    }

    private void put(String kind, String key, byte[] value, long ttl, long expires) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("key", key);
        values.put("value", value);
        values.put("ttl", ttl);
        values.put("expires", expires);
        // CONFLICT_REPLACE overwrites any existing row with the same kind and key.
        getWritableDatabase().insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
