/*
 * Lets the user pick one of twelve avatars in a three-column grid and saves the choice to the
 * server. The current avatar id is read from LoginSession into both savedAvatar and
 * selectedAvatar. Grid taps change only selectedAvatar (cell position plus one) and the preview
 * image. Tapping next posts avatar_id through HttpRequests. The OkHttp callback hands off to one
 * of two Handlers on the main thread, which hide the spinner and then either store and save the
 * new id in the session and close the screen, or show an error toast.
 */
package com.caltato.cozyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.main.core.adapters.AvatarAdapter;
import com.gyf.immersionbar.ImmersionBar;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.LoginSession;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SetAvatarActivity extends AppCompatActivity {

    private TextView nextButton;
    private ImageView backButton;

    /**
     * Large preview of the chosen avatar, redrawn by AppUtils.setAvatar when the screen loads and
     * on every grid tap.
     */
    private ImageView item_img;
    /**
     * savedAvatar is the id held in the session when the screen opened; selectedAvatar is the
     * 1-based id of the tapped cell. An upload is sent only while the two differ.
     */
    private int savedAvatar;
    private int selectedAvatar;
    /**
     * Holds the session's getSex value, which is passed unchanged to the adapter and to every
     * AppUtils.setAvatar call.
     */
    private String avatarBaseUrl;

    private ProgressBar mProgressView;
    private boolean uploading = false;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * its messages run there; this is what lets the network callback below touch views and finish
     * the activity. msg.what carries the chosen avatar id.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            mProgressView.setVisibility(View.GONE);

            // Only ids 0 to 12 are written to the session; any other value still saves the current
            // user info and closes the screen.
            if (msg.what > -1 && msg.what < 13){
                LoginSession.getInstance().setAvatarId(msg.what);
            }

            LoginSession.getInstance().saveUserInfo();

            finish();
        }
    };
    /**
     * Receives both transport failures and non-success HTTP responses, and keeps the screen open
     * so the user can tap next again.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressView.setVisibility(View.GONE);
            ToastUtil.showToast(SetAvatarActivity.this, getString(R.string.request_exception));
        }
    };

    private static final String[] accounts = {"foo@app.example:hello", "bar@app.example:world"};

    //data
    private String name;
    private int year;
    private String gender;
    private EditText nicknameInput;
    private EditText yearInput;
    private RadioGroup genderGroup;
    private RadioGroup constellationGroup;
    private Button confirmButton;
    private View footerView;
    private RadioButton[] starButtons;
    private View contentView;


    /**
     * Both ids start equal, so next has nothing to send until a different cell is tapped.
     */
    private void loadAvatarState() {
        //get from session
        selectedAvatar = savedAvatar = LoginSession.getInstance().getAvatarId();
        avatarBaseUrl = LoginSession.getInstance().getSex();
    }

    private void setCustomActionBar() {
        androidx.appcompat.app.ActionBar.LayoutParams LP = new androidx.appcompat.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        // With a null parent the root's XML layout params are not applied; the MATCH_PARENT,
        // centered params given to setCustomView size the view instead.
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_layout_settag, null);
        TextView actionbarTitlle = (TextView) view.findViewById(R.id.title);
        actionbarTitlle.setText("设置头像");
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(view, LP);

        // setDisplayOptions with one flag clears every other display option; the calls after it
        // then set each flag explicitly.
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();

    }

    /**
     * Does nothing when the selection equals the saved id, so tapping next without a change sends
     * no request.
     */
    private void uploadAvatar(){
        if(!uploading) {
            if(savedAvatar != selectedAvatar){
                mProgressView.setVisibility(View.VISIBLE);
                try {
                    Map<String, String> body = new HashMap<>();
                    body.put("avatar_id", String.valueOf(selectedAvatar));

                    HttpRequests.postWithToken("https://203.0.113.10/v1/user/setavatar", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            //error, toast
                            Message msg = new Message();
                            errorHandler.sendMessage(msg);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx status is treated like a transport failure; the response
                            // is closed because its body is not read on this branch.
                            if (!response.isSuccessful()) {
                                response.close();
                                errorHandler.sendMessage(new Message());
                                return;
                            }
                            BitmapFactory.decodeStream(response.body().byteStream());

                            Message msg = new Message();
                            // The id travels in msg.what so resultHandler can store it, e.g.
                            // tapping the third cell sends 3.
                            msg.what = selectedAvatar;
                            resultHandler.sendMessage(msg);
                        }
                    }, body, null);

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_avatar);
        setCustomActionBar(); //set custom actionbar

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        item_img = (ImageView)findViewById(R.id.item_img);
        mProgressView = (ProgressBar) findViewById(R.id.settag_progress);

        // Must run before the adapter is built, because it fills the savedAvatar and avatarBaseUrl
        // values used below.
        loadAvatarState();

        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadAvatar();
            }
        });

        backButton = (ImageView) findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns RESULT_OK with an empty intent and drops any unsent selection,
                // leaving the session id unchanged.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Data
        List<String> data = new ArrayList<>();
        // Twelve identical entries, one per grid cell; the click listener turns a cell's position,
        // not its entry, into an avatar id.
        for (int i = 0; i < 12; i++) {
            data.add("1");
        }
        final AvatarAdapter adapter = new AvatarAdapter(data, this, avatarBaseUrl);

        // Set the Adapter
        recyclerView.setAdapter(adapter);

        // Ids are 1-based and adapter positions 0-based, so saved id 4 highlights and previews
        // position 3.
        adapter.setSelectedPosition(savedAvatar - 1);
        AppUtils.setAvatar(savedAvatar - 1, item_img, avatarBaseUrl);
        adapter.setOnItemClickListener(new AvatarAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View itemView, int position) {
                adapter.setSelectedPosition(position);
                AppUtils.setAvatar(position, item_img, avatarBaseUrl);
                // Converts back to the 1-based id that is uploaded, e.g. position 0 becomes avatar
                // 1.
                selectedAvatar = position + 1;
                updateNextButton();
            }
        });
        // Set the layout manager
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // Each cell spans one of the three columns, so the twelve cells fill four rows.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Makes next clickable and shows it pressed only when the tapped avatar differs from the saved
     * one; tapping the original cell again disables it.
     */
    public void updateNextButton() {
        if (savedAvatar != selectedAvatar) {
            nextButton.setClickable(true);
            nextButton.setPressed(true);
        } else {
            nextButton.setClickable(false);
            nextButton.setPressed(false);
        }
    }
}
