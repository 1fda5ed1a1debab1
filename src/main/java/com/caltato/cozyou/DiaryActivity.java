/*
 * Shows the signed-in user's diary entries as a paged list, with pull-up loading, long-press
 * deletion and a button that opens the diary publishing screen. onCreate sets up a custom action
 * bar, then initData shows the progress view and calls loadDiaryList, then initView wires the back
 * and publish buttons. loadDiaryList and deleteDiary each send an OkHttp request and then poll a
 * volatile status field until the callback writes a result. diaryModel holds the fetched articles
 * and a paging cursor; loading, appending and deleting all read or change it. firstLoad decides
 * when the list view is created and which placeholder view a failure shows.
 */
package com.caltato.cozyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.donkingliang.labels.LabelsView;
import com.stone.card.library.CardSlidePanel;
import com.zhengyi.library.PulmListView;
import app.adapters.MomentAdapter2;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.feed.DisplayUtils;
import app.net.ApiResponse;
import app.net.ArticleFeed;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的日记
 */
public class DiaryActivity extends AppCompatActivity {

    private static final String TAG = "DiaryActivity";

    private ImageView diaryImageView;
    ViewPager viewPager;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; the pull-up loader uses it to run the next page load 2000 ms later.
     */
    private Handler handler = new Handler();
    /**
     * Status code of the last list response at or above 300; loadDiaryList checks it for 302 to
     * choose the empty view over the error view on the first load.
     */
    private int mStatusCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initData and initView, which look up views in this layout.
        setContentView(R.layout.activity_diary);

        setCustomActionBar();
        initData();
        initView();
    }

    /**
     * Inflates actionbar_diary and makes it fill the whole support action bar, hiding the title;
     * getSupportActionBar must return non-null, so the theme has to provide an action bar.
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customActionBarView = inflater.inflate(R.layout.actionbar_diary, null);


        ActionBar ab = getSupportActionBar();


        ab.setCustomView(customActionBarView, lp);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setElevation(0);

        // The custom view's parent is cast to Toolbar; clearing its padding and content insets
        // lets the custom bar span edge to edge.
        Toolbar parent = (Toolbar) customActionBarView.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);


        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();

    }

    private View progressView;
    private View errorView;
    private View zeroView;

    /**
     * Looks up the progress, error and zero views first, since loadDiaryList toggles them once the
     * first request finishes.
     */
    private void initData() {
        progressView = findViewById(R.id.diary_progress);
        errorView = findViewById(R.id.errorView);
        zeroView = findViewById(R.id.zeroView);

        //显示进度条
        setProgressVisible(true);

        //加载日志列表
        loadDiaryList();
    }

    //显示或隐藏进度条
    private void setProgressVisible(boolean b) {
        // GONE rather than INVISIBLE, so the hidden progress view takes no layout space.
        progressView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    //列表页控件
    private PulmListView listView;
    private MomentAdapter2 listAdapter;
    private View loadingFooter;
    private View emptyPlaceholder;
    private View headerView;

    /**
     * Called only after the first successful load; the adapter is given diaryModel.articles
     * itself, so later appends and removals show after notifyDataSetChanged.
     */
    private void initListView() {
        listView = (PulmListView) findViewById(R.id.diary_listview);
        listAdapter = new MomentAdapter2(this, diaryModel.articles);
        listView.setAdapter(listAdapter);

        //更多加载监听
        listView.setOnPullUpLoadMoreListener(new PulmListView.OnPullUpLoadMoreListener() {

            @Override
            public void onPullUpLoadMore() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //加载前的条目数
                        int oldLength = diaryModel.articles.size();

                        //加载当前页数据
                        loadDiaryList();

                        //加载后的条目数
                        int newLength = diaryModel.articles.size();
                        // View over the range just appended, from the old size to the new size.
                        List<ArticleFeed.Article> newArticles = diaryModel.articles.subList(oldLength, newLength);

                        // Marks the end of the list when fewer than pageSize items arrived
                        // (including none) and the request was answered, whether successful or a
                        // status of 300 or above; a network or parse failure leaves loading open.
                        // Example: 20 items before, 6 added, success gives 6 < 10, so isLoadedAll
                        // is true.
                        boolean isLoadedAll = (newLength == oldLength || newLength - oldLength < pageSize)
                                && (listStatus == STATUS_NODATA || listStatus == STATUS_SUCCESS);
                        listView.onFinishLoading(isLoadedAll, null, false);
                        listAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });

        //长按删除
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DiaryActivity.this);

                builder.setMessage("要删除本条日记吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Guards the removal against an empty list.
                        if (diaryModel.articles.size() > 0) {
                            String articleId = diaryModel.articles.get(position).articleId;

                            // If the deleted entry is the current paging cursor, the cursor moves
                            // to the entry before it, or to "0" when it was the only one. Example:
                            // entries A, B, C with cursor C; deleting C at position 2 sets the
                            // cursor to B, so the next page starts after B.
                            String cursor = diaryModel.getLastId();
                            if(cursor.equals(articleId)){
                                cursor = (diaryModel.articles.size() == 1) ? "0" : diaryModel.articles.get(position-1).articleId;
                                diaryModel.setLastId(cursor);
                            }
                            // The entry leaves the local list before the delete request is sent.
                            diaryModel.articles.remove(position);

                            deleteDiary(articleId);
                        }
                        listAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });

                AlertDialog b = builder.create();
                b.show();

                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });

    }

    //我的日志列表
    private ArticleFeed diaryModel = new ArticleFeed();
    /**
     * Volatile because the OkHttp callback thread writes it while the waiting loop in
     * loadDiaryList reads it.
     */
    private volatile int listStatus = 0;        //0=复位状态，1=请求成功，2=请求失败，3=返回错误状态码
    private ImageButton rightBtn;
    private ImageView mBackImage;

    private void initView() {
        // 返回键
        mBackImage = (ImageView) findViewById(R.id.left);
        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes with RESULT_OK and an empty intent for whichever screen started this
                // one.
                Intent data = new Intent();
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        //发布日记
        rightBtn = (ImageButton) findViewById(R.id.right);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens PublishDiaryActivity and finishes this screen.
                Intent intent = new Intent(DiaryActivity.this, PublishDiaryActivity.class);
                DiaryActivity.this.startActivity(intent);
                DiaryActivity.this.finish();
            }
        });

    }

    /**
     * Reacts only to the error view: shows the progress view again and repeats the load from the
     * current cursor.
     */
    public void onClick(View view) {
        //重新加载
        if (view.getId() == R.id.errorView) {
            setProgressVisible(true);
            loadDiaryList();
        }

    }

    //自定义加载更多控件
    private View createLoadMoreView() {
        // Inflated with the list as parent for its layout params but not attached; the caller must
        // add it.
        return LayoutInflater.from(this).inflate(R.layout.custom_load_more_view, listView, false);
    }

    private int index;
    int loadType;
    private ProgressBar imageProgressBar;
    private ImageView topImageView;
    private TextView titleView;
    private LabelsView labelsView;
    private ImageView leftIconView;
    private TextView leftTextView;
    private ImageView rightIconView;
    private TextView rightTextView;
    private ImageView bottomIconView;
    private TextView bottomTextView;
    private EditText inputEdit;
    private Button confirmButton;
    private TextView errorText;

    private Dialog dialog;

    CardSlidePanel cardPanel;

    /**
     * Shows a centered toast and reveals errorText, which the failed-load listener in reload makes
     * tappable for a retry.
     */
    private void showImageError() {
        Toast toast = Toast.makeText(this, getString(R.string.error_invalid_image), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        errorText.setVisibility(View.VISIBLE);
    }

    String imageUrl;

    private void stopProgress() {
        imageProgressBar.setVisibility(View.GONE);
    }

    private void reload() {
        errorText.setVisibility(View.GONE);
        imageProgressBar.setVisibility(View.VISIBLE);
        String.valueOf(System.currentTimeMillis());
        // Loads imageUrl into diaryImageView; both listener methods return false, so Glide still
        // delivers the error or the drawable to the target itself.
        Glide.with(this)
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showImageError();
                        stopProgress();
                        // Tapping the error text starts the same request again through reload.
                        errorText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reload();
                            }
                        });
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        stopProgress();
                        // The image is resized only when loadType is 3.
                        if(loadType==3){
                            adjustImageLayout();
                        }
                        errorText.setVisibility(View.GONE);
                        return false;
                    }
                })
                .apply(AppUtils.defaultOptions)
                .into((ImageView) diaryImageView);
    }


    /**
     * Sets the image to screen width and to screen height minus 14 times the pixel size of 13sp,
     * then adds 32dp side margins. Example: if sp2px gives 39 and the screen is 2400 px tall, the
     * height is 2400 - 546 = 1854. Any exception is printed and the old layout params stay.
     */
    private void adjustImageLayout(){
        try{
            //屏幕高度
            Display mDisplay = getWindowManager().getDefaultDisplay();
            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            mDisplay.getMetrics(mDisplayMetrics);

            //文字高度
            Paint textPaint = new Paint();
            textPaint.setTextSize(20.0f);

            Rect bounds = new Rect();
            textPaint.getTextBounds("豆", 0, 1, bounds);

            float density = mDisplayMetrics.density;
            int textHeight = bounds.height() ;
            int margin = DisplayUtils.sp2px(this, 13f);
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(this), mDisplayMetrics.heightPixels-margin*14);
            // The margin variable is reused for the horizontal margins, now in dp-based pixels.
            margin = DisplayUtils.dip2px(this, 32f);
            layoutParams.setMargins(margin, 0, margin, 0);
            diaryImageView.setLayoutParams(layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stays true until a load succeeds; it decides whether the list is created and whether
     * failures show the error or zero view.
     */
    private boolean firstLoad = true;

    private int mIndex;

    /**
     * Sent as the page size and compared with the number of new items to detect the last page.
     */
    private final int pageSize = 10;
    private int lastIndex = 0;
    private int nowTab = 0;
    private int sortMode = 0;
    private volatile int deleteStatus = 0;    //0=复位状态，1=删除成功，2=删除失败
    private String lastId = "";
    private int offset = 0;
    private int loadedCount;
    private boolean hasMore = false;
    private boolean deleteInProgress = false;
    private boolean refreshing = false;

    /**
     * Values shared by listStatus and deleteStatus; deleteStatus only ever receives reset, success
     * or fail.
     */
    private static final int STATUS_RESET = 0;
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_FAIL = 2;
    private static final int STATUS_NODATA = 3;

    /**
     * 加载日志列表
     */
    private void loadDiaryList() {
        try{
            // Requests pageSize entries after the cursor, which is the id of the last article
            // appended.
            Map<String, String> params = new HashMap();
            params.put("size", "" + pageSize);          //请求记录数
            params.put("start_id", diaryModel.getLastId());    //游标

            // Reset before sending, so the wait loop below ends only after this request's callback
            // has written a result.
            listStatus = STATUS_RESET;
            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listStatus = STATUS_FAIL;
                    ToastUtil.show(DiaryActivity.this, DiaryActivity.this.getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A failed result sets FAIL; a status below 300 appends the items and only
                    // then sets SUCCESS, so the waiting code sees the new items; any other status
                    // sets NODATA and records the code.
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        listStatus = STATUS_FAIL;
                        ToastUtil.show(DiaryActivity.this, DiaryActivity.this.getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        JSONObject jsonObject = result.data;
                        DiaryActivity.this.addDiaryItems(jsonObject);
                        listStatus = STATUS_SUCCESS;
                    } else {
                        listStatus = STATUS_NODATA;
                        mStatusCode = result.statusCode;
                        if (result.statusCode == 302) {
                            if (firstLoad) {
                            }
                        }
                    }
                }
            };

            //发送请求
            HttpRequests.postWithToken("https://203.0.113.10/v1/user/journalList", callback, params, null);

            //等待请求结果
            Thread.sleep(10);
            // Sleeps in 10 ms steps on the calling thread; the loop ends only when a callback
            // writes a non-zero status.
            while (listStatus == STATUS_RESET) {
                Thread.sleep(10);
            }

            //隐藏进度条
            setProgressVisible(false);

            //加载成功
            if (listStatus == STATUS_SUCCESS) {
                //初始化列表
                if (firstLoad) {
                    // Later successful loads only append to the adapter's list, so the list view
                    // is built just once.
                    initListView();
                }

                firstLoad = false;
                errorView.setVisibility(View.GONE);
                zeroView.setVisibility(View.GONE);
            } else if (listStatus == STATUS_FAIL || listStatus == STATUS_NODATA) {
                //请求失败或暂无数据
                if (firstLoad && mStatusCode == 302) {
                    zeroView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                } else {
                    zeroView.setVisibility(View.GONE);
                    if (firstLoad) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //更新列表记录
    public void addDiaryItems(JSONObject jsonObject) {
        try {
            // length is read as a string and parsed, then used as the number of array entries to
            // visit.
            int length = Integer.parseInt(jsonObject.getString("length"));
            JSONArray articleList = jsonObject.getJSONArray("array");


            int startPosition = 0;
            int listCount = length;

            int j;
            for (j = startPosition; j < listCount; j++) {
                // If length exceeds the array size this throws, and the catch keeps the items
                // already added.
                JSONObject articleObject = articleList.getJSONObject(j);
                ArticleFeed.Article article = ArticleFeed.parseArticle(articleObject, false);
                // Entries that parseArticle rejects are skipped without moving the cursor.
                if (article == null) {
                    continue;
                }
                diaryModel.articles.add(article);
                // The cursor advances with each added article, ending at the last valid one in the
                // page.
                diaryModel.setLastId(article.articleId);
            }

            // Counts entries visited, skipped ones included; an exception leaves it unchanged.
            loadedCount = j;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除日记
     */
    private boolean deleteDiary(String itemId) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Sent as a JSON body with the single key articleid; no form parameters are passed.
            jsonObject.put("articleid", itemId);

            // Same reset-then-wait pattern as loadDiaryList, using deleteStatus.
            deleteStatus = STATUS_RESET;
            okhttp3.Callback callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deleteStatus = STATUS_FAIL;
                    ToastUtil.show(DiaryActivity.this, DiaryActivity.this.getString(R.string.request_exception));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ApiResponse result = new ApiResponse(response);
                    if (result.failed) {
                        deleteStatus = STATUS_FAIL;
                        ToastUtil.show(DiaryActivity.this, DiaryActivity.this.getString(R.string.request_exception));
                    } else if (result.statusCode < 300) {
                        deleteStatus = STATUS_SUCCESS;
                        ToastUtil.show(DiaryActivity.this, DiaryActivity.this.getString(R.string.article_deleteDiary_success));
                    } else {
                        deleteStatus = STATUS_FAIL;
                        // For a status of 300 or above the server's own message is shown.
                        ToastUtil.show(DiaryActivity.this, result.message);
                    }
                }
            };

            //发送请求
            HttpRequests.postWithToken("https://203.0.113.10/v1/articles/deleteJournal", callback, null, jsonObject);

            //等待请求结果
            Thread.sleep(10);
            // Blocks the caller until a callback sets deleteStatus to success or failure.
            while (deleteStatus == STATUS_RESET) {
                Thread.sleep(10);
            }

            // True only for a success status; any exception returns false below.
            return deleteStatus == STATUS_SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
