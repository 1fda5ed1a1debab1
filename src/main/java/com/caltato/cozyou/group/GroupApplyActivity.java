/*
 * Lets the user pick a group icon, enter a name and introduction and choose a join type, then
 * submits an application in three chained asynchronous steps. Tapping next runs validateInput,
 * asks the server for an upload URL and object name, streams the picked image file to that URL
 * with an HTTP PUT, and only after a 200 reply sends the application built by buildRequestBody
 * with the returned object name. The picked image, the join type and the two text fields are
 * shared state read at submit time, so the picker result and radio clicks must come before the
 * next tap. The progress bar is shown for the whole chain and hidden again on every success and
 * failure branch.
 */
package com.caltato.cozyou.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.netease.nim.uikit.common.media.imagepicker.ImagePickerLauncher;
import com.netease.nim.uikit.common.media.model.GLImage;
import com.caltato.cozyou.R;
import com.caltato.cozyou.group.api.GroupApi;
import com.caltato.cozyou.group.model.create.GroupApplyRequestBody;
import com.caltato.cozyou.group.model.create.GroupDetail;
import com.caltato.cozyou.group.model.image.ImageUrlResponse;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.network.BaseResponse;
import com.gyf.immersionbar.ImmersionBar;

import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.music.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;

public class GroupApplyActivity extends AppCompatActivity {

    /**
     * Request code given to the image picker and matched in onActivityResult so that the result is
     * routed to handleImagePicked.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 238;

    private final static String TAG = Logger.makeLogTag(GroupApplyActivity.class);

    private ProgressBar progressBar;
    /**
     * Null until the picker returns an image, which validateInput rejects; its path is opened a
     * second time to stream the upload.
     */
    private GLImage selectedImage;
    private ImageView iconImage;
    /**
     * Join type sent with the application; it starts at 2 and is switched between 1 and 2 by
     * onJoinTypeButtonClicked.
     */
    private int joinType = 2;
    private TextView groupNameEdit;
    private TextView descriptionEdit;
    private GroupApi apiService;

    /**
     * Builds the application payload from the current form state plus the object name the server
     * returned for the uploaded icon. The image list holds exactly that one name, so imgnum is
     * always 1.
     */
    private GroupApplyRequestBody buildRequestBody(String objName) {
        GroupApplyRequestBody requestBody = new GroupApplyRequestBody();
        GroupDetail detail = new GroupDetail();
        detail.setChannel(0);
        List<String> list = new ArrayList<>();
        list.add(objName);
        detail.setImglist(list);
        detail.setImgnum(list.size());
        detail.setType(joinType);
        detail.setIntroduction(descriptionEdit.getText().toString());
        detail.setTitle(groupNameEdit.getText().toString());
        requestBody.setData(detail);
        return requestBody;
    }

    private void onIconClicked(View v) {
        ImagePickerLauncher.selectImageFromAlbum(this, REQUEST_CODE_PICK_IMAGE);
    }

    private void onNextClicked(View v) {
        if (!validateInput()) {
            return;
        }
        // Shown before the first request; each failure branch below hides it again.
        progressBar.setVisibility(View.VISIBLE);
        // get upload url from server
        apiService.getImageUploadUrl("jpg").enqueue(new Callback<ImageUrlResponse>() {
            @Override
            public void onFailure(Call<ImageUrlResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                ToastUtil.show(GroupApplyActivity.this, getString(R.string.request_exception));
            }

            @Override
            public void onResponse(Call<ImageUrlResponse> call, retrofit2.Response<ImageUrlResponse> response) {
                // Retrofit leaves body() null for non-success HTTP codes, so the null check below
                // also covers those replies.
                ImageUrlResponse urlResponse = response.body();
                Log.d(TAG, "response:" + JsonUtils.toJson(urlResponse));
                // A status code of 300 or more counts as failure, so 200 passes and 404 stops the
                // flow.
                if (urlResponse == null || urlResponse.getData() == null || urlResponse.getStatusCode() >= 300) {
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, "failed to get image path,response:" + JsonUtils.toJson(urlResponse));
                    ToastUtil.show(GroupApplyActivity.this, getString(R.string.request_exception));
                    return;
                }
                String accessUrl = urlResponse.getData().getUrl();
                String objName = urlResponse.getData().getObjName();
                Log.d(TAG, accessUrl + "," + objName);
                // Opening the image file happens inside this try: if the file is gone,
                // FileNotFoundException is thrown before any upload starts and the catch ends the
                // flow.
                try {
                    // OkHttp calls back on a background thread, so progress bar changes in this
                    // callback go through runOnUiThread.
                    HttpRequests.putStream(accessUrl, new okhttp3.Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            Log.e(TAG, "fail to upload", e);
                            ToastUtil.show(GroupApplyActivity.this, getString(R.string.request_exception));
                            runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, Response response) {
                            // Only an exact 200 from the upload URL lets the flow continue;
                            // another success code such as 204 still stops it.
                            if (response.code() != 200) {
                                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                                Log.e(TAG, "fail to upload image");
                                ToastUtil.show(GroupApplyActivity.this, getString(R.string.request_exception));
                                return;
                            }
                            // The application carries objName, not accessUrl, to refer to the
                            // uploaded icon.
                            GroupApplyRequestBody requestBody = buildRequestBody(objName);
                            // Retrofit on Android delivers these callbacks on the main thread, so
                            // views are changed directly here.
                            apiService.applyGroup(requestBody).enqueue(new Callback<BaseResponse>() {
                                @Override
                                public void onFailure(Call<BaseResponse> call, Throwable t) {
                                    progressBar.setVisibility(View.GONE);
                                    Log.e(TAG, "fail to create group", t);
                                    ToastUtil.show(GroupApplyActivity.this, getString(R.string.request_exception));
                                }

                                @Override
                                public void onResponse(Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                                    progressBar.setVisibility(View.GONE);
                                    BaseResponse baseResponse = response.body();
                                    // Success needs both a body and a status code of exactly 200;
                                    // the activity then closes.
                                    if (baseResponse != null && baseResponse.getStatusCode() == 200) {
                                        ToastUtil.show(GroupApplyActivity.this, getString(R.string.group_submit_success));
                                        finish();
                                    } else {
                                        Log.e(TAG, "fail to create response,response:" + JsonUtils.toJson(baseResponse));
                                        ToastUtil.show(GroupApplyActivity.this, getString(R.string.request_exception));
                                    }
                                }
                            });
                        }
                    }, null, null, new FileInputStream(selectedImage.getPath()));
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, "fail to upload", e);
                    ToastUtil.show(GroupApplyActivity.this, getString(R.string.request_exception));
                }
            }
        });
    }

    /**
     * Takes the first item of the picker's result list as the icon and decodes it for display. A
     * null intent or an empty list leaves the previous selection as it was.
     */
    private void handleImagePicked(Intent data) {
        if (data == null) {
            return;
        }
        ArrayList<GLImage> selectedImageList = (ArrayList<GLImage>) data.getSerializableExtra("extra_result_items");
        if (selectedImageList == null || selectedImageList.isEmpty()) {
            return;
        }
        selectedImage = selectedImageList.get(0);
        Log.d(TAG, "path=" + selectedImage.getPath());
        Bitmap bitmap = null;
        try {
            // If the file cannot be opened, bitmap stays null, so the image view is cleared while
            // selectedImage still holds the path.
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(selectedImage.getPath()))));
        } catch (FileNotFoundException e) {
            Log.d(TAG, "path FileNotFoundException =" + Uri.parse(selectedImage.getPath()));
            e.printStackTrace();
        }
        iconImage.setImageBitmap(bitmap);
    }

    /**
     * Makes the toolbar edge to edge and wires its left and next controls to back and submit.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // The ImmersionBar call runs only above KITKAT.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
        }
        this.findViewById(R.id.left).setOnClickListener(v -> onBackClicked(v));
        this.findViewById(R.id.next).setOnClickListener(v -> onNextClicked(v));
    }

    /**
     * Checks run in this order and stop at the first failure, showing one toast. The name may be
     * at most 15 as counted by StringUtils.length, and the introduction 10 to 300 inclusive.
     */
    private boolean validateInput() {
        if (selectedImage == null || StringUtils.isEmpty(selectedImage.getPath())) {
            ToastUtil.show(this, "还没有选择小组图标");
            return false;
        }
        if (StringUtils.isEmpty(groupNameEdit.getText())) {
            ToastUtil.show(this, "还没有填写小组名称");
            return false;
        }
        // StringUtils.length returns the UTF-16 length, so a 15-letter name passes, a 16-letter
        // name fails, and a character outside the basic plane counts as 2.
        int groupNameLength = StringUtils.length(groupNameEdit.getText());
        if (groupNameLength > 15) {
            ToastUtil.show(this, "小组名称1到15个字");
            return false;
        }
        if (StringUtils.isEmpty(descriptionEdit.getText())) {
            ToastUtil.show(this, "还没有填写小组简介");
            return false;
        }
        int descriptionLength = StringUtils.length(descriptionEdit.getText());
        if (descriptionLength < 10 || descriptionLength > 300) {
            ToastUtil.show(this, "小组简介10到300个字");
            return false;
        }
        return true;
    }

    /**
     * Finishes with RESULT_OK and an empty intent.
     */
    private void onBackClicked(View v) {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here, so the current icon stays.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                handleImagePicked(data);
                break;
            default:
                break;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_apply);
        // Created before setCustomActionBar wires the next button, whose handler uses this
        // service.
        apiService = ApiClient.getClient().create(GroupApi.class);
        setCustomActionBar();
        iconImage = findViewById(R.id.icon_image);
        iconImage.setOnClickListener(v -> onIconClicked(v));
        groupNameEdit = findViewById(R.id.group_name_edit_text);
        descriptionEdit = findViewById(R.id.group_apply_description_edit_text);
        progressBar = findViewById(R.id.update_progress);
    }

    /**
     * Maps the clicked radio button and its checked state to a join type: checking the apply
     * button gives 1, checking the free button gives 2, and unchecking either gives the other
     * value.
     */
    public void onJoinTypeButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.group_apply_join_apply:
                joinType = checked ? 1 : 2;
                break;
            case R.id.group_apply_join_free:
                joinType = checked ? 2 : 1;
                break;
            default:
                break;
        }
    }
}
