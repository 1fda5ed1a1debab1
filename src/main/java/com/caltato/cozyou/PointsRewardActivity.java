/*
 * Shows the signed-in user's C币 balance and daily reward tasks, and grants points for signing in
 * and for watching a rewarded video ad. onCreate builds the views, starts a POINTS_STATE request
 * and, when AdConfig.isRead is positive, preloads a reward video. Requests run one at a time in a
 * StateRequestTask whose onPostExecute either parses the server state or adds points locally, then
 * calls updateViews to redraw the balance and task buttons from the shared rewardState. Taps
 * arrive in onClick, which starts a request, shows the preloaded ad, or shows a hint toast, and a
 * verified ad reward triggers the VIDEO_STATE request.
 */
package com.caltato.cozyou;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.donkingliang.labels.LabelsView;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.model.Moment;

import com.gyf.immersionbar.ImmersionBar;
import app.common.ToastUtil;
import app.common.AdConfig;
import app.common.HttpRequests;
import app.config2.AdSdkInitializer;
import app.net.ApiResponse;
import app.net.LoginSession;
import app.net.TopicList;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PointsRewardActivity extends AppCompatActivity {

    private LabelsView labelsView;
    /**
     * Task buttons bound in initViews; updateViews restyles every one of them except vipButton
     * according to the matching rewardState flag.
     */
    private Button topicArticleButton,musicButton,signinButton,collectMusicButton,videoButton,commentButton,vipButton,likeButton,publishButton,shareButton;
    private Button submitButton;
    private TextView nameText;
    private CozAvatarWithRing avatar;

    private EditText titleEdit;
    private EditText contentEdit;
    private EditText labelEdit;

    private TextView tipText;
    private TextView categoryText;
    private TextView countText;

    private RelativeLayout headerLayout;
    private ImageView pictureImage;

    private String sessionId = "";
    private String draftText = "";
    private ArrayList<String> selectedLabels = new ArrayList<>();

    // 当前的状态任务
    private StateRequestTask runningTask = null;

    private TopicList.Topic pendingListener;

    private TextView pointsText;

    // 加载进度
    private View progressView;

    public ScrollView scrollView;

    private LinearLayout contentLayout;
    private ImmersionBar immersionBar;

    private ImageView iconImage;
    private TextView titleText;

    public Dialog loadingDialog;

    private View dividerView;

    public String className;

    /**
     * Static, so this list of eight category labels is shared by every instance for the life of
     * the process and can be changed by any caller.
     */
    public static ArrayList<String> CATEGORIES = new ArrayList<>(Arrays.asList("书", "影", "音", "人", "物", "事", "生活","其它"));

    private RadioButton radioButtons[];

    /**
     * Intent extra key under which a Moment is stored; getMoment reads it back from the same key.
     */
    private static final String EXTRA_MOMENT_KEY = "EXTRA_MOMENT";

    private TTAdNative adNative;

    /**
     * Most recently loaded reward ad; onClick shows it once and then clears it, so a second tap
     * before another load shows the retry toast.
     */
    private TTRewardVideoAd rewardVideoAd;

    /**
     * Set while the ad's download listener reports an active download and cleared when it reports
     * idle; the other download events leave it unchanged.
     */
    private boolean downloading = false;

    //从Intent中取出Moment
    public static Moment getMoment(Intent intent) {
        // Returns null when the intent carries no extra under this key.
        return intent.getParcelableExtra(EXTRA_MOMENT_KEY);
    }

    /**
     * 加载激励视频广告
     * codeId 广告平台上申请的广告位ID
     * userId
     * */
    private void loadRewardAd(String codeId, int userId){
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setRewardName("C币")
                .setRewardAmount(100)
                .setExpressViewAcceptedSize(500,500)
                .setUserID("tag123")
                .setMediaExtra("media_extra")
                .setOrientation(TTAdConstant.VERTICAL) //设置期望视频播放的方向
                .build();

        //请求广告
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

            // Load errors are ignored here, so rewardVideoAd stays null and a tap on the video
            // button shows the retry toast.
            @Override
            public void onError(int code, String message) {
            }

            //视频广告加载后，视频资源缓存到本地的回调，在此回调后，播放本地视频，流畅不阻塞。
            @Override
            public void onRewardVideoCached() {
            }

            //视频广告的素材加载完毕，比如视频url等，在此回调后，可以播放在线视频，网络不好可能出现加载缓冲，影响体验。
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Storing the ad in the field is what lets the video button show it later; both
                // listeners are attached before any show can happen.
                rewardVideoAd = ad;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {

                    }

                    //视频播放完成回调
                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onVideoError() {

                    }

                    //视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励梳理，rewardName：奖励名称
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        // Points are requested only for a verified reward; an unverified
                        // completion grants nothing.
                        if (rewardVerify) {
                            // Goes through requestState, so if another request is still running
                            // this reward request is dropped rather than queued.
                            requestState(PointsRewardActivity.RequestType.VIDEO_STATE);
                        }
                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
                // Tracks download progress for ads that lead to an app download.
                rewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        downloading = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        if (!downloading) {
                            downloading = true;
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
            }
        });

    }

    // 状态请求的类型
    public enum RequestType {
        /**
         * Each value selects both the endpoint in StateRequestTask and how onPostExecute applies a
         * successful reply.
         */
        POINTS_STATE, SIGN_IN, VIDEO_STATE
    }

    /**
     * Starts with a zero balance and every task undone, which makes updateViews fall back to the
     * session's stored balance until the server state arrives.
     */
    private RewardState rewardState = new RewardState(0, false, false, false,false,false,false);
    private int selectedIndex = -1;


    /**
     * Allows at most one request at a time: while runningTask is non-null, later calls return at
     * once, including a sign-in tap. The progress view stays visible until onPostExecute or
     * onCancelled clears the task.
     */
    private void requestState(RequestType type) {

        if (runningTask != null) return;
        setProgressVisible(true);
        runningTask = new StateRequestTask(type);
        runningTask.execute((Void) null);
    }


    /**
     * Local snapshot of the balance and which daily tasks are done; parseState overwrites it from
     * the server, and onPostExecute raises it locally after a sign-in or a video reward.
     */
    public class RewardState {
        public long totalPoints = 0;
        public boolean signinDone;
        public boolean publishDone = false;
        public boolean commentDone = false;
        public boolean topicDone = false;
        public boolean shareDone = false;
        public boolean likeDone = false;
        public boolean musicPublishDone = false;
        public boolean musicCollectDone = false;
        public boolean videoDone = false;


        public RewardState(long totalPoints, boolean signinDone, boolean publishDone, boolean commentDone,
                           boolean topicDone, boolean shareDone,boolean likeDone) {
        }
    }

    /**
     * Builds a readable label for an ad type code: 0, 1 and 2 get their own names and any other
     * value gets the unknown label; for example, 1 yields the Playable label ending in type=1.
     */
    private String rewardTypeName(int type) {
        switch (type) {
            case 0:
                return "普通激励视频，type=" + type;
            case 1:
                return "Playable激励视频，type=" + type;
            case 2:
                return "纯Playable，type=" + type;
            default:
                return "未知类型+type=" + type;
        }
    }

    // 请求任务的状态请求结果
    public class StateRequestTask extends AsyncTask<Void, Void, Boolean> {

        // 根据不同类型的网络请求，重新定义URL，这里根据不同类型的任务，做switch
        public StateRequestTask(RequestType type) {
            // Each of the three request types maps to its own endpoint; the request parameters are
            // the same for all of them.
            switch (type) {
                case POINTS_STATE:
                    this.url = "https://203.0.113.10/v1/user/pointState";
                    break;
                case  SIGN_IN:
                    this.url = "https://203.0.113.10/v1/user/signIn";
                    break;
                case  VIDEO_STATE:
                    this.url = "https://203.0.113.10/v1/user/motivationalVideo";
                    break;
                default:
                    break;
            }
            this.requestType = type;
        }

        /**
         * Outcome shared between the HTTP callback and the UI thread: 0 not set, 1 status 200 with
         * data, 2 transport failure, failed response or exception, 3 any other status with a
         * message.
         */
        private int resultCode = 0;
        /**
         * Status read from a response that did not fail; it stays 0 when the request fails.
         */
        private int httpStatus = 0;
        private String url;

        private RequestType requestType;

        // 服务器返回data
        public JSONObject response;
        public String errorMessage;
        private int statusCode;

        @Override
        public Boolean doInBackground(Void... voids) {
            resultCode = 0;
            fetchFromServer();

            // Only code 2 counts as failure, so codes 0 and 3 still return true, and onPostExecute
            // then applies nothing unless the status was 302.
            return resultCode != 2;
        }

        private void fetchFromServer() {
            try {
                Map<String, String> params = new HashMap<>();
                // Every request sends this same fixed parameter whatever its type.
                params.put("type", "default");

                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        resultCode = 2;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A response that ApiResponse marks as failed is treated the same as a
                        // network failure.
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.failed) {
                            resultCode = 2;
                            return;
                        }

                        httpStatus = apiResponse.statusCode;

                        // Only status 200 delivers data. For example, 302 sets code 3 and keeps
                        // the server's message for the toast in onPostExecute.
                        if (apiResponse.statusCode == 200) {
                            resultCode = 1;
                            StateRequestTask.this.response = apiResponse.data;
                        } else {
                            resultCode = 3;
                            StateRequestTask.this.errorMessage = apiResponse.message;
                        }
                    }
                };
                // doInBackground reads resultCode as soon as this call returns, so the callback
                // must have written it by then for the result to reflect the reply.
                HttpRequests.postWithTokenSync(url, callback, params, null);
            } catch (Exception e) {
                // Any exception while building or sending the request counts as failure.
                resultCode = 2;
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute(final Boolean result) {
            // Cleared first so the next requestState call is accepted once this result has been
            // handled.
            runningTask = null;
            setProgressVisible(false);

            if (result) {
                if (resultCode == 1) {

                    switch (requestType) {
                        case POINTS_STATE:
                            // The server state replaces the whole local snapshot before the views
                            // are redrawn.
                            parseState(response);
                            updateViews();
                            break;
                        case SIGN_IN:
                            long num;

                            // The sign-in reward is added locally rather than fetched again: 20
                            // for an active VIP, otherwise 10. For example, a VIP balance of 350
                            // becomes 370.
                            if (LoginSession.getInstance().isVipActive()) {
                                num = 20;
                                rewardState.totalPoints = rewardState.totalPoints + num;
                            } else {
                                num = 10;
                                rewardState.totalPoints = rewardState.totalPoints + num;
                            }

                            ToastUtil.show(PointsRewardActivity.this, "C币+" + String.valueOf(num));
                            rewardState.signinDone = true;
                            updateViews();
                            break;
                        case VIDEO_STATE:

                            // The video reward is a fixed 100, added locally to match the reward
                            // amount set on the ad slot.
                            num = 100;
                            rewardState.totalPoints = rewardState.totalPoints + num;
                            ToastUtil.show(PointsRewardActivity.this, "C币+" + String.valueOf(num));

                            rewardState.videoDone = true;

                            updateViews();
                            break;
                        default:
                            break;
                    }

                }

                // Checked even though result is true: a 302 reaches this point with code 3 and the
                // server's message, while other non-200 statuses show no toast.
                if (httpStatus == 302) {
                    ToastUtil.show(PointsRewardActivity.this, errorMessage);
                }

            } else {
                // Reached only for code 2, meaning a network failure, a failed ApiResponse, or an
                // exception.
                ToastUtil.show(PointsRewardActivity.this, getString(R.string.request_exception));
            }
        }

        @Override
        public void onCancelled() {
            // Repeats onPostExecute's cleanup so that a cancelled task does not block later
            // requests.
            runningTask = null;
            setProgressVisible(false);
        }
    }

    /**
     * Reads the balance and nine task flags from the data object, and a flag counts as done when
     * its integer is above zero, so signinState 1 sets signinDone. The balance is also saved to
     * LoginSession for updateViews to fall back on. A null object, or a key that is missing or of
     * the wrong type, stops parsing at that point and shows a toast, leaving the fields after it
     * unchanged.
     */
    private void parseState(JSONObject data) {
        try {
            rewardState.totalPoints = data.getLong("totalPoints");
            LoginSession.getInstance().setPointsValue(rewardState.totalPoints);

            rewardState.signinDone = data.getInt("signinState") > 0;
            rewardState.publishDone = data.getInt("publishState") > 0;
            rewardState.commentDone = data.getInt("commentState") > 0;
            rewardState.topicDone = data.getInt("topicState") > 0;
            rewardState.shareDone = data.getInt("shareState") > 0;
            rewardState.likeDone = data.getInt("upState") > 0;
            rewardState.musicPublishDone = data.getInt("musicPublishState") > 0;
            rewardState.musicCollectDone = data.getInt("musicCollectState") > 0;
            rewardState.videoDone = data.getInt("motivationalVideoState") > 0;
        } catch (Exception e) {
            ToastUtil.show(this, "抱歉，解析参数错误，请联系小C");
        }
    }

    /**
     * Reloads the session from preferences first. Only when the user is logged in and the data is
     * loaded does it close this screen and open MainActivity; otherwise nothing happens.
     */
    private void goToMainIfReady() {
        LoginSession session = LoginSession.getInstance();
        session.loadFromPrefs(); //再从本地加载一次
        if (session.isLoggedIn() && session.isDataLoaded()) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Requires initViews to have run, because progressView is bound there.
     */
    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Redraws the name, avatar, balance and task buttons from LoginSession and rewardState. A zero
     * balance is treated as not yet loaded and replaced with the session's stored points, as
     * happens before the first POINTS_STATE reply.
     */
    private void updateViews() {
        LoginSession session = LoginSession.getInstance();

        nameText.setText(session.getUserName());
       avatar.showAvatar(session.getAvatarId(), session.getSex(), session.getAvatarRing());

        if (rewardState.totalPoints == 0) {
            rewardState.totalPoints = session.getPointsValue();
        }


        pointsText.setText(String.valueOf(rewardState.totalPoints));

        // Finished tasks get the plain box and unfinished ones the orange box.
        Drawable unselected = getResources().getDrawable(R.drawable.shape_box_unselected);
        Drawable selected  = getResources().getDrawable(R.drawable.shape_orange_box_selected);

        videoButton.setBackground(rewardState.videoDone ? unselected : selected);
        signinButton.setBackground(rewardState.signinDone ? unselected : selected);
        publishButton.setBackground(rewardState.publishDone ? unselected : selected);
        commentButton.setBackground(rewardState.commentDone ? unselected : selected);
        likeButton.setBackground(rewardState.likeDone ? unselected : selected);
        shareButton.setBackground(rewardState.shareDone ? unselected : selected);
        musicButton.setBackground(rewardState.musicPublishDone ? unselected : selected);
        collectMusicButton.setBackground(rewardState.musicCollectDone ? unselected : selected);
        topicArticleButton.setBackground(rewardState.topicDone ? unselected : selected);

    }

    private TextView nextText;

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        TextView textView = (TextView) toolbar.findViewById(R.id.title);
        textView.setText("我的C币");

        // The dark status bar icon style is applied only on API levels above 19.
        if (Build.VERSION.SDK_INT > 19) {
            //设置状态栏深色字体图标样式
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }

    }

    private ImageView backImage;

    public void initViews(Bundle savedInstanceState) {
        // Must run before any other view work, because updateViews and setProgressVisible read the
        // fields bound here.
        setContentView(R.layout.activity_points);

        progressView = findViewById(R.id.points_progress);
        pointsText = (TextView) findViewById(R.id.points_text);

        videoButton = (Button) findViewById(R.id.video_button);
        signinButton = (Button) findViewById(R.id.signin_button);
        publishButton = (Button) findViewById(R.id.publish_button);
        commentButton = (Button) findViewById(R.id.comment_button);
        likeButton = (Button) findViewById(R.id.like_button);
        shareButton = (Button) findViewById(R.id.share_button);
        vipButton = (Button) findViewById(R.id.vip_button);
        musicButton = (Button) findViewById(R.id.music_button);
        collectMusicButton = (Button) findViewById(R.id.collect_music_button);
        topicArticleButton = (Button) findViewById(R.id.topic_ariticle_button);
        avatar = (CozAvatarWithRing) findViewById(R.id.id_img);
        nameText = (TextView) findViewById(R.id.id_name);

        RelativeLayout video_ad_layout = (RelativeLayout) findViewById(R.id.video_ad_layout);

        // Uses the same flag that onCreate checks before loading an ad, so the video row is hidden
        // whenever no ad is requested.
        if(AdConfig.isRead>0){
            video_ad_layout.setVisibility(View.VISIBLE);
        }else{
            video_ad_layout.setVisibility(View.GONE);
        }

        // Runs before the server replies, so the screen first shows the session's stored name,
        // avatar and balance, with every task drawn as pending.
        updateViews();

        setCustomActionBar();

        nextText = (TextView) findViewById(R.id.next);
        nextText.setVisibility(View.GONE);

        backImage = (ImageView) findViewById(R.id.left);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with an empty intent to the caller before closing.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                PointsRewardActivity.this.finish();

            }
        });

    }

    /**
     * Dispatches taps by view id, and a tap on a task that is already done does nothing. Sign-in
     * starts a request and the video button shows the loaded ad, while the other task buttons only
     * show a hint toast.
     */
    public void onClick(View view){
        switch (view.getId()) {
        //点击 “每日签到”按钮 普通用户+10C币 VIP用户+20C币
        case R.id.signin_button:
            if(!rewardState.signinDone){
                requestState(RequestType.SIGN_IN);
            }
            break;
        case R.id.publish_button:
            if(!rewardState.publishDone){
                ToastUtil.show(PointsRewardActivity.this, "发布一篇图文瞬间即可领取");
            }
            break;
        case R.id.topic_ariticle_button:
            if(!rewardState.topicDone){
                ToastUtil.show(PointsRewardActivity.this, "去找个话参与创作或讨论吧");
            }
            break;
        case R.id.music_button:
            if(!rewardState.musicPublishDone){
                ToastUtil.show(PointsRewardActivity.this, "首页左上角黄色图标带你进入音乐世界");
            }
            break;
            //跳转到会员中心
        case R.id.vip_button:
            // Closes this screen before opening the VIP center, so going back from there does not
            // return here.
            finish();
            Intent intent = new Intent(this, VipCenterActivity.class);
            startActivity(intent);
            break;
        case R.id.comment_button:
            if(!rewardState.commentDone){
                ToastUtil.show(PointsRewardActivity.this, "发布一个评论即可领取");
            }
            break;
            //每个视频广告+100C币
        case R.id.video_button:
            if(!rewardState.videoDone){
                // An ad is shown only once, and clearing the field means a later tap shows the
                // retry toast until another ad loads.
                if (rewardVideoAd != null) {
                    //在获取到广告后展示
                    rewardVideoAd.showRewardVideoAd(this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                    rewardVideoAd = null;
                } else {
                    ToastUtil.show(this, "视频加载失败，请重试");
                }
            }
            break;
        case R.id.like_button:
            if(!rewardState.likeDone){
                ToastUtil.show(PointsRewardActivity.this, "去给大家发的瞬间点个赞吧");
            }
            break;
        case R.id.share_button:
            if(!rewardState.shareDone){
                ToastUtil.show(PointsRewardActivity.this, "点击瞬间详情页右下角按钮分享按钮生成卡片分享给朋友吧");
            }
            break;
        case R.id.collect_music_button:
            if(!rewardState.musicCollectDone){
                ToastUtil.show(PointsRewardActivity.this, "音乐收藏的按钮比较隐蔽，你能找到吗，嘿嘿");
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        className = getClass().getSimpleName();
        initViews(savedInstanceState);

        //请求点数状态
        requestState(RequestType.POINTS_STATE);

        // Ad setup happens only when AdConfig.isRead is positive; otherwise adNative and
        // rewardVideoAd stay null, matching the video row that initViews hides.
        if(AdConfig.isRead>0){
            TTAdManager mTTAdManager = AdSdkInitializer.getAdManager();
            adNative = mTTAdManager.createAdNative(getApplicationContext());
            //请求激励视频广告
            loadRewardAd("YOUR_AD_CODE_ID", 1);
        }

    }
}
