/*
 * Runs a room-list screen with a two-column grid of numbered placeholder rooms, pull-to-refresh,
 * and a hidden create-room panel. The panel holds a single-photo picker and a period spinner that
 * sets the price label. onCreate wires the views, the toolbar and the list in that order. The grid
 * reads the shared items list through RoomAdapter, and loadItems rebuilds or extends that list
 * before notifying the adapter. PublishTask chains three HTTP calls: it requests an upload URL,
 * PUTs the chosen image there, then posts the article, waiting each time on a volatile result flag
 * that the matching callback sets.
 */
package app.school.rooms;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.b.m0;
import c.c.a.e_2;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.caltato.cozyou.R;

import app.feed.DisplayUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.scroll.GridScrollListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o.a.a.c_2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolRoomActivity extends e_2 implements c_2.a, BGASortableNinePhotoLayout.Delegate {
    /**
     * Request code for the photo picker. onActivityResult and the permission callbacks compare
     * against it, and it must differ from REQUEST_PREVIEW_PHOTO (2) so the two results can be told
     * apart.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 1;

    private View mProgress;

    private c.d0.a.c_2 listHelper;


    /**
     * Backing list for the grid, holding sequential numbers whose size alone drives
     * RoomAdapter.getItemCount. itemIndex holds the last number handed out, so load-more continues
     * the sequence instead of restarting it.
     */
    private List<Integer> items = new ArrayList<>();
    private int itemIndex = 0;
    private static final int FLAG_ONE = 1;
    private static final String LOAD_MORE_TAG = "LoadMore";

    /**
     * Non-null while a publish is running; startPublish refuses to start a second task until
     * onPostExecute or onCancelled clears it.
     */
    private PublishTask mPublishTask = null;

    private Handler handler;
    private GridScrollListener itemListener;
    private RoomAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private BGASortableNinePhotoLayout mPhotosSnpl;
    private static final int REQUEST_PREVIEW_PHOTO = 2;

    private RelativeLayout mAddRoomLayout;

    private TextView mRoomImageText;

    //自定义actionbar
    private ImageView goBack;
    private ImageButton createRoom;


    /**
     * Upload target, filled by parseUploadResponse from the "url" field. uploadImage reads it
     * through getImageUrl, so it only holds a usable value after requestFormat has succeeded.
     */
    private String mImgUrl = "";
    /**
     * Filled from the "objname" field of the same upload-URL response.
     */
    private String mObjectType = "";
    private static final String EXTRA_MOMENT = "EXTRA_MOMENT";


    /**
     * 设置加载提示的显示和隐藏
     */
    private void setProgressVisible(boolean visible) {
        mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the progress view before the task starts; the task hides it again when it finishes or
     * is cancelled.
     */
    private void startPublish() {
        if (mPublishTask != null) {
            return;
        }

        setProgressVisible(true);

        mPublishTask = new PublishTask();
        // AsyncTask runs doInBackground off the main thread and onPostExecute back on it, which is
        // why the blocking waits below sit in doInBackground.
        mPublishTask.execute((Void) null);
    }

    /**
     * 异步获取上传地址并上传图片
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Result flags shared with the HTTP callbacks: 0 pending, 1 success, 2 failure, and for
         * publishResult also 3 for a server rejection whose message is kept in errorMessage. They
         * are volatile so the polling loops in doInBackground see writes made from the callback
         * threads.
         */
        private volatile int formResult = 0;
        private volatile int uploadResult = 0;
        private volatile int publishResult = 0;
        private String errorMessage;

        @Override
        public Boolean doInBackground(Void... params) {
            // 做申请文件
            if (mPhotosSnpl.getItemCount() > 0) {
                // With a photo chosen, the upload URL must be fetched and the image uploaded
                // before the article is posted. With no photo, both steps are skipped and only
                // publishArticle runs.
                requestFormat();

                try {
                    // Waits 50 ms, then polls the flag every 10 ms; an interrupt ends the task
                    // with false. There is no time limit, so the wait lasts until a callback or
                    // catch block writes a non-zero value.
                    Thread.sleep(50);
                    while (formResult == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }

                // Any value but 1 stops here, so uploadImage never runs without an upload URL
                // taken from parseUploadResponse.
                if (formResult != 1) {
                    return false;
                }
                uploadImage();

                try {
                    Thread.sleep(50);
                    while (uploadResult == 0) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return false;
                }

                if (uploadResult != 1) {
                    return false;
                }
            }
            publishArticle();

            try {
                Thread.sleep(50);
                while (publishResult == 0) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                return false;
            }
            // Only 1 counts as success. Values 2 and 3 both return false, and onPostExecute tells
            // them apart.
            return publishResult == 1;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Clearing the task first lets startPublish run again whether publishing succeeded or
            // not.
            mPublishTask = null;
            setProgressVisible(false);

            // On success the screen closes with RESULT_OK and an empty Intent. On failure it stays
            // open and shows the server's own message for result 3, and the generic request error
            // for any other value.
            if (success) {
                ToastUtil.show(SchoolRoomActivity.this, getString(R.string.publish_success));

                Intent result = new Intent();

                setResult(RESULT_OK, result);
                finish();

            } else {
                if (publishResult == 3) {
                    ToastUtil.show(SchoolRoomActivity.this, errorMessage);
                } else {
                    ToastUtil.show(SchoolRoomActivity.this, getString(R.string.request_exception));
                }
            }
        }

        @Override
        public void onCancelled() {
            mPublishTask = null;
            setProgressVisible(false);
        }

        /**
         * Asks the server for a jpg upload location. formResult becomes 1 only when the call
         * completes, the status is below 300 and both fields parse. An exception thrown before any
         * callback sets 2 so the waiting loop still ends.
         */
        private void requestFormat() {
            // リクエスト登録
            try {
                // ParamsMapの初期化
                Map<String, String> params = new HashMap<>();
                params.put("format", "jpg");
                HttpRequests.getWithTokenAndParams("https://203.0.113.10/v1/articles/publish/url", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        formResult = 2;
                        ToastUtil.show(SchoolRoomActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResp = new ApiResponse(response);
                        // A response the wrapper marks as failed counts as failure, just like a
                        // network error.
                        if (apiResp.failed) {
                            formResult = 2;
                            ToastUtil.show(SchoolRoomActivity.this, getString(R.string.request_exception));
                            return;
                        }

                        // Example: status 200 with both "url" and "objname" gives 1; status 200
                        // lacking "objname" gives 2; status 400 gives 2 and toasts the server
                        // message.
                        if (apiResp.statusCode < 300) {

                            // リクエスト成功の場合、解析する
                            boolean success = parseUploadResponse(apiResp.data);
                            if (success) {
                                formResult = 1;
                            } else {
                                formResult = 2;
                            }
                        } else {
                            formResult = 2;

                            ToastUtil.show(SchoolRoomActivity.this, apiResp.message);
                        }
                    }
                }, params);
            } catch (Exception e) {
                formResult = 2;
                e.printStackTrace();
            }
        }

        /**
         * Uploads only the first chosen photo, which matches the maximum of one set in initViews.
         * A missing file makes FileInputStream throw, and the catch turns that into uploadResult
         * 2.
         */
        private void uploadImage() {
            try {
                String imagePath = mPhotosSnpl.getData().get(0);
                File file = new File(imagePath);

                Map<String, String> headers = null;

                InputStream inputStream = new FileInputStream(file);

                HttpRequests.putStream(getImageUrl(SchoolRoomActivity.this), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        uploadResult = 2;

                        ToastUtil.show(SchoolRoomActivity.this, getString(R.string.request_exception));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only exactly 200 counts as success; any other code, including other 2xx
                        // codes, sets 2.
                        if (response.code() == 200) {
                            // 上传成功
                            uploadResult = 1;
                        } else {
                            uploadResult = 2;

                            ToastUtil.show(SchoolRoomActivity.this, getString(R.string.request_exception));
                        }
                    }
                }, headers, imagePath, inputStream);
            } catch (Exception e) {
                uploadResult = 2;
                e.printStackTrace();
            }
        }

        /**
         * Posts the article. A status below 300 gives 1, a readable status of 300 or more gives 3
         * with its message, and network or unreadable responses give 2.
         */
        private void publishArticle() {
            // リクエスト登録
            try {
                JSONObject data = new JSONObject();

                JSONObject body = new JSONObject();
                // The request body nests the data object under the key "data".
                body.put("data", data);

                HttpRequests.postWithToken("https://203.0.113.10/v1/articles/publish", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        publishResult = 2;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResp = new ApiResponse(response);
                        if (apiResp.failed) {
                            publishResult = 2;
                            return;
                        }

                        if (apiResp.statusCode < 300) {
                            publishResult = 1;
                        } else {
                            publishResult = 3;
                            errorMessage = apiResp.message;
                        }
                    }
                }, null, body);
            } catch (Exception e) {
                publishResult = 2;
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after setContentView and initViews because it looks up views. It creates the
     * adapter before loadItems("reset") so the first notify reaches it.
     */
    private void init() {

        mProgress = findViewById(R.id.update_progress);
        adapter = new RoomAdapter();
        handler = new Handler();

        //下拉刷新控件
        refreshLayout = findViewById(R.id.swiperefreshlayout);
        //RecyclerView
        recyclerView = findViewById(R.id.recyclerview);
        //LayoutManager
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        // footer 占满一整行，其他项只占用一个位置
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The span lookup asks the adapter for each position's view type: a footer takes
                // the value the layout manager returns, and every other position takes one of the
                // two columns. getItemViewType reports VIEW_TYPE_ITEM for every position, so each
                // row here is one column wide.
                int viewType = getAdapter(SchoolRoomActivity.this).getItemViewType(position);

                return viewType == RoomAdapter.VIEW_TYPE_FOOTER ? layoutManager.D3() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new c.b0.a.j_2());

        recyclerView.setAdapter(adapter);


        recyclerView.p(new SpaceItemDecoration(2));

        refreshLayout.setTargetScrollWithLayout(false);

        //Pull To Refresh Listener
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            // Pull-down rebuilds the list as 1 to 14 right away.
            @Override
            public void onPullDownToRefresh() {
                //加载刷新列表
                triggerLoad(SchoolRoomActivity.this, "refresh");
            }

            @Override
            public void onPullUpToRefresh() {
                Log.d("devtest", "onPullUpToRefresh");

                // Pull-up waits 3000 ms on the activity's handler before appending the next four
                // numbers.
                getHandler(SchoolRoomActivity.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //加载更多
                        triggerLoad(SchoolRoomActivity.this, "loadMore");
                    }
                }, 3000);
            }

        });

        //加载更多的回调
        itemListener = new GridScrollListener() {
            // This loadMore callback is empty, so more items arrive only through the pull-up
            // gesture.
            @Override
            public void loadMore(int firstVisibleItem, int lastVisibleItem) {
            }
        };
        recyclerView.t(itemListener);
        //加载刷新列表
        loadItems("reset");

    }

    /**
     * The string picks the mode: "reset" rebuilds 1 to 6, "refresh" rebuilds 1 to 14, and any
     * other value, including "loadMore", appends the next four numbers. Example: after a reset, a
     * load-more adds 7, 8, 9 and 10 and leaves itemIndex at 10; a later refresh starts again from
     * 1.
     */
    private void loadItems(String loadType) {
        Log.d("devtest", loadType);
        //重设
        if ("reset".equals(loadType)) {
            //itemIndex=0,reset items
            items.clear();
            itemIndex = 0;
            for (int i = 0; i < 6; ++i) {
                ++itemIndex;
                items.add(itemIndex);

            }

        }
        //刷新
        else if ("refresh".equals(loadType)) {
            //清空后重新生成14个，调用完成刷新
            items.clear();
            itemIndex = 0;
            for (int i = 0; i < 14; ++i) {
                ++itemIndex;
                items.add(itemIndex);
            }
        }
        //加载更多
        else {
            //原始的itemIndex基础上，加4个，生成简单的一个list，调用完成刷新
            Log.d("devtest", "after updateFooterItem");

            for (int i = 0; i < 4; ++i) {
                ++itemIndex;
                items.add(itemIndex);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
        //刷新列表
        if (adapter != null) {
            // The adapter reads items directly, so it must be notified after every change or the
            // grid shows stale rows.
            adapter.notifyDataSetChanged();
        }
        //延迟200ms
        Handler handler = new Handler();
        // After 200 ms both pull indicators are stopped, which ends whichever gesture started the
        // load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getRefreshLayout(SchoolRoomActivity.this).stopLoading();
                getRefreshLayout(SchoolRoomActivity.this).setRefreshing(false);
            }
        }, 200);
    }

    //初始化布局
    public void initViews() {
        // Sets up the create-room panel. The photo grid starts empty and allows one image, and the
        // picker's remaining-slot count depends on that limit.
        mPhotosSnpl = (BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos_1);
        mRoomImageText = (TextView) findViewById(R.id.room_image_text);
        mPhotosSnpl.setDelegate(this);
        mPhotosSnpl.setData(null);
        mPhotosSnpl.setMaxItemCount(1);

        mAddRoomLayout = findViewById(R.id.add_room_layout);
        ImageView holder1 = (ImageView) findViewById(R.id.add_room_holder1);
        ImageView holder2 = (ImageView) findViewById(R.id.add_room_holder2);
        ImageView holder3 = (ImageView) findViewById(R.id.add_room_holder3);
        ImageView holder4 = (ImageView) findViewById(R.id.add_room_holder4);
        // Tapping any of the four holder views, or the create text below, only hides the panel.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAddRoomLayout(SchoolRoomActivity.this).setVisibility(View.GONE);
            }
        };
        holder1.setOnClickListener(closeListener);
        holder2.setOnClickListener(closeListener);
        holder3.setOnClickListener(closeListener);
        holder4.setOnClickListener(closeListener);
        final TextView addRoomText = (TextView) findViewById(R.id.room_add_text);
        addRoomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getAddRoomLayout(SchoolRoomActivity.this).setVisibility(View.GONE);
            }
        });


        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // We will create an ArrayAdapter from the String Array
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.room_time_array, R.layout.school_spinner_text);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.school_spinner_drop_text);
// Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Reads the chosen title by position and shows the cost for that period. The costs
                // scale at 500 per month, so the six-month title gives 3000. A title outside the
                // four cases leaves the label unchanged, so the case strings must match the array
                // resource text exactly.
                String title = getResources().getStringArray(R.array.room_time_array)[position];
                switch (title) {
                    case "1个月":
                        addRoomText.setText("创建（C币500）");
                        break;
                    case "3个月":
                        addRoomText.setText("创建（C币1500）");

                        break;
                    case "6个月":
                        addRoomText.setText("创建（C币3000）");

                        break;
                    case "1年":
                        addRoomText.setText("创建（C币6000）");

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_school_rooms);

        // Order matters: initViews sets mPhotosSnpl and mAddRoomLayout, which the toolbar's create
        // button and the list rely on. init runs last so the adapter exists before the first load.
        initViews();

        setCustomActionBar();

        init();
    }

    //自定义的布局，进行自定义的actionbar
    private void setCustomActionBar() {

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mToolbar.setPadding(0, 0, 0, 0);
        mToolbar.J(0, 0);
        setSupportActionBar(mToolbar);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

            g.i.a.j_2.z2(this).e2(true, 0.2f).G0();
        }

        TextView title = (TextView) findViewById(butterknife.R.id.title);
        title.setText("自习室");

        goBack = (ImageView) findViewById(R.id.left);
        // Back returns RESULT_OK with an empty Intent before finishing, the same result a
        // successful publish sends.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                //传递Intent的结果是OK的
                setResult(RESULT_OK, result);
                finish();
            }
        });
        createRoom = (ImageButton) findViewById(R.id.right);
        // The create button only reveals the panel; hiding it is left to the panel's own click
        // targets.
        createRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAddRoomLayout(SchoolRoomActivity.this).setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @m0 String[] permissions, @m0 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        c_2.d(requestCode, permissions, grantResults, this);
    }

    @o.a.a.a(REQUEST_CHOOSE_PHOTO)
    private void choicePhotoWrapper() {
        // Method中で必要な権限を準備
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        if (c_2.a(this, perms)) {
            // 既に持っている権限
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");

            // 打开图片选择页面，最多可选剩余的张数
            Intent photoPickerIntent = new BGAPhotoPickerActivity.IntentBuilder(this)
                    .b(takePhotoDir)
                    .c(mPhotosSnpl.getMaxItemCount() - mPhotosSnpl.getItemCount())
                    .e(null)
                    .d(false)
                    .a();

            // The picker intent is given the remaining slot count, max minus current (1 − 0 = 1
            // while the grid is empty). Its result returns to onActivityResult under
            // REQUEST_CHOOSE_PHOTO.
            startActivityForResult(photoPickerIntent, REQUEST_CHOOSE_PHOTO);
        } else {
            // Without the permissions, a rationale message and the same request code go to the
            // request, so the outcome can be matched back to this request code.
            c_2.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", REQUEST_CHOOSE_PHOTO, perms);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A chosen photo replaces the grid's data, hides the hint text and lets the image frame
        // size to its content. onClickDeleteNinePhotoItem reverses these three steps.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CHOOSE_PHOTO) {
            mPhotosSnpl.setData(BGAPhotoPickerActivity.E(data));

            mRoomImageText.setVisibility(View.GONE);
            RelativeLayout imageLayout = findViewById(R.id.room_image_layout);
            ViewGroup.LayoutParams layoutPara = imageLayout.getLayoutParams();

            layoutPara.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutPara.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            imageLayout.setLayoutParams(layoutPara);
        } else if (requestCode == REQUEST_PREVIEW_PHOTO) {
            mPhotosSnpl.setData(BGAPhotoPickerPreviewActivity.H(data));
        }
    }

    /**
     * Empty, so nothing extra happens for this callback.
     */
    @Override
    public void n(int requestCode, List<String> perms) {
    }

    @Override
    public void g(int requestCode, List<String> perms) {
        // Only a refusal for the photo request produces the toast; other request codes are
        // ignored.
        if (requestCode == REQUEST_CHOOSE_PHOTO) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {

        // 打开图片预览页面，从当前位置开始
        Intent photoPickerPreviewIntent = new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .e(models)
                .f(models)
                .d(mPhotosSnpl.getMaxItemCount())
                .b(position)
                .c(false)
                .a();
        // The preview is opened with the current path list and the tapped position, and its result
        // comes back under REQUEST_PREVIEW_PHOTO.
        startActivityForResult(photoPickerPreviewIntent, REQUEST_PREVIEW_PHOTO);
    }

    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        // Tapping the add slot goes through choicePhotoWrapper, so the permission check runs on
        // every attempt.
        choicePhotoWrapper();
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        // Only announces the reorder; nothing else is recomputed.
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {

        // After the photo is removed, the hint returns and the frame is forced back to a 40 dp
        // square, undoing the wrap-content sizing from onActivityResult.
        mPhotosSnpl.t2(position);
        mRoomImageText.setVisibility(View.VISIBLE);
        RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.room_image_layout);
        ViewGroup.LayoutParams layoutPara = imageLayout.getLayoutParams();
        int imageLayoutWidth = DisplayUtils.dip2px(this, 40.0F);
        layoutPara.width = imageLayoutWidth;
        layoutPara.height = imageLayoutWidth;
        imageLayout.setLayoutParams(layoutPara);
    }


    //上传成功后的回复
    public boolean parseUploadResponse(JSONObject data) {
        boolean success = false;
        try {
            mImgUrl = data.getString("url");
            mObjectType = data.getString("objname");

            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }


    /**
     * Holder for one grid cell, keeping its room id text view.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView roomIdText;


        public ItemViewHolder(View itemView) {
            super(itemView);

            roomIdText = itemView.findViewById(R.id.room_id);
        }
    }

    //Footer视图
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        /**
         * Loading animation shown in the footer row.
         */
        public ContentLoadingProgressBar progressBar;//加载动画

        public FooterViewHolder(View footView) {
            super(footView);
            progressBar = (ContentLoadingProgressBar) footView.findViewById(R.id.pb_progress);
        }
    }

    // 网格项间距
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private boolean includeEdge;
        private int spanCount;
        private int gap;

        public SpaceItemDecoration(int spanCount) {
            this.spanCount = spanCount;
        }

        /**
         * Stores spacing options alongside the column count; the one-argument constructor sets
         * only spanCount.
         */
        public SpaceItemDecoration(int spanCount, int gap, boolean includeEdge) {
            this.spanCount = spanCount;
            this.gap = gap;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            int position = parent.r0(view); // item position
            // The column is the position modulo spanCount, so with two columns position 5 is
            // column 1.
            int column = position % spanCount; // item column
            // Spacing is 16 dp converted to pixels. The column at index 1 gets a quarter of it on
            // the left and the full amount on the right, any other column gets the reverse, and
            // every item gets a quarter above and below. Example: where 16 dp is 32 px, a
            // right-column item gets left 8, right 32, top 8 and bottom 8.
            int space = DisplayUtils.dip2px(SchoolRoomActivity.this, 16.0F);

            if (column == 1) {
                outRect.left = space / 4;
                outRect.right = space;
            } else {
                outRect.left = space;
                outRect.right = space / 4;
            }
            outRect.top = space / 4;
            outRect.bottom = space / 4; // item bottom
        }

    }

    /**
     * Adapter whose row count mirrors the activity's items list. onCreateViewHolder inflates the
     * footer layout for VIEW_TYPE_FOOTER and the room item layout for any other type.
     */
    public class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_FOOTER = 1;

        private RoomAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports VIEW_TYPE_ITEM, so onCreateViewHolder always takes the item
            // branch.
            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            if (viewType == VIEW_TYPE_FOOTER) {

                View root = LayoutInflater.from(SchoolRoomActivity.this.getApplicationContext()).inflate(R.layout.rv_footer, parent, false);

                return new FooterViewHolder(root);
            }

            View root = LayoutInflater.from(SchoolRoomActivity.this.getApplicationContext()).inflate(R.layout.school_rv_item, parent, false);

            return new ItemViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != VIEW_TYPE_FOOTER) {
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
            }

        }

        @Override
        public int getItemCount() {
            // Reads the shared list through the static accessor, so the list's size after each
            // loadItems call becomes the row count.
            return getItems(SchoolRoomActivity.this).size();
        }

    }

    /**
     * These static accessors let listeners and inner classes reach the given activity's private
     * fields and methods.
     */
    public static RelativeLayout getAddRoomLayout(SchoolRoomActivity activity) {
        return activity.mAddRoomLayout;
    }

    public static String getImageUrl(SchoolRoomActivity activity) {
        return activity.mImgUrl;
    }

    public static RoomAdapter getAdapter(SchoolRoomActivity activity) {
        return activity.adapter;
    }

    public static void triggerLoad(SchoolRoomActivity activity, String loadType) {

        // Uses the same mode strings as loadItems: "reset", "refresh", or anything else to append.
        activity.loadItems(loadType);
    }

    public static Handler getHandler(SchoolRoomActivity activity) {

        return activity.handler;
    }

    public static PullToRefreshLayout getRefreshLayout(SchoolRoomActivity activity) {

        return activity.refreshLayout;
    }

    public static List getItems(SchoolRoomActivity activity) {

        return activity.items;
    }

    public static BGASortableNinePhotoLayout getPhotoLayout(SchoolRoomActivity activity) {

        return activity.mPhotosSnpl;
    }

    public static PublishTask setPublishTask(SchoolRoomActivity activity, PublishTask publishTask) {

        // Returns the task that was just assigned.
        return activity.mPublishTask = publishTask;
    }

    public static void setLoadingVisible(SchoolRoomActivity activity, boolean isVisible) {

        // Forwards to setProgressVisible, which shows or removes the progress view.
        activity.setProgressVisible(isVisible);
    }
}
