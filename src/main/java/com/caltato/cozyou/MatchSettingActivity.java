/*
 * Shows and saves a user's match preferences: target sex, auto call, offline matching, a high
 * threshold, an age range and a set of twelve star choices. On creation the activity wires its
 * controls, then initData starts a MatchRequestTask that fetches the current settings; on success
 * parseSettings fills a MatchSettings and restoreViews pushes it into the controls. The next
 * button calls submitMatchSettings, which reads the controls and starts the other kind of task,
 * which posts them. The requestTask field marks a request in flight: each task clears it when it
 * finishes or is cancelled, and submission is ignored while it is set. Listeners stop non-VIP
 * users from changing the extended options by resetting the control and showing a VIP dialog or
 * toast.
 */
package com.caltato.cozyou;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.caltato.cozyou.common.ui.RangeBar.RangeBar;
import com.gyf.immersionbar.ImmersionBar;

import app.common.AppUtils;
import app.common.HttpRequests;
import app.common.JsonUtils;
import app.common.ToastUtil;

import app.net.ApiResponse;
import app.net.LoginSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchSettingActivity extends AppCompatActivity {

    /**
     * Read once when the activity object is constructed; being a copied boolean, it does not
     * follow later VIP changes while this screen is open.
     */
    private boolean isVip = LoginSession.getInstance().isVipActive();
    private View progressView;

    /**
     * Non-null while a fetch or save is running; onPostExecute and onCancelled reset it to null,
     * and submitMatchSettings refuses to start while it is set.
     */
    private MatchRequestTask requestTask = null;

    private RadioButton[]  starButtons;
    private RadioGroup  sexTypeGroup;
    private RangeBar ageRangeBar;
    public SwitchCompat msgSwitch;
    public SwitchCompat offlineSwitch;
    public SwitchCompat highSwitch;
    /**
     * Holds star values 1 to 12, each matching the button at index value minus one; the star click
     * listeners toggle it, restoreViews adds to it, and submission sends it as the constellation
     * list.
     */
    public HashSet<Integer> selectedStars = new HashSet<Integer>();
    private String targetSex;
    private ImageView backButton;
    private TextView nextButton;

    /**
     * Starts from the MatchSettings defaults until parseSettings overwrites its fields with the
     * fetched server values.
     */
    private MatchSettings settings = new MatchSettings();

    private void submitMatchSettings(){
        // A second tap while any request is pending, including the initial fetch, is dropped
        // rather than queued.
        if (requestTask != null) {
            return ;
        }
        // If no sex button is checked, targetSex keeps its previous value, which is null until a
        // button has been checked.
        int checkedId = this.sexTypeGroup.getCheckedRadioButtonId();
        if(checkedId == R.id.target_sex_rb_1){
            this.targetSex = "M";
        }else if(checkedId == R.id.target_sex_rb_2){
            this.targetSex = "F";
        }else if(checkedId == R.id.target_sex_rb_3){
            this.targetSex = "N";
        }
        boolean autoCall = this.msgSwitch.isChecked();
        ArrayList agePair = new ArrayList();
        ArrayList constellations = new ArrayList();
        boolean offlineMatch;
        boolean highThreshold;
        // Only VIP users may send the extended match conditions
        if(this.isVip) {
            offlineMatch = this.offlineSwitch.isChecked();
            highThreshold = this.highSwitch.isChecked();
            // The "%.0f" format rounds the bar's float to a whole-number string, so a left value
            // of 18.6 is sent as "19". For non-VIP users both lists stay empty, so their counts go
            // out as "0".
            agePair.add(String.format("%.0f", new Object[]{Float.valueOf(this.ageRangeBar.leftValue)}));
            agePair.add(String.format("%.0f", new Object[]{Float.valueOf(this.ageRangeBar.rightValue)}));
            // Copying the HashSet gives no fixed order, so the star numbers may be sent in any
            // order.
            constellations = new ArrayList(this.selectedStars);
        }else{
            offlineMatch = false;
            highThreshold = false;
        }
        this.showProgress(true);
        this.requestTask = new MatchRequestTask(autoCall, this.targetSex, offlineMatch, highThreshold, agePair, constellations);
        this.requestTask.execute(new Void[]{(Void)null});
    }

    public void  showProgress(boolean show){
        this.progressView.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Unlike submitMatchSettings it does not check requestTask. onCreate calls it last, after
     * every view restoreViews touches has been looked up.
     */
    public void  initData(){
        this.showProgress(true);
        this.requestTask = new MatchRequestTask();
        this.requestTask.execute(new Void[]{null});
    }

    /**
     * Fields are read in turn. The first exception, such as a missing key or a wrong type,
     * abandons the rest, so the fields after it keep their earlier values.
     */
    private void parseSettings(JSONObject json) {
        try {
            this.settings.autoCall = json.getInt("autoCall") == 1;
            this.settings.offlineMatch = json.getInt("offlineMatch") == 1;
            // Any value other than "default" counts as high, matching the "high" or "default" that
            // sendRequest posts.
            this.settings.highThreshold = !json.getString("matchThreshold").equals("default");
            this.settings.tsex = json.getString("tsex");
            if(json.getInt("ageRangeNum") > 0) {
                // The list arrives as JSON array text inside a string field, so it is parsed a
                // second time, and only when its count field is positive.
                this.settings.ageRange = JsonUtils.toStringList(new JSONArray(json.getString("ageRange")));
            }

            if(json.getInt("constellationListNum") > 0) {
                this.settings.constellations = JsonUtils.toStringList(new JSONArray(json.getString("constellationList")));
            }
        } catch (Exception e) {

        }

    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void  onCreate(Bundle bundle){
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_match_setting);
        this.msgSwitch = (SwitchCompat) this.findViewById(R.id.msg_switch);
        this.offlineSwitch = (SwitchCompat)this.findViewById(R.id.offline_switch);
        this.highSwitch = (SwitchCompat)this.findViewById(R.id.high_switch);
        // On a click the switch has already toggled, so for non-VIP users it is forced back off
        // after the dialog is shown.
        this.offlineSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!MatchSettingActivity.this.isVip) {
                    MatchSettingActivity.this.showVipDialog();
                    MatchSettingActivity.this.offlineSwitch.setChecked(false);
                }

            }
        });
        this.highSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!MatchSettingActivity.this.isVip) {
                    MatchSettingActivity.this.showVipDialog();
                    MatchSettingActivity.this.highSwitch.setChecked(false);
                }

            }
        });
        // Starts off; restoreViews later sets it from the fetched autoCall value.
        this.msgSwitch.setChecked(false);
        this.starButtons = new RadioButton[12];
        this.starButtons[0] = (RadioButton)this.findViewById(R.id.star_rb_1);
        this.starButtons[1] = (RadioButton)this.findViewById(R.id.star_rb_2);
        this.starButtons[2] = (RadioButton)this.findViewById(R.id.star_rb_3);
        this.starButtons[3] = (RadioButton)this.findViewById(R.id.star_rb_4);
        this.starButtons[4] = (RadioButton)this.findViewById(R.id.star_rb_5);
        this.starButtons[5] = (RadioButton)this.findViewById(R.id.star_rb_6);
        this.starButtons[6] = (RadioButton)this.findViewById(R.id.star_rb_7);
        this.starButtons[7] = (RadioButton)this.findViewById(R.id.star_rb_8);
        this.starButtons[8] = (RadioButton)this.findViewById(R.id.star_rb_9);
        this.starButtons[9] = (RadioButton)this.findViewById(R.id.star_rb_10);
        this.starButtons[10] = (RadioButton)this.findViewById(R.id.star_rb_11);
        this.starButtons[11] = (RadioButton)this.findViewById(R.id.star_rb_12);
        this.sexTypeGroup = (RadioGroup)this.findViewById(R.id.target_sex_type);

        // Button index i stands for star value i + 1, so star_rb_3 at index 2 toggles value 3. The
        // explicit setChecked keeps the button in step with selectedStars, since a standalone
        // RadioButton cannot uncheck itself on a second tap.
        for(int index = 0; index < 12; ++index) {
            final int starIndex = index;
            this.starButtons[index].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(!MatchSettingActivity.this.isVip) {
                        MatchSettingActivity.this.showVipDialog();
                        MatchSettingActivity.this.starButtons[starIndex].setChecked(false);
                    } else if(MatchSettingActivity.this.selectedStars.contains(Integer.valueOf(starIndex + 1))) {
                        MatchSettingActivity.this.selectedStars.remove(Integer.valueOf(starIndex + 1));
                        MatchSettingActivity.this.starButtons[starIndex].setChecked(false);
                    } else {
                        MatchSettingActivity.this.selectedStars.add(Integer.valueOf(starIndex + 1));
                        MatchSettingActivity.this.starButtons[starIndex].setChecked(true);
                    }

                }
            });
        }

        // Keeps targetSex in step with the user's choice; submitMatchSettings also re-reads the
        // group, so either path yields the same letter.
        RadioGroup.OnCheckedChangeListener sexChangeListener = new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.target_sex_rb_1:
                        MatchSettingActivity.this.targetSex = "M";
                        break;
                    case R.id.target_sex_rb_2:
                        MatchSettingActivity.this.targetSex = "F";
                        break;
                    case R.id.target_sex_rb_3:
                        MatchSettingActivity.this.targetSex = "N";
                }

            }
        };
        this.sexTypeGroup.setOnCheckedChangeListener(sexChangeListener);
        this.setCustomActionBar();
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2F).init();

        this.nextButton = (TextView)this.findViewById(R.id.next);
        this.nextButton.setClickable(true);
        // Starts the button in its pressed visual state.
        this.nextButton.setPressed(true);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MatchSettingActivity.this.submitMatchSettings();
            }
        });
        this.progressView = this.findViewById(R.id.settag_progress);
        this.ageRangeBar = (RangeBar)this.findViewById(R.id.age_rangebar);
        // VIP users move the bar freely; its values are read only at submit time through leftValue
        // and rightValue.
        this.ageRangeBar.setOnRangeChangedListener(new RangeBar.OnRangeChangedListener() {
            public void onRangeChanged(float left, float right) {
                // Non-VIP users are kept on the default 14-40 age range
                if(!MatchSettingActivity.this.isVip && (left != 14.0F || right != 40.0F)) {
                    MatchSettingActivity.this.ageRangeBar.setValues(14, 40);
                    ToastUtil.showToast(MatchSettingActivity.this, MatchSettingActivity.this.getString(R.string.only_vip_tip));
                }

            }
        });
        this.initData();
    }

    /**
     * Any value other than "F" or "M", including "N", checks the third button, and all three
     * buttons are set explicitly. The value must be non-null.
     */
    private void  selectSexRadio(String sex){
        if(sex.equals("F")){
            ((RadioButton)this.findViewById(R.id.target_sex_rb_1)).setChecked(false);
            ((RadioButton)this.findViewById(R.id.target_sex_rb_2)).setChecked(true);
            ((RadioButton)this.findViewById(R.id.target_sex_rb_3)).setChecked(false);
        }else if(sex.equals("M")){
            ((RadioButton)this.findViewById(R.id.target_sex_rb_1)).setChecked(true);
            ((RadioButton)this.findViewById(R.id.target_sex_rb_2)).setChecked(false);
            ((RadioButton)this.findViewById(R.id.target_sex_rb_3)).setChecked(false);
        }else{
            ((RadioButton)this.findViewById(R.id.target_sex_rb_1)).setChecked(false);
            ((RadioButton)this.findViewById(R.id.target_sex_rb_2)).setChecked(false);
            ((RadioButton)this.findViewById(R.id.target_sex_rb_3)).setChecked(true);
        }
    }

    /**
     * The confirm action opens VipCenterActivity without finishing this activity.
     */
    private void  showVipDialog(){
        DialogInterface.OnClickListener gotoVipListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MatchSettingActivity.this, VipCenterActivity.class);
                MatchSettingActivity.this.startActivity(intent);
            }
        };
        AppUtils.showConfirmDialog(this, this.getString(R.string.only_vip_tip), this.getString(R.string.goto_vip), gotoVipListener);
    }

    /**
     * Makes all 12 buttons mirror selectedStars exactly, clearing any check whose value is not in
     * the set.
     */
    private void  updateStarButtons(){
        for(int index = 0; index < 12; ++index) {
            if(this.selectedStars.contains(Integer.valueOf(index + 1))) {
                this.starButtons[index].setChecked(true);
            } else {
                this.starButtons[index].setChecked(false);
            }
        }

    }

    /**
     * Runs only after a successful USER_INFO fetch. setChecked does not fire the click listeners,
     * so non-VIP users still see the server values on the extended switches.
     */
    private void restoreViews(){
        this.msgSwitch.setChecked(this.settings.autoCall);
        this.offlineSwitch.setChecked(this.settings.offlineMatch);
        this.highSwitch.setChecked(this.settings.highThreshold);
        this.selectSexRadio(this.settings.tsex);
        if(this.settings.ageRange.size() > 0) {
            // Needs at least two entries that parse as integers: ["18","30"] sets the bar to 18 to
            // 30, while "18.0" would throw NumberFormatException.
            this.ageRangeBar.setValues(Integer.parseInt(this.settings.ageRange.get(0)), Integer.parseInt(this.settings.ageRange.get(1)));
        }

        if(this.settings.constellations.size() > 0) {
            for(int index = 0; index < this.settings.constellations.size(); ++index) {
                // Values are added to the existing set rather than replacing it, and duplicates
                // collapse.
                this.selectedStars.add(Integer.valueOf(Integer.parseInt(this.settings.constellations.get(index))));
            }

            this.updateStarButtons();
        }

    }

    private void  setCustomActionBar(){
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        this.setSupportActionBar(toolbar);
        // onCreate applies the same status bar styling right after this method, so on API levels
        // above 19 it is initialized twice.
        if(android.os.Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2F).init();
        }

        ((TextView)this.findViewById(R.id.title)).setText("匹配设置");

        // Returns RESULT_OK (-1) with an empty intent whether or not the settings were saved.
        this.backButton = (ImageView)this.findViewById(R.id.left);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                MatchSettingActivity.this.setResult(-1, intent);
                MatchSettingActivity.this.finish();
            }
        });
    }

    /**
     * Selects the endpoint and the payload, and decides what a successful result does: a save
     * confirmation toast or restoring the views.
     */
    public static enum RequestType {
        MATCH_CONDITION,
        USER_INFO;

        private RequestType() {
        }
    }

    /**
     * Defaults are auto call on, sex "N", both extended options off and empty lists; the age and
     * star values are kept as strings, as they arrive from the server.
     */
    public class MatchSettings{
        public boolean autoCall;
        public boolean offlineMatch;
        public boolean highThreshold;
        public String tsex;
        public ArrayList<String> ageRange;
        public ArrayList<String> constellations;

        public MatchSettings() {
            this.autoCall = true;
            this.tsex = "N";
            this.offlineMatch = false;
            this.highThreshold = false;
            this.ageRange = new ArrayList();
            this.constellations = new ArrayList();
        }
    }

    /**
     * Runs one HTTP call off the main thread. resultCode is 0 when unset, 1 for status 200, 2 for
     * a failed call, an unparsed response or an exception, and 3 for any other status with a
     * message. statusCode stays 0 unless a response was parsed.
     */
    public class MatchRequestTask extends AsyncTask<Void, Void, Boolean>{
        private MatchSettingActivity.RequestType requestType;
        private String url;
        private int resultCode = 0;
        private int statusCode = 0;
        public boolean autoCall = true;
        public String tsex = "N";
        public boolean offlineMatch = false;
        public boolean highThreshold = false;
        public ArrayList<String> ageRange = new ArrayList();
        public ArrayList<Integer> constellations = new ArrayList();
        public JSONObject responseJson;
        public String responseMessage;

        /**
         * The save constructor; it stores the caller's list objects and targets the match
         * condition endpoint.
         */
        public MatchRequestTask(boolean autoCall, String tsex, boolean offlineMatch, boolean highThreshold, ArrayList<String> ageRange, ArrayList<Integer> constellations) {
            this.autoCall = autoCall;
            this.tsex = tsex;
            this.offlineMatch = offlineMatch;
            this.highThreshold = highThreshold;
            this.ageRange = ageRange;
            this.constellations = constellations;
            this.requestType = MatchSettingActivity.RequestType.MATCH_CONDITION;
            this.url = String.format("%s/user/matchCondition", new Object[]{"https://203.0.113.10/v1"});
        }

        /**
         * The fetch constructor; the payload fields keep their defaults, and only the type and url
         * matter.
         */
        public MatchRequestTask() {
            this.requestType = MatchSettingActivity.RequestType.USER_INFO;
            this.url = String.format("%s/user/userGetInfo", new Object[]{"https://203.0.113.10/v1"});
        }

        /**
         * The body is built for both types but sent only for MATCH_CONDITION; the fetch sends a
         * single placeholder parameter instead. Booleans and counts go out as strings, such as "1"
         * or "0" and "3" for three stars.
         */
        private void  sendRequest(){
            try {
                JSONObject body = new JSONObject();
                body.put("tsex", this.tsex);
                body.put("autoCall", this.autoCall?"1":"0");
                body.put("constellationList", new JSONArray(this.constellations));
                body.put("constellationListNum", String.valueOf(this.constellations.size()));
                body.put("ageRange", new JSONArray(this.ageRange));
                body.put("ageRangeNum", String.valueOf(this.ageRange.size()));
                body.put("matchThreshold", this.highThreshold?"high":"default");
                body.put("offlineMatch", this.offlineMatch?"1":"0");
                HashMap params = new HashMap();
                params.put("default", "default");
                Callback callback = new Callback() {
                    public void onFailure(Call call, IOException e) {
                        MatchRequestTask.this.resultCode = 2;
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse apiResponse = new ApiResponse(response);
                        if(apiResponse.failed) {
                            MatchRequestTask.this.resultCode = 2;
                        } else {
                            MatchRequestTask.this.statusCode = apiResponse.statusCode;
                            if(apiResponse.statusCode == 200) {
                                MatchRequestTask.this.resultCode = 1;
                                MatchRequestTask.this.responseJson = apiResponse.data;
                            } else {
                                MatchRequestTask.this.resultCode = 3;
                                MatchRequestTask.this.responseMessage = apiResponse.message;
                            }
                        }

                    }
                };
                if(this.requestType == MatchSettingActivity.RequestType.MATCH_CONDITION) {
                    HttpRequests.postWithTokenSync(this.url, callback, (Map)null, body);
                } else {
                    HttpRequests.postWithTokenSync(this.url, callback, params, (JSONObject)null);
                }
            } catch (Exception e) {
                this.resultCode = 2;
                e.printStackTrace();
            }

        }

        /**
         * Resets resultCode so a stale value cannot leak into this run. Only resultCode 2 yields
         * false, so a result left at 0 also counts as success and ends with no toast.
         */
        public Boolean  doInBackground(Void... voids){
            this.resultCode = 0;
            this.sendRequest();
            return this.resultCode != 2;
        }

        /**
         * Runs on the main thread; clearing requestTask first re-enables submission. Status 200
         * gives the toast or the restore, a status over 300 shows the server message, and a
         * non-200 status up to 300 ends silently.
         */
        public void  onPostExecute(Boolean success){
            MatchSettingActivity.this.requestTask = null;
            MatchSettingActivity.this.showProgress(false);
            if(success.booleanValue()) {
                if(this.resultCode == 1) {
                    if(this.requestType == MatchSettingActivity.RequestType.MATCH_CONDITION) {
                        ToastUtil.showLongToast(MatchSettingActivity.this, "设置成功");
                    } else {
                        MatchSettingActivity.this.parseSettings(this.responseJson);
                        MatchSettingActivity.this.restoreViews();
                    }
                }

                if(this.statusCode > 300) {
                    ToastUtil.showLongToast(MatchSettingActivity.this, this.responseMessage);
                }
            } else {
                // Any failure shows the generic request_exception string instead of a server
                // message.
                ToastUtil.showLongToast(MatchSettingActivity.this, MatchSettingActivity.this.getString(R.string.request_exception));
            }

        }

        /**
         * Frees requestTask and hides the progress view like onPostExecute, but shows nothing.
         */
        public void  onCancelled(){
            MatchSettingActivity.this.requestTask = null;
            MatchSettingActivity.this.showProgress(false);
        }
    }
}
