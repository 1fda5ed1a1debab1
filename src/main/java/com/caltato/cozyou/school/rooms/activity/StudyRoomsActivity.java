/*
 * Shows a two-column grid of study rooms loaded from a server and lets the user create a room
 * through an overlay form with an optional cover image. Room loading goes through reloadRooms,
 * which clears or keeps roomList, calls loadRoomList, and waits for the OkHttp callback to fill
 * roomList.topics before RoomAdapter is told to redraw. Room creation runs in CreateRoomTask: up
 * to three chained requests (ask for an upload URL, PUT the image, create the room), each started
 * with a callback and then polled through a volatile status field until it leaves 0. The form
 * values reach the task through activity fields that validateInput writes, and uploadUrl and
 * objectName are written by parseUrl. onCreate must bind the views before init triggers the first
 * load.
 */
package com.caltato.cozyou.school.rooms.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.bumptech.glide.Glide;
import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.common.media.imagepicker.ImagePickerLauncher;
import com.netease.nim.uikit.common.media.model.GLImage;
import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.caltato.cozyou.PointsRewardActivity;
import com.caltato.cozyou.R;

import app.feed.DisplayUtils;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.model.TopicModel;
import app.net.ApiResponse;
import app.scroll.GridScrollListener;
import com.gyf.immersionbar.ImmersionBar;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyRoomsActivity extends AppCompatActivity {


    private BGASortableNinePhotoLayout ninePhotoLayout;


    /*
    UI控件
     */

    private ImageView backButton;
    private ImageButton menuButton;
    private PullToRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ImageView roomImage;
    private GridScrollListener scrollListener;
    private EditText roomNameEdit;
    private EditText roomNoticeEdit;
    private EditText roomPasswdEdit;
    private TextView roomImageText;
    /**
     * Non-null while a creation is running; startCreateRoom refuses to start another, and
     * onPostExecute or onCancelled set it back to null.
     */
    private CreateRoomTask createTask = null;
    private View progressView;
    private View errorView;
    private RelativeLayout addRoomLayout;

    private RoomAdapter adapter;
    private Handler handler;    // 加载数据的Handler

    /**
     * Filled by parseUrl from the upload-URL response; putImageObject sends the image here and
     * requestCreateRoom sends objectName in imglist. Both keep their initial values when no image
     * is picked, because the upload steps are then skipped.
     */
    private String uploadUrl = "";
    private String objectName = "";
    /**
     * Set by handlePickedImage to the first picked image; while null, CreateRoomTask goes straight
     * to the create request.
     */
    private GLImage selectedImage;
    /**
     * Rental length in months sent as time_limit; the spinner sets 1, 3, 6 or 12.
     */
    private int timeLimit=1;
    /**
     * These three are overwritten by validateInput from the form just before each creation, so
     * their initial values are not sent once validation passes.
     */
    private String password="default";
    private String roomName="default";
    private String slogan = "default";
    /**
     * Written by both the create callback and the room-list callback; onPostExecute reads it to
     * pick the 302 case.
     */
    private int errorCode=0;

    /**
     * Passed to the image picker and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 14;


    private final static String LOAD_MORE_TAG = "LoadMore";
    private TopicModel roomList = new TopicModel();
    /**
     * 0 while a room-list request is pending, 1 on success, 2 on failure; volatile because the
     * OkHttp callback thread writes it while loadRoomList polls it.
     */
    private volatile int loadStatus=0;


    /**
     * Wires the error view as a retry button, builds the two-span grid and the refresh listeners,
     * and ends with the first "reset" load.
     */
    private void init(){
        progressView = findViewById(R.id.update_progress);
        errorView = findViewById(R.id.errorView);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setProgressVisible(true);
                reloadRooms("reset");
            }
        });
        adapter = new RoomAdapter();
        handler = new Handler();
        refreshLayout = (PullToRefreshLayout)findViewById(R.id.swiperefreshlayout);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        // A footer view type would take the whole row; because getItemViewType returns TYPE_ITEM
        // for every position, every cell takes one of the two spans.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case RoomAdapter.TYPE_FOOTER:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Only the span count is passed, so the decoration derives its gaps from 16 dp rather than
        // from its spacing field.
        recyclerView.addItemDecoration(new GridSpacingDecoration(2));
        refreshLayout.setTargetScrollWithLayout(false);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onPullDownToRefresh() {

                reloadRooms("refresh");
            }

            @Override
            public void onPullUpToRefresh() {
                Log.d("devtest","onPullUpToRefresh");
                // Pull-up waits 3000 ms, then loads in "loadMore" mode, which keeps the rooms
                // already held and sends their ids to the server.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadRooms("loadMore");   // 加载更多
                    }
                }, 3000);
            }
        });
        // The scroll listener's loadMore callback has an empty body; paging is driven by the
        // pull-up gesture.
        scrollListener = new GridScrollListener() {
            @Override
            public void loadMore(int firstVisibleItem, int lastVisibleItem) {
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        reloadRooms("reset"); // 先刷新一下数据
    }


    /**
     * 分割项，方便看清楚每一项
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;     // 跨度，就是一列放几个Item
        private int spacing;       // 间隔的宽度
        private boolean includeEdge;

        public GridSpacingDecoration(int spanCount) {
            this.spanCount = spanCount;
        }

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Gaps come from 16 dp converted to pixels. Column index 1 gets a quarter gap on the left
         * and a full gap on the right; any other column index gets the mirror. Top and bottom get
         * a quarter each. Example at 3x density: itemSpace is 48 px, so a left-column cell gets
         * left 48 and right 12, and the two columns meet with 12 + 12 = 24 px between them.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            Log.d("devtest","position="+String.valueOf(position));
            int column = position % spanCount; // item column

            int itemSpace= DisplayUtils.dpToPx(StudyRoomsActivity.this,16.0F);

            if (column == 1){
              outRect.left = (itemSpace / 4);
              outRect.right = itemSpace;

          } else {
              outRect.left = itemSpace;
              outRect.right = (itemSpace / 4);
            }

            outRect.bottom = outRect.top = itemSpace / 4;
        }
    }

    /**
     * Shows a confirm dialog with the server's message; confirming opens PointsRewardActivity.
     * onPostExecute uses it when the create request answers with code 302.
     */
    private void showPointsDialog(String hint){
        DialogInterface.OnClickListener dialogListener
                = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(StudyRoomsActivity.this,PointsRewardActivity.class);
                startActivity(intent);
            }
        };
        AppUtils.showConfirmDialog(StudyRoomsActivity.this,
                hint,
                StudyRoomsActivity.this.getString(R.string.goto_points),
                dialogListener);
    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only when a new task was started; the add button hides the form only in that
     * case, so a rejected input leaves the form open with the toast from validateInput.
     */
    private boolean startCreateRoom() {
        if (createTask != null) {
            return false;
        }
        if (validateInput() == false){
            return false;
        }
        setProgressVisible(true);
        createTask = new CreateRoomTask();
        createTask.execute((Void)null);
        return true;
    }

    /**
     * "refresh" and "reset" empty the list first, so loadRoomList sends "[]" and gets the first
     * page; any other mode keeps the held rooms. loadRoomList does not return until the request
     * has finished, so notifyDataSetChanged already sees the parsed rooms. The pull-to-refresh
     * indicator is stopped 200 ms later.
     */
    private void reloadRooms(String mode) {
        Log.d("devtest",mode);
        // 刷新和重新设置数据
        if ("refresh".equals(mode)||"reset".equals(mode)){
            roomList.topics.clear();
        } else {
            Log.d("devtest","after updateFooterItem");
        }

        loadRoomList();

        if (adapter != null){
            adapter.notifyDataSetChanged();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.stopLoading();  // 停止刷新操作
            }
        }, 200);
        setProgressVisible(false);

    }


    /**
     * Runs the creation chain off the UI thread. It starts each request, sleeps briefly, and then
     * polls the matching status field until a callback or catch block sets it to a non-zero value.
     * The boolean result and createStatus together decide the message shown in onPostExecute.
     */
    public class CreateRoomTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each status starts at 0 (pending) and becomes 1 on success or 2 on failure. createStatus
         * can also become 3 when the server answers with a status code of 300 or more; message
         * then holds the server text.
         */
        private volatile int uploadStatus=0;  //0,unfinished,1 success,2,fail;
        private volatile int putStatus=0;
        private volatile int createStatus=0;
        private String message;

        @Override
        public Boolean doInBackground(Void... params) {
            // With no picked image, both upload steps are skipped and only the create request is
            // made.
            final GLImage object = getSelectedImage();
            int status;

            if (object != null) {
                // The upload URL must arrive first, because putImageObject sends the file to the
                // URL that parseUrl stores from this response.
                requestUploadUrl();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return false;
                }
                //判断是否状态码是否正确
                // 0 = unfinished, and normal
                // 1 = success
                // 2 = fail
                while (true) {
                    status = uploadStatus;
                    if (status != 0) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                // Any value other than 1 ends the task with false. createStatus is still 0 at that
                // point, so onPostExecute shows the generic error toast.
                if (status != 1) {
                    ToastUtil.show(StudyRoomsActivity.this,"上传请求失败~");
                    return false;
                }

                Log.d("devtestPutObject", "before put");
                // Sends the file to uploadUrl; it may only run after the URL request has ended in
                // 1.
                putImageObject();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return false;
                }
                //判断是否状态码是否正确
                // 0 = unfinished, and normal
                // 1 = success
                // 2 = fail
                while (true) {
                    status = putStatus;
                    if (status != 0) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                if (status != 1) {
                    ToastUtil.show(StudyRoomsActivity.this,"上传阿里云请求失败~");
                    return false;
                }

            }
            // Polling here waits 50 ms between checks. An interrupt sets createStatus to 2 so
            // onPostExecute shows the generic error, not a stale server message.
            requestCreateRoom();
            while (true) {
                status = createStatus;
                if (status != 0) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    createStatus=2;
                    return false;
                }
            }
            // Both 2 and 3 give false; onPostExecute tells them apart through createStatus.
            if (status != 1) {
                return false;
            }
            return true;
        }

        /**
         * GETs an upload URL with format=jpg. uploadStatus becomes 1 only when the response did
         * not fail, its status code is below 300, and parseUrl finds both fields. Every other
         * path, including an exception thrown before the request is sent, sets 2, so the polling
         * loop in doInBackground ends.
         */
        private void requestUploadUrl() {
            try{
                Map<String, String> params = new HashMap<>();
                params.put("format", "jpg");

                HttpRequests.getWithTokenAndParams(
                        "https://203.0.113.10/v1/articles/publish/url",
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                uploadStatus = 2;
                                Log.d("devtestparseUrl","error 2");
                                ToastUtil.show(StudyRoomsActivity.this,getString(R.string.request_exception));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ApiResponse apiResponse=new ApiResponse(response);
                                if(apiResponse.failed){
                                    uploadStatus = 2;
                                    Log.d("devtestparseUrl","error 3");
                                    ToastUtil.show(StudyRoomsActivity.this,getString(R.string.request_exception));
                                }else{
                                    if (apiResponse.statusCode < 300){
                                        //parse the data;
                                        if(parseUrl(apiResponse.data)){
                                            uploadStatus = 1;
                                        }else {
                                            Log.d("devtestparseUrl","error 1");
                                            uploadStatus = 2;
                                        }
                                    }else {
                                        uploadStatus = 2;
                                        ToastUtil.show(StudyRoomsActivity.this,apiResponse.message);
                                    }
                                }
                            }
                        },
                        params
                );
            }catch (Exception e) {
                uploadStatus = 2;
                e.printStackTrace();
            }
        }

        /**
         * Sends a body of the form
         * {"data":{"name","slogan","password","time_limit","imglist":[objectName]}}. An empty
         * password is sent as "0". Example: name "Math", empty password, 3-month choice gives
         * password "0" and time_limit 3.
         */
        private void requestCreateRoom() {
            try{
                JSONObject json = new JSONObject();
                json.put("name", getRoomName());
                json.put("slogan", getSlogan());
                if(!getPassword().equals("")){
                    json.put("password", getPassword());
                }else {
                    json.put("password", "0");
                }
                json.put("time_limit", getTimeLimit());
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(getObjectName());
                json.put("imglist",jsonArray);
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("data", json);
                HttpRequests.postWithToken(
                        "https://203.0.113.10/v1/class/createRoom",
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                createStatus = 2;
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ApiResponse apiResponse=new ApiResponse(response);

                                if(apiResponse.failed){
                                    Log.d("devtest","exception");
                                    createStatus = 2;
                                }else{
                                    // A status code below 300 is success. Any other code is stored
                                    // with its message as state 3, which onPostExecute turns into
                                    // the points dialog for 302 or into a toast of the server
                                    // message.
                                    if (apiResponse.statusCode < 300){
                                        createStatus = 1;
                                    }else {
                                        createStatus = 3;
                                        message = apiResponse.message;
                                        errorCode = apiResponse.statusCode;
                                        Log.d("devtest","msg:"+getMessage()+"status_code="+apiResponse.statusCode);
                                    }

                                }
                            }
                        },
                        null,
                        jsonRequest
                );
            }catch (Exception e) {
                createStatus = 2;
                e.printStackTrace();
            }

        }

        /**
         * Clears createTask first, so the add button can start another creation afterwards. An
         * upload failure leaves createStatus at 0 and lands in the generic-error branch.
         */
        @Override
        public void onPostExecute(final Boolean success) {
            createTask = null;
            setProgressVisible(false);

            if (success) {
                ToastUtil.show(StudyRoomsActivity.this,StudyRoomsActivity.this.getString(R.string.romm_create_success));
            } else {
                if (createStatus == 3){
                    if (getErrorCode()==302){
                        showPointsDialog(message);
                    }else {
                        ToastUtil.show(StudyRoomsActivity.this,message);
                    }

                }else{
                    Log.d("devtestonPostExecute","after post eXECUTE");
                    ToastUtil.show(StudyRoomsActivity.this,getString(R.string.request_exception));
                }
            }

        }

        /**
         * Clears the same state as onPostExecute, but shows no message.
         */
        @Override
        public void onCancelled() {
            createTask = null;
            setProgressVisible(false);
        }

        /**
         * Opens the picked file by path and PUTs it as a stream to uploadUrl. Only HTTP 200 counts
         * as success; any other code, a network failure or a missing file sets putStatus to 2.
         */
        private void putImageObject(){
            try{
                GLImage object = getSelectedImage();
                File file = new File(object.getPath());
                FileInputStream fis = new FileInputStream(file);
                HttpRequests.putStream(
                        getUploadUrl(),
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                putStatus = 2;
                                Log.d("devtestPutObject","error:"+e.toString());
                                ToastUtil.show(StudyRoomsActivity.this,getString(R.string.request_exception));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                int status_code = response.code();
                                Log.d("devtestPutObject","success"+String.valueOf(status_code));
                                if (status_code == 200){
                                    putStatus = 1;
                                }else {
                                    putStatus = 2;
                                    ToastUtil.show(StudyRoomsActivity.this,getString(R.string.request_exception));
                                }
                            }
                        },
                        null,
                        null,
                        fis
                );
            }catch (Exception e) {
                putStatus = 2;
                Log.d("devtestPutObject",String.valueOf(putStatus)+e.toString());
                e.printStackTrace();
            }

        }

        private String getMessage() {
            return this.message;
        }

    }

    /**
     * Reads "url" and then "objname" from the response data. If only "objname" is missing,
     * uploadUrl has already been overwritten when false is returned.
     */
    public boolean parseUrl(JSONObject obj){
        try {
            uploadUrl = obj.getString("url");
            objectName = obj.getString("objname");
            Log.d("devtestparseUrl",uploadUrl+","+objectName);
            return true;
        }catch (JSONException e)
        {
            e.printStackTrace();
            Log.d("devtestparseUrl","error");
            return false;
        }
    }

    /**
     * Checks the slogan, then the name, then the password, and stops at the first failure with a
     * toast. Each field is stored as it is checked, so earlier values stay updated after a later
     * check fails. Accepted values are a trimmed slogan of 1 to 500 characters, a name of 1 to 12
     * characters, and a password that is empty or 4 to 10 characters long; "abc" is rejected as
     * too short.
     */
    public boolean validateInput() {
        slogan = roomNoticeEdit.getText().toString().trim();
        if (slogan.length()>500) {
            ToastHelper.showToast(this, "教室简介不能超过500字");
            return false;
        }else if (slogan.length()==0){
            ToastHelper.showToast(this, "教室简介不能为空哦");
            return false;
        }

        roomName = roomNameEdit.getText().toString().trim();
        if (roomName.length()>12) {
            ToastHelper.showToast(this, "教室名称不能超过12字");
            return false;
        }else if (roomName.length()==0){
            ToastHelper.showToast(this, "教室名称不能为空哦");
            return false;
        }

        password = roomPasswdEdit.getText().toString().trim();
        if (password.length()>10) {
            ToastHelper.showToast(this, "密码不能超过10个字符");
            return false;
        }else if (!password.equals("")&&password.length()<4){
            Log.d("devtest","passwd too short");
            ToastHelper.showToast(this, "可不设置密码，如设置，密码长度需大于4位");
            return false;
        }

        return true;

    }

    /**
     * bindViews must run before setCustomActionBar and init: the menu button opens addRoomLayout,
     * and init starts the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_rooms);
        bindViews();
        setCustomActionBar();
        init();

    }


    /**
     * Posts size=10 and list set to the ids of the rooms already held, in brackets. Held ids 5 and
     * 7 give "[5,7]"; an empty list gives "[]". The parsed rooms are appended to roomList.
     */
    private void loadRoomList() {
        try {
            Map<String, String> params = new HashMap<>();

            params.put("size", "10");

            ArrayList<String> topicIds = roomList.getTopicIds();
            String list;
            if (topicIds.size()>0){
                list = "["+ TextUtils.join(",", topicIds)+"]";
            }else {
                list ="[]";
            }

            params.put("list", list);


            // Reset before sending, so the wait loop below waits for this request and not for a
            // previous result.
            loadStatus=0;
            HttpRequests.postWithToken(
                    "https://203.0.113.10/v1/class/roomList",
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            loadStatus=2;
                            ToastUtil.show(StudyRoomsActivity.this,getString(R.string.request_exception));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ApiResponse apiResponse=new ApiResponse(response);
                            if(apiResponse.failed){
                                loadStatus=2;
                                ToastUtil.show(StudyRoomsActivity.this,getString(R.string.request_exception));
                            }else{
                                if (apiResponse.statusCode < 300){
                                    //parse the data;
                                    parseRooms(apiResponse.data);
                                    loadStatus=1;
                                }else {
                                    loadStatus=2;
                                    errorCode = apiResponse.statusCode;
                                    ToastUtil.show(StudyRoomsActivity.this,apiResponse.message);
                                }
                            }
                        }
                    },
                    params,null);

            // 等待请求回调给出结果
            Thread.sleep(10);
            // Blocks the caller in 10 ms steps until a callback sets 1 or 2.
            while (loadStatus==0){
                Thread.sleep(10);
            }
            setProgressVisible(false);
            // On failure the error view is shown only when no rooms are held, so a failed
            // load-more keeps the existing grid visible.
            if (loadStatus == 1)
                errorView.setVisibility(View.GONE);
            else if (loadStatus==2 && roomList.topics.size()==0)
                errorView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the create form. Tapping the image opens the album picker; any of the four holder
     * views closes the form without clearing it; the add text starts creation; the spinner picks
     * the rental length.
     */
    public void bindViews() {
        roomNameEdit = (EditText) findViewById(R.id.room_name_content);
        roomNoticeEdit = (EditText) findViewById(R.id.room_notice_content);
        roomPasswdEdit = (EditText) findViewById(R.id.room_passwd_content);
        roomImage = (ImageView) findViewById(R.id.room_image);
        roomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("devtest","roomImage onClick");
                ImagePickerLauncher.selectImageFromAlbum(StudyRoomsActivity.this, REQUEST_CODE_PICK_IMAGE);
            }
        });

        roomImageText = (TextView) findViewById(R.id.room_image_text);
        addRoomLayout = (RelativeLayout) findViewById(R.id.add_room_layout);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRoomLayout.setVisibility(View.GONE);}
            };
        ImageView holder1 = (ImageView)findViewById(R.id.add_room_holder1);
        ImageView holder2 = (ImageView)findViewById(R.id.add_room_holder2);
        ImageView holder3 = (ImageView)findViewById(R.id.add_room_holder3);
        ImageView holder4 = (ImageView)findViewById(R.id.add_room_holder4);
        holder1.setOnClickListener(listener);
        holder2.setOnClickListener(listener);
        holder3.setOnClickListener(listener);
        holder4.setOnClickListener(listener);
        final TextView addRoomButton = (TextView)findViewById(R.id.room_add_text);
        addRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startCreateRoom()) {
                    addRoomLayout.setVisibility(View.GONE);
                }
            }
        });


        // The adapter below belongs to the spinner; it is a local variable and separate from the
        // RoomAdapter field.
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        //第一个参数是上下文，第二个参数是字符数组，这里是已经设置好的字符数组，第三个参数Spinner需要的布局样式，当然也可以自己设置
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.room_time_array, R.layout.school_spinner_text);
        //Spinner下拉选项
        adapter.setDropDownViewResource(R.layout.school_spinner_drop_text);
        //绑定适配器
        spinner.setAdapter(adapter);
        //监听事件
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matches by the label text of the chosen entry, and sets both the price shown on
                // the add button and timeLimit. A label outside the four cases leaves both
                // unchanged.
                String[]array = getResources().getStringArray(R.array.room_time_array);
                switch (array[position]){
                    case "1个月":
                        addRoomButton.setText("创建(500C币或会员)");
                        setTimeLimit(1);
                        break;
                    case "3个月":
                        addRoomButton.setText("创建（1000C币）");
                        setTimeLimit(3);
                        break;
                    case "6个月":
                        addRoomButton.setText("创建（1800C币）");
                        setTimeLimit(6);
                        break;
                    case "1年":
                        addRoomButton.setText("创建（3000C币）");
                        setTimeLimit(12);
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * Makes the toolbar span edge to edge with no insets, and uses dark status-bar icons above API
     * 19. Back returns RESULT_OK with an empty intent; the right button shows the create form.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);


        setSupportActionBar(toolbar);
        TextView title;


        if (android.os.Build.VERSION.SDK_INT > 19) {
            ImmersionBar mImmersionBar=ImmersionBar.with(StudyRoomsActivity.this);
            mImmersionBar.statusBarDarkFont(true,0.2f).init();
        }
        title = (TextView)findViewById(R.id.title);
        title.setText("自习室");

        backButton = (ImageView)findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 点击 Back 键的监听器
                Intent intent=new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        menuButton = (ImageButton)findViewById(R.id.right);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRoomLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Keeps only the first image in "extra_result_items" and decodes it at full size for the
     * preview. If the file cannot be opened, the preview is cleared, but selectedImage is still
     * set, so creation will still try to upload that path.
     */
    private void handlePickedImage(Intent data) {
        if (data == null) {
            return;
        }

        ArrayList<GLImage> imageList = (ArrayList)data.getSerializableExtra("extra_result_items");
        if (imageList == null || imageList.isEmpty()) {
            return;
        }

        selectedImage = imageList.get(0);
        Bitmap bitmap = null;
        Log.d("devtest","path="+selectedImage.getPath());
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(selectedImage.getPath()))));
        } catch (FileNotFoundException e) {
            Log.d("devtest","path FileNotFoundException ="+Uri.parse(selectedImage.getPath()));
            e.printStackTrace();
        }
        roomImage.setImageBitmap(bitmap);
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled picker, is ignored and the previous
     * selection is kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE) {

            handlePickedImage(data);

        }
    }

    /**
     * Reads "length" as a string and parses it, then takes that many entries from "array" and
     * skips null topics. An exception stops the loop but keeps the rooms already added. Example:
     * length 3 with only 2 array entries adds two rooms, then the JSONException is caught.
     */
    public void parseRooms(JSONObject json){
        try {
            int length = Integer.parseInt(json.getString("length"));
            JSONArray jsonArray = json.getJSONArray("array");
            for(int i=0;i<length;i++) {
                TopicModel.Topic topic = TopicModel.parseTopic(jsonArray.getJSONObject(i));
                if (topic!=null){
                    roomList.topics.add(topic);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private String getUploadUrl() {
        return uploadUrl;
    }

    private String getObjectName() {
        return objectName;
    }

    private GLImage getSelectedImage() {
        return selectedImage;
    }

    private String getPassword() {
        return password;
    }

    private int getTimeLimit() {
        return timeLimit;
    }

    /**
     * Returns the value it stores; the spinner listener ignores it.
     */
    private int setTimeLimit(int limit) {
        this.timeLimit = limit;
        return limit;
    }

    private String getRoomName() {
        return roomName;
    }

    private String getSlogan() {
        return slogan;
    }

    private int getErrorCode() {
        return errorCode;
    }

    /**
     * 底部刷新的布局
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public ContentLoadingProgressBar progressBar;   // 进度条

        /**
         * Created only by onCreateViewHolder for the TYPE_FOOTER view type.
         */
        public FooterViewHolder(View itemView) {
            super(itemView);
            progressBar = (ContentLoadingProgressBar) itemView.findViewById(R.id.pb_progress);
        }
    }

    /**
     * RecyclerView 的 ViewHolder
     */
    public class RoomViewHolder extends RecyclerView.ViewHolder {
        private TextView roomNameView;
        private TextView seatsNumView;
        private TextView roomIdView;
        private ImageView lockImage;
        private ImageView roomImageView;

        /**
         * Each room card starts ClassroomActivity with no extras, so the opened screen gets
         * nothing about which room was tapped.
         */
        public RoomViewHolder(View itemView) {
            super(itemView);
            roomIdView = (TextView) itemView.findViewById(R.id.room_id);
            roomNameView = (TextView) itemView.findViewById(R.id.room_name);
            seatsNumView = (TextView) itemView.findViewById(R.id.seats_num);
            lockImage = (ImageView) itemView.findViewById(R.id.lock_image);
            roomImageView = (ImageView) itemView.findViewById(R.id.room_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    intent = new Intent(StudyRoomsActivity.this, ClassroomActivity.class);
                    startActivity(intent);
                }
            });

        }
    }


    /**
     * Binds roomList.topics directly: the item count is the topic count, with no extra footer row.
     */
    public class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_ITEM = 0; // 具体的Item
        private static final int TYPE_FOOTER = 1;   // 底部刷新的Footerview

        // 创建ViewHolder
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the application context; the footer layout is used only for
            // TYPE_FOOTER.
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(StudyRoomsActivity.this.getApplicationContext()).inflate(R.layout.rv_footer, parent, false);
                holder = new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(StudyRoomsActivity.this.getApplicationContext()).inflate(R.layout.school_rv_item, parent, false);
                holder = new RoomViewHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // 所有的position返回的type都是TYPE_ITEM
            return TYPE_ITEM;
        }

        // 数据的绑定
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Seats are shown as num + "/60", and the id is shown as id + 1000, so id 5 reads
            // "ID:1005". Rooms created without a password carry "0" (see requestCreateRoom), and
            // their lock view is removed from the layout. Glide loads the first entry of
            // imageList, and both listener methods return false, so Glide's default display and
            // error handling still run.
            if (getItemViewType(position) != TYPE_FOOTER) {
                TopicModel.Topic topic = roomList.topics.get(position);
                RoomViewHolder roomHolder = (RoomViewHolder) holder;
                roomHolder.roomNameView.setText(topic.name);
                roomHolder.seatsNumView.setText(String.valueOf(topic.num)+"/60");
                roomHolder.roomIdView.setText("ID:"+String.valueOf(topic.id+1000));
                roomHolder.lockImage.setVisibility("0".equals(topic.password)?View.GONE:View.INVISIBLE);
                Glide.with(StudyRoomsActivity.this)
                        .load(topic.imageList.get(0))
                        .listener(new RequestListener<Drawable>(){
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .apply(AppUtils.originalSizeOptions)
                        .into(roomHolder.roomImageView);
            }

        }

        // 获取数据的数量
        @Override
        public int getItemCount() {
            return roomList.topics.size();
        }

        private RoomAdapter() {

        }

    }


}
