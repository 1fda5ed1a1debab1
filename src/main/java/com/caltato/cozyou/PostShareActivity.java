/*
 * Builds a share card for one article passed in the launching intent, lets the user restyle it,
 * then captures the card as a bitmap to share or save. onCreate loads the article, sets up the
 * action bar and finds the views, and the layout's onClick handler changes the flag and mode
 * fields. Each flag or mode is then pushed into the views by a matching update or apply method,
 * and resetState runs all of them. A share button captures cardView with ScreenUtils.captureView,
 * hands the image to the Umeng ShareAction for one platform, and reports the share to the server
 * through reportShare. Saving to the album first passes a storage-permission check through
 * EasyPermissions, then writes a PNG on a background AsyncTask.
 */
package com.caltato.cozyou;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gyf.immersionbar.ImmersionBar;
import com.netease.nim.uikit.common.util.storage.StorageUtil;
import com.stone.card.library.CardSlidePanel;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.caltato.cozyou.common.ui.VerticalTextView.VerticalTextView;

import app.feed.DisplayUtils;
import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;
import app.common.ScreenUtils;
import app.net.ArticleFeed;
import app.net.LoginSession;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PostShareActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    public static final int PICTURE_REQUEST_CODE = 1;
    private static final int STORAGE_PERMISSION_REQUEST = 2;
    /**
     * Both storage permissions are requested together, but setPermissionsStorage only checks the
     * write permission before saving.
     */
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ImageView infoFuncIcon;
    private ImageView userinfoFuncIcon;
    private ImageView timeFuncIcon;
    private ImageView topicFuncIcon;
    private ImageView ratioFuncIcon;
    private ImageView alignFuncIcon;
    private ImageView styleFuncIcon;
    private ImageView bgFuncIcon;
    private LinearLayout normalView;
    private LinearLayout verticalView;
    private TextView userinfoContent;
    private TextView momentContent;
    private VerticalTextView userinfoContentVertical;
    private LinearLayout topicInfoVertical;
    private VerticalTextView topicTitleVertical;
    private VerticalTextView momentContentVertical;
    private ImageView cozyouIcon;
    private ImageView cozyouIconTall;
    private LinearLayout heightPlaceHolder;
    private TextView doneText;
    private TextView resetText;
    private ProgressBar progressBar;
    private LinearLayout cardView;
    private LinearLayout infoPanel;
    private LinearLayout sharePanel;
    private LinearLayout infoFuncPanel;

    private LinearLayout userinfoFuncPanel;
    private LinearLayout timeFuncPanel;
    private LinearLayout topicFuncPanel;
    private LinearLayout ratioFuncPanel;
    private ImageView momentImage;
    private RelativeLayout topicInfo;
    private TextView topicTitle;

    /**
     * Info-panel toggles; infoSelected is derived in updateFuncIcons as true when any of the other
     * four below is set.
     */
    private boolean infoSelected = false;
    private boolean userinfoSelected = false;
    private boolean timeSelected = false;
    private boolean topicSelected = false;
    private boolean ratioSelected = false;
    /**
     * 0 shows the horizontal text block and 1 the vertical one; onClick wraps any value above 1
     * back to 0.
     */
    private int alignMode = 0;
    /**
     * 0 keeps the measured image size, 1 stretches the image with FIT_XY and 2 crops it into a
     * resized frame; onClick only increments it, and applyImageStyle turns any other value back to
     * 0.
     */
    private int styleMode = 0;
    /**
     * Index into the eleven card colours, 0 to 10; onClick wraps 11 back to 0, and 0 is white.
     */
    private int bgIndex = 0;
    /**
     * The image view's size as first measured by applyImageStyle; 0 means not yet captured, and
     * resetState and style 0 restore the view to these values.
     */
    private int cachedWidth = 0;
    private int cachedHeight = 0;

    private ImageView leftButton;
    private TextView titleText;

    /**
     * Last capture of cardView; every share or save branch in onClick sets it before use, and
     * saveImageToAlbum reads it from a background thread.
     */
    public Bitmap shareBitmap;
    private ArticleFeed.Article article;
    /**
     * Set by initData for publish types 5 and 6, after which the card shows summary and authorName
     * in place of content and uname.
     */
    private boolean useAltText;
    private Context context;

    private boolean isHorizontalLayout;

    private CardSlidePanel.CardSwitchListener cardSlideListener;

    /**
     * Maps bgIndex to a card colour; a value outside 0 to 10 matches no case and leaves the
     * current colour as it is.
     */
    private void applyCardBackground() {
        switch (bgIndex) {
            case 0:// 原始背景
                cardView.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 1:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_1));
                break;
            case 2:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_2));
                break;
            case 3:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_3));
                break;
            case 4:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_4));
                break;
            case 5:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_5));
                break;
            case 6:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_6));
                break;
            case 7:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_7));
                break;
            case 8:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_8));
                break;
            case 9:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_9));
                break;
            case 10:
                cardView.setBackgroundColor(getResources().getColor(R.color.color_morandi_10));
                break;
            default:
                break;
        }
    }

    /**
     * Applies styleMode to momentImage; an article without images forces styleMode back to 0 and
     * changes nothing else, so the style icon never shows as selected for it.
     */
    private void applyImageStyle() {
        if (article.imgNum <= 0) {
            styleMode = 0;
            return;
        }
        // The size is read only on the first call, before any style has changed the layout params,
        // so it holds the image's original measured size.
        if (cachedWidth == 0) {
            cachedWidth = momentImage.getWidth();
            cachedHeight = momentImage.getHeight();
        }
        // Both non-zero styles reshape the frame from the cached size, whatever the image's
        // content. With a cached 1080 by 720 frame, the width wins and the height becomes 1080 *
        // 16 / 9 = 1920; with 720 by 1080, the height becomes 720 * 9 / 16 = 405.
        if (styleMode != 0) {
            ViewGroup.LayoutParams lp = momentImage.getLayoutParams();
            lp.width = cachedWidth;
            if (lp.width > cachedHeight) {//横图
                lp.height = lp.width * 16 / 9;
            } else {
                lp.height = lp.width * 9 / 16;
            }
            momentImage.setLayoutParams(lp);
        }
        if (styleMode == 1) {
            momentImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (styleMode == 2) {
            momentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            ViewGroup.LayoutParams lp = momentImage.getLayoutParams();
            lp.width = cachedWidth;
            lp.height = cachedHeight;
            momentImage.setLayoutParams(lp);
            momentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            styleMode = 0;
        }
    }

    /**
     * Recomputes infoSelected from the four info toggles and sets each of the four toolbar icons
     * to its selected drawable when its mode is above 0.
     */
    private void updateFuncIcons() {
        if (userinfoSelected || timeSelected || topicSelected || ratioSelected) {
            infoSelected = true;
            infoFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_info_sel));
        } else {
            infoSelected = false;
            infoFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_info_nor));
        }
        if (alignMode > 0) {
            alignFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_align_sel));
        } else {
            alignFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_align_nor));
        }
        if (styleMode > 0) {
            styleFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_style_sel));
        } else {
            styleFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_style_nor));
        }
        if (bgIndex > 0) {
            bgFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_bg_sel));
        } else {
            bgFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_bg_nor));
        }
    }

    /**
     * The ratio toggle swaps the short logo for the tall one and shows heightPlaceHolder, which
     * makes the captured card taller.
     */
    private void updateRatioView() {
        if (ratioSelected) {
            ratioFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_ratio_sel));
            cozyouIcon.setVisibility(View.GONE);
            cozyouIconTall.setVisibility(View.VISIBLE);
            heightPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            ratioFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_ratio_nor));
            cozyouIcon.setVisibility(View.VISIBLE);
            cozyouIconTall.setVisibility(View.GONE);
            heightPlaceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * An article with empty content returns at once, so alignMode still cycles but the text layout
     * stays as it was.
     */
    private void updateAlignView() {
        if (article.content.length() <= 0) {
            return;
        }

        switch (alignMode) {
            case 0: {
                momentContentVertical.setVisibility(View.GONE);
                verticalView.setVisibility(View.GONE);
                normalView.setVisibility(View.VISIBLE);
            }
            break;
            case 1: {
                // The vertical text is filled only when switching to mode 1, picking summary or
                // content by the same useAltText rule as updateArticleContent.
                if (!useAltText) {
                    momentContentVertical.setText(article.content);
                } else {
                    momentContentVertical.setText(article.summary);
                }
                momentContentVertical.setVisibility(View.VISIBLE);
                verticalView.setVisibility(View.VISIBLE);
                normalView.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * The topic title is shown only when the article has a topicId above 0; with no topic,
     * selecting only changes the icon.
     */
    private void updateTopicView() {
        if (topicSelected) {
            topicFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_topic_sel));
            if (article.topicId > 0) {
                topicInfo.setVisibility(View.VISIBLE);
                topicTitle.setText(article.topicTitle);
                topicInfoVertical.setVisibility(View.VISIBLE);
                topicTitleVertical.setText(article.topicTitle);
            }
        } else {
            topicFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_topic_nor));
            topicInfo.setVisibility(View.GONE);
            topicInfoVertical.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one caption, shared by the horizontal and the vertical text views, from the user-info
     * and time toggles.
     */
    private void updateUserInfoView() {
        if (userinfoSelected) {
            userinfoFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_userinfo_sel));
        } else {
            userinfoFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_userinfo_nor));
        }
        if (timeSelected) {
            timeFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_time_sel));
        } else {
            timeFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_time_nor));
        }
        // Only the case with both toggles off hides the caption; any case below that yields null
        // leaves the previous text and visibility as they were.
        if (!userinfoSelected && !timeSelected) {
            userinfoContent.setVisibility(View.GONE);
            userinfoContentVertical.setVisibility(View.GONE);
        } else {
            String userinfoText = null;
            if (userinfoSelected && !timeSelected) {
                if (!useAltText) {
                    userinfoText = "by: " + article.uname;
                } else {
                    userinfoText = "by: " + article.authorName;
                }
            } else if (timeSelected) {
                String date = null;
                String timeText = null;
                try {
                    // date gets today's date and is non-null here unless formatting throws; the
                    // caption itself uses the first ten characters of the "date" field parsed from
                    // article.time, and any exception in this block leaves timeText null.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    date = formatter.format(new Date());
                    timeText = JsonUtils.parseJsonObject(article.time).getString("date").substring(0, 10);
                } catch (Exception e) {
                    timeText = null;
                }
                // With both toggles on, the caption is "by: " plus uname, a slash and timeText,
                // using uname even when useAltText is set; if parsing failed, nothing is changed.
                if (userinfoSelected && timeText != null) {
                    userinfoText = "by: " + article.uname + "/" + timeText;
                } else if (date != null && !userinfoSelected) {
                    userinfoText = timeText;
                }
            }
            if (userinfoText != null) {
                userinfoContent.setText(userinfoText);
                userinfoContentVertical.setText(userinfoText);
                userinfoContentVertical.setVisibility(View.VISIBLE);
                userinfoContent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the article id as "targetid" and the ShareType's typeId as "type" through
     * HttpRequests.postWithTokenAlt. Both callbacks are empty, so neither a failure nor the
     * server's answer changes anything on screen. A JSON or request exception is only printed.
     */
    private void reportShare(String articleId, ShareType type) {
        try {
            JSONObject data = new JSONObject();
            data.put("targetid", articleId);
            data.put("type", type.typeId);
            String url = "https://203.0.113.10/v1/articles/shareArticle";
            HttpRequests.postWithTokenAlt(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                }
            }, null, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the article from the "article" extra only when the intent carries no data URI; every
     * later method dereferences article, so they rely on that extra being present.
     */
    private void initData() {
        Intent intent = this.getIntent();
        if (null != intent) {
            Uri uri = intent.getData();
            if (uri == null) {
                article = (ArticleFeed.Article) getIntent().getSerializableExtra("article");
                int publishType = article.publishType;
                // Publish types 5 and 6 switch the card to the summary and authorName fields.
                if (publishType == 5 || publishType == 6) {
                    useAltText = true;
                }
            }
        }
    }

    /**
     * Must run after setContentView and initData: it binds every view the update methods use, then
     * fills the card from article.
     */
    private void initView() {
        momentImage = findViewById(R.id.moment_image);
        momentContent = findViewById(R.id.moment_content);
        momentContentVertical = findViewById(R.id.moment_content_vertical);
        verticalView = findViewById(R.id.vertical_view);
        normalView = findViewById(R.id.normal_view);
        userinfoContent = findViewById(R.id.userinfo_content);
        topicInfo = findViewById(R.id.topic_info);
        userinfoContentVertical = findViewById(R.id.userinfo_content_vertical);
        topicInfoVertical = findViewById(R.id.topic_info_vertical);
        topicTitle = findViewById(R.id.topic_title);
        topicTitleVertical = findViewById(R.id.topic_title_vertical);
        cozyouIcon = findViewById(R.id.cozyou_icon);
        cozyouIconTall = findViewById(R.id.cozyou_icon_hight);
        heightPlaceHolder = findViewById(R.id.height_place_holder);
        doneText = findViewById(R.id.done_text);
        resetText = findViewById(R.id.reset_text);
        progressBar = findViewById(R.id.progressBar);
        cardView = findViewById(R.id.card_view);
        infoPanel = findViewById(R.id.info_panel);
        sharePanel = findViewById(R.id.share_panel);
        infoFuncIcon = findViewById(R.id.info_func);
        alignFuncIcon = findViewById(R.id.align_func);
        styleFuncIcon = findViewById(R.id.style_func);
        bgFuncIcon = findViewById(R.id.bg_func);
        infoFuncPanel = findViewById(R.id.info_func_panel);
        userinfoFuncPanel = findViewById(R.id.userinfo_func_panel);
        userinfoFuncIcon = findViewById(R.id.userinfo_func);
        timeFuncPanel = findViewById(R.id.time_func_panel);
        timeFuncIcon = findViewById(R.id.time_func);
        topicFuncPanel = findViewById(R.id.topic_func_panel);
        topicFuncIcon = findViewById(R.id.topic_func);
        ratioFuncPanel = findViewById(R.id.ratio_func_panel);
        ratioFuncIcon = findViewById(R.id.ratio_func);

        // Called only after the views above are bound, because it writes to momentContent and
        // momentImage.
        updateArticleContent(article);

        leftButton = findViewById(R.id.left);
        // The back arrow returns the article to the caller with RESULT_OK, the same result the
        // hardware back key sends in onKeyDown.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("article", article);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Replaces the action bar content with a custom layout that fills the bar.
     */
    private void setCustomActionBar() {
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        LayoutInflater li = LayoutInflater.from(this);
        View customView = li.inflate(R.layout.actionbar_article_detail, null);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setCustomView(customView, layout);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // After setCustomView the custom view's parent is the support Toolbar; clearing its
        // padding and content insets lets the custom view span the full width.
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        // These views come from the inflated action bar layout, found through the activity once
        // setCustomView has attached it.
        titleText = findViewById(R.id.title);
        titleText.setText("分享");

        View rightView = findViewById(R.id.right);
        rightView.setVisibility(View.GONE);
    }

    private void showGetImageError() {
        Toast toast = Toast.makeText(PostShareActivity.this, getString(R.string.error_get_image), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showInvalidImageError() {
        Toast toast = Toast.makeText(PostShareActivity.this, getString(R.string.error_invalid_image), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns every option to its default, then runs each update method so the icons, panels,
     * image size and background match. updateAlignView is skipped for empty content, and
     * applyImageStyle restores the cached image size only for articles with images.
     */
    private void resetState() {
        infoSelected = false;
        userinfoSelected = false;
        timeSelected = false;
        topicSelected = false;
        ratioSelected = false;
        alignMode = 0;
        styleMode = 0;
        bgIndex = 0;
        infoFuncPanel.setBackgroundColor(getResources().getColor(R.color.bkg_grey));
        updateUserInfoView();
        updateTopicView();
        updateRatioView();
        updateFuncIcons();
        updateAlignView();
        applyImageStyle();
        applyCardBackground();
    }

    /**
     * A permanent denial can only be undone from system settings, so that dialog opens; otherwise
     * a toast explains that saving needs the permission.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            ToastUtil.showToast(this, "必须授权写文件才能保存图片哦~");
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Saving after the storage request is granted is done by setPermissionsStorage, which
        // EasyPermissions reruns through its @AfterPermissionGranted annotation.
    }

    /**
     * Forwards results to UMShareAPI so the share SDK receives the result of the platform screen
     * it opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Click handler for the card toolbar, the info sub-panel and the share buttons, dispatched on
     * the clicked view's id. Visitors get the login dialog and nothing else runs, including the
     * sharing.
     */
    public void onClick(View v) {
        if (LoginSession.getInstance().isVisitor()) {
            AppUtils.showLoginDialog(this, getString(R.string.error_visitor_general));
            return;
        }

        switch (v.getId()) {
            // Opens the info sub-panel in place of the share row; the info toggles below act only
            // while it is shown, and done_text closes it.
            case R.id.info_func_panel: {
                infoPanel.setVisibility(View.VISIBLE);
                sharePanel.setVisibility(View.GONE);
                infoFuncIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_info_sel));
                infoFuncPanel.setBackgroundColor(getResources().getColor(R.color.white));
                doneText.setVisibility(View.VISIBLE);
                resetText.setVisibility(View.GONE);
            }
            break;
            case R.id.done_text: {
                infoPanel.setVisibility(View.GONE);
                sharePanel.setVisibility(View.VISIBLE);
                doneText.setVisibility(View.GONE);
                resetText.setVisibility(View.VISIBLE);
                infoFuncPanel.setBackgroundColor(getResources().getColor(R.color.bkg_grey));
                // Icons of the toggled items are refreshed here, so the info icon's final state is
                // settled when the panel closes.
                updateFuncIcons();
            }
            break;
            case R.id.reset_text: {
                resetState();
            }
            break;
            // The user-info, time, topic and ratio toggles each flip one flag and refresh only
            // their own view.
            case R.id.userinfo_func_panel: {
                userinfoSelected = !userinfoSelected;
                updateUserInfoView();
            }
            break;
            case R.id.time_func_panel: {
                timeSelected = !timeSelected;
                updateUserInfoView();
            }
            break;
            case R.id.topic_func_panel: {
                topicSelected = !topicSelected;
                updateTopicView();
            }
            break;
            case R.id.ratio_func_panel: {
                ratioSelected = !ratioSelected;
                updateRatioView();
            }
            break;
            // Align, style and background each close the info panel first, then step their own
            // mode, so the toolbar goes back to the share row.
            case R.id.align_func_panel: {
                infoPanel.setVisibility(View.GONE);
                sharePanel.setVisibility(View.VISIBLE);
                // Cycles 0, 1, 0; the icon is refreshed before the layout switch, but both run in
                // the same click.
                ++alignMode;
                if (alignMode > 1) {
                    alignMode = 0;
                }
                updateFuncIcons();
                updateAlignView();
                infoFuncPanel.setBackgroundColor(getResources().getColor(R.color.bkg_grey));
                doneText.setVisibility(View.GONE);
                resetText.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.style_func_panel: {
                infoPanel.setVisibility(View.GONE);
                sharePanel.setVisibility(View.VISIBLE);
                // No wrap here; applyImageStyle turns 3 back into 0, and updateFuncIcons runs
                // after it so the icon shows the corrected mode.
                ++styleMode;
                applyImageStyle();
                updateFuncIcons();
                infoFuncPanel.setBackgroundColor(getResources().getColor(R.color.bkg_grey));
                doneText.setVisibility(View.GONE);
                resetText.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.bg_func_panel: {
                infoPanel.setVisibility(View.GONE);
                sharePanel.setVisibility(View.VISIBLE);
                ++bgIndex;
                if (bgIndex >= 11) {
                    bgIndex = 0;
                }
                applyCardBackground();
                updateFuncIcons();
                infoFuncPanel.setBackgroundColor(getResources().getColor(R.color.bkg_grey));
                doneText.setVisibility(View.GONE);
                resetText.setVisibility(View.VISIBLE);
            }
            break;
            // 分享方式
            case R.id.weibo_func_panel: {
                // Each share branch captures the card as it is on screen now, so the current
                // styling is what is sent; a null capture shows the image error instead.
                shareBitmap = ScreenUtils.captureView(cardView);
                if (shareBitmap != null) {
                    UMImage umImage = new UMImage(this, shareBitmap);

                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(umImage)
                            .setPlatform(SHARE_MEDIA.SINA)
                            .share();

                    // reportShare runs right after share() is called, without waiting for the
                    // platform's result, so cancelled shares are reported as well.
                    reportShare(article.articleId, ShareType.WEIBO);
                } else {
                    showGetImageError();
                }
            }
            break;

            case R.id.wx_func_panel: {
                shareBitmap = ScreenUtils.captureView(cardView);
                if (shareBitmap != null) {
                    UMImage umImage = new UMImage(this, shareBitmap);
                    UMImage thumb = new UMImage(this, shareBitmap);
                    // Only the WEIXIN branch attaches a thumbnail, made from the same captured
                    // bitmap.
                    umImage.setThumb(thumb);

                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(umImage)
                            .setPlatform(SHARE_MEDIA.WEIXIN)
                            .share();
                    reportShare(article.articleId, ShareType.WX);
                } else {
                    showGetImageError();
                }
            }
            break;
            case R.id.wx_circle_panel: {
                shareBitmap = ScreenUtils.captureView(cardView);
                if (shareBitmap != null) {
                    UMImage umImage = new UMImage(this, shareBitmap);

                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(umImage)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .share();

                    reportShare(article.articleId, ShareType.WX_CIRCLE);
                } else {
                    showGetImageError();
                }
            }
            break;
            case R.id.qq_func_panel: {
                shareBitmap = ScreenUtils.captureView(cardView);
                if (shareBitmap != null) {
                    UMImage umImage = new UMImage(this, shareBitmap);
                    // Tencent.setIsPermissionGranted(true) runs before every QQ share, ahead of
                    // the ShareAction.
                    Tencent.setIsPermissionGranted(true);

                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(umImage)
                            .setPlatform(SHARE_MEDIA.QQ)
                            .share();

                    reportShare(article.articleId, ShareType.QQ);
                } else {
                    showGetImageError();
                }
            }
            break;
            case R.id.qzone_func_panel: {
                shareBitmap = ScreenUtils.captureView(cardView);
                if (shareBitmap != null) {
                    UMImage umImage = new UMImage(this, shareBitmap);

                    new ShareAction(this)
                            .withText("爱你所爱：Just Coz You Like")
                            .withMedia(umImage)
                            .setPlatform(SHARE_MEDIA.QZONE)
                            .share();

                    reportShare(article.articleId, ShareType.QZONE);
                } else {
                    showGetImageError();
                }
            }
            break;
            // Saving captures the card first, so a later permission grant still saves this
            // capture.
            case R.id.picture_func_panel: {
                shareBitmap = ScreenUtils.captureView(cardView);
                if (shareBitmap != null) {
                    setPermissionsStorage();
                } else {
                    showGetImageError();
                }
            }
            break;
        }
    }

    /**
     * Order matters: the content view must exist before initData and the action bar setup, and
     * initView needs both the layout and the loaded article.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_share);

        context = getApplicationContext();

        initData();

        int sdkVision = Build.VERSION.SDK_INT;
        if (sdkVision >= 21) {
            // Removing the elevation on API 21 and above drops the shadow under the custom action
            // bar.
            getSupportActionBar().setElevation(0);
        }

        setCustomActionBar();

        if (sdkVision > 19) {
            // On API levels above 19, ImmersionBar sets dark status-bar icons.
            ImmersionBar hel = ImmersionBar.with(this);
            hel.statusBarDarkFont(true, 0.2F).init();
        }

        initView();
    }

    /**
     * Back sends the article back with RESULT_OK and consumes the key; every other key returns
     * false, meaning unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("article", article);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Passing the result to EasyPermissions lets it call onPermissionsGranted or
     * onPermissionsDenied and rerun the method annotated with this request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 将结果转发给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs once from the save button and again, through the annotation, after the storage request
     * is granted; only the write permission is checked before saveImageToAlbum.
     */
    @AfterPermissionGranted(STORAGE_PERMISSION_REQUEST)
    public void setPermissionsStorage() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImageToAlbum();
        } else {
            ToastUtil.showToast(this, "必须授权写文件才能保存图片哦，请授权");
            EasyPermissions.requestPermissions(this, "小C需要您的授权", STORAGE_PERMISSION_REQUEST, storagePermissions);
        }
    }

    /**
     * typeId is the value sent as "type" in reportShare: WX 1, WX_CIRCLE 2, QQ 3, QZONE 4 and
     * WEIBO 5.
     */
    public enum ShareType {
        WX(1),
        WX_CIRCLE(2),
        QQ(3),
        QZONE(4),
        WEIBO(5);

        public int typeId;

        ShareType(int typeId) {
            this.typeId = typeId;
        }
    }

    /**
     * Chooses one of three layouts from the article's content and image count. Both present picks
     * mode 1, text with the first image. Text alone, or no images at all, picks mode 2, text only.
     * Mode 3, image only, is left for an article with images and empty content. For example,
     * imgNum 2 with empty content fails the first test, fails both parts of the second and lands
     * in mode 3.
     */
    public void updateArticleContent(ArticleFeed.Article article) {
        int showMode = 0;
        if (article.imgNum > 0 && article.content.length() > 0) {
            showMode = 1;
        } else if (article.content.length() > 0 || article.imgNum <= 0) {
            showMode = 2;
        } else {
            showMode = 3;
        }

        String timeNow = String.valueOf(System.currentTimeMillis());
        switch (showMode) {
            case 1:
                momentContent.setVisibility(View.VISIBLE);
                if (!useAltText) {
                    momentContent.setText(article.content);
                } else {
                    momentContent.setText(article.summary);
                }

                momentImage.setVisibility(View.VISIBLE);
                // Loads the first image with AppUtils.defaultOptions; on failure the listener
                // shows the invalid-image toast and returns false, so Glide still finishes the
                // request into momentImage.
                Glide
                        .with(this)
                        .load(article.imgList.get(0))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                showInvalidImageToastFor(PostShareActivity.this);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .apply(AppUtils.defaultOptions)
                        .into(momentImage);
                break;
            case 2:
                momentContent.setVisibility(View.VISIBLE);
                momentImage.setVisibility(View.GONE);
                if (!useAltText) {
                    momentContent.setText(article.content);
                } else {
                    momentContent.setText(article.summary);
                }
                break;
            case 3:
                momentContent.setVisibility(View.GONE);
                momentImage.setVisibility(View.VISIBLE);
                Glide
                        .with(this)
                        .load(article.imgList.get(0))
                        .listener(new RequestListener<Drawable>() {
                            // In image-only mode a failed load also resets momentImage to full
                            // width, wrapped height and side margins of DisplayUtils.dp2px(32), so
                            // the card does not keep an empty frame of the image's planned size.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                showInvalidImageToastFor(PostShareActivity.this);
                                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                int padding = DisplayUtils.dp2px(PostShareActivity.this, 32);
                                params.setMargins(padding, 0, padding, 0);
                                getMomentImage(PostShareActivity.this).setLayoutParams(params);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .apply(AppUtils.defaultOptions)
                        .into(momentImage);
                break;
        }
    }

    /**
     * Shows the progress bar only when the capture takes more than 20 * 1024 * 1024 = 20,971,520
     * bytes; a 1080 by 5000 bitmap at four bytes per pixel takes 21,600,000 and shows it. The PNG
     * is written off the main thread, and onPostExecute hides the bar and toasts the saved path,
     * or a failure when saveBitmapPng returns false.
     */
    public void saveImageToAlbum() {
        if (shareBitmap.getAllocationByteCount() > 20 * 1024 * 1024) {
            progressBar.setVisibility(View.VISIBLE);
        }

        new AsyncTask<String, Void, String>() {
            @Override
            public String doInBackground(String... voids) {
                String imagePath = StorageUtil.getSystemImagePath();
                if (AppUtils.saveBitmapPng(PostShareActivity.this, imagePath, shareBitmap)) {
                    return imagePath;
                }

                return null;
            }

            @Override
            public void onPostExecute(String imagePath) {
                progressBar.setVisibility(View.GONE);
                if (imagePath != null) {
                    ToastUtil.showToast(PostShareActivity.this, "已保存至" + imagePath + "文件夹");
                } else {
                    ToastUtil.showToast(PostShareActivity.this, "保存失败");
                }
            }
        }.execute();
    }

    /**
     * Static accessors give code that holds a PostShareActivity reference, such as the Glide
     * listeners above, access to its private members.
     */
    public static ArticleFeed.Article getArticle(PostShareActivity a) {
        return a.article;
    }

    public static void showInvalidImageToastFor(PostShareActivity a) {
        a.showInvalidImageError();
    }

    public static ImageView getMomentImage(PostShareActivity a) {
        return a.momentImage;
    }

    public static ProgressBar getProgressBar(PostShareActivity a) {
        return a.progressBar;
    }
}
