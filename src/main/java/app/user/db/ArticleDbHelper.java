/*
 * Stores which articles a user has marked as rows of user id, article id and record type in one
 * SQLite table. It offers add, remove, single lookup and list-by-type. Every method opens the
 * database through the helper and closes it in a finally block, so no connection stays open
 * between calls and each call opens it again.
 */
package app.user.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地记录用户点赞、收藏过的文章：一行 (uid, articleId, type)，type 为 "articleLike" 或 "articleCollect"
 */
public class ArticleDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "article_state.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "article_record";

    public ArticleDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique constraint, so adding the same triple twice stores two rows;
        // removeRecord deletes every copy and findRecord returns the first.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, article_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored records and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addRecord(String uid, String articleId, String type) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("article_id", articleId);
        values.put("type", type);
        try {
            getWritableDatabase().insert(TABLE, null, values);
        } finally {
            close();
        }
    }

    public void removeRecord(String uid, String articleId, String type) {
        try {
            getWritableDatabase().delete(TABLE, "uid = ? AND article_id = ? AND type = ?",
                    new String[]{uid, articleId, type});
        } finally {
            close();
        }
    }

    /**
     * The argument order here is type first, unlike addRecord and removeRecord, which take uid
     * first.
     */
    public ArticleRecord findRecord(String type, String uid, String articleId) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"uid", "article_id"},
                "uid = ? AND article_id = ? AND type = ?", new String[]{uid, articleId, type}, null, null, null);
        try {
            // Returns null when no row matches; column 0 is uid and column 1 is article id,
            // matching the projection order.
            return cursor.moveToFirst() ? new ArticleRecord(cursor.getString(0), cursor.getString(1)) : null;
        } finally {
            cursor.close();
            close();
        }
    }

    /**
     * Lists the records of the given type for every user, not just one; a type with no rows gives
     * an empty list, never null.
     */
    public List<ArticleRecord> queryAll(String type) {
        List<ArticleRecord> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"uid", "article_id"},
                "type = ?", new String[]{type}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                records.add(new ArticleRecord(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
            close();
        }
        return records;
    }

    public static class ArticleRecord {
        private final String uid;
        private final String articleId;

        public ArticleRecord(String uid, String articleId) {
            this.uid = uid;
            this.articleId = articleId;
        }

        public String getUid() {
            return uid;
        }

        public String getArticleId() {
            return articleId;
        }
    }
}
