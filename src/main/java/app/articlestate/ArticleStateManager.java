/*
 * Keeps the current user's liked and collected article ids in memory and writes single changes to
 * the local article database. init takes the uid from LoginSession, clears both sets and starts
 * LoadTask. LoadTask fills the sets from the "articleLike" and "articleCollect" tables on a
 * background thread and sets loaded when it finishes. The sets and uid are static, so all code
 * using the singleton sees the same values.
 */
package app.articlestate;

import android.content.Context;
import android.os.AsyncTask;

import app.net.LoginSession;
import app.user.db.ArticleDbHelper;

import java.util.HashSet;
import java.util.List;

public class ArticleStateManager {
    public static String currentUid;
    /**
     * Filled only by loadLikesAndCollects; addRecord and removeRecord change the database but not
     * these sets.
     */
    public static HashSet<String> likedArticleIds = new HashSet<String>();
    public static HashSet<String> collectedArticleIds = new HashSet<String>();
    private static ArticleStateManager instance = new ArticleStateManager();
    private Context context;
    private LoadTask loadTask;
    public boolean loaded = false;

    public static ArticleStateManager getInstance() {
        return instance;
    }

    /**
     * Looks the record up first so that the same uid, article and table is never stored twice. A
     * null context does nothing.
     */
    public void addRecord(Context ctx, String table, String articleId) {
        if (ctx == null) return;
        ArticleDbHelper.ArticleRecord record;
        ArticleDbHelper dbHelper = new ArticleDbHelper(ctx);
        record = dbHelper.findRecord(table, currentUid, articleId);
        if(record == null)
            dbHelper.addRecord(currentUid, articleId, table);
    }

    public void removeRecord(Context ctx, String table, String articleId) {
        if (ctx == null) return;
        ArticleDbHelper.ArticleRecord record;
        ArticleDbHelper dbHelper = new ArticleDbHelper(ctx);
        record = dbHelper.findRecord(table, currentUid, articleId);
        if(record != null) {
            dbHelper.removeRecord(currentUid, articleId, table);
        }
    }

    /**
     * Reads every row of each table and keeps only those whose uid equals currentUid. LoadTask
     * calls it on its background thread.
     */
    public void loadLikesAndCollects(Context ctx) {
        ArticleDbHelper dbHelper = new ArticleDbHelper(ctx);
        List<ArticleDbHelper.ArticleRecord> recordList = dbHelper.queryAll("articleLike");
        for (ArticleDbHelper.ArticleRecord rec : recordList){
            if(rec.getUid().equals(currentUid))
                likedArticleIds.add(rec.getArticleId());
        }
        recordList = dbHelper.queryAll("articleCollect");
        for (ArticleDbHelper.ArticleRecord rec : recordList){
            if(rec.getUid().equals(currentUid))
                collectedArticleIds.add(rec.getArticleId());
        }
    }

    public void init(Context ctx) {
        context = ctx;
        // With no session or no uid, init returns before clearing the sets or starting a load.
        if (LoginSession.getInstance() == null) {
            return;
        }
        currentUid = LoginSession.getInstance().getUid();
        if (currentUid == null) {
            return;
        }

        likedArticleIds.clear();
        collectedArticleIds.clear();
        loadTask = new LoadTask();
        loadTask.execute(new Void[]{null});
    }

    public class LoadTask extends AsyncTask<Void, Void, Boolean> {
        public Boolean doInBackground(Void... params) {
            try {
                loadLikesAndCollects(context);
                return Boolean.TRUE;
            } catch (Exception ex) {
                return Boolean.FALSE;
            }
        }

        /**
         * loaded becomes true even when doInBackground returned FALSE, so it means the load has
         * ended, not that it succeeded.
         */
        public void onPostExecute(Boolean result) {
            loadTask = null;
            loaded = true;
        }

        public void onCancelled() {
            loadTask = null;
        }
    }

}
