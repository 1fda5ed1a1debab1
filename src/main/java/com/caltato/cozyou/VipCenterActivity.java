/*
 * Lets a signed-in user buy or extend VIP membership, either by spending points or by paying
 * through Alipay or WeChat Pay. Tapping a plan card sets selectedPlan. The buy button then either
 * confirms a points purchase or opens the payment panel, whose buttons call requestOrder, which
 * runs one OrderTask at a time against the server. A successful create-order response is passed to
 * a payment SDK. Its result comes back through payHandler for Alipay or as an EventBus string for
 * WeChat, and ends in onOrderPaid, which sends a CHECK_ORDER report with orderId and paySuccess,
 * extends the expiry kept in LoginSession and redraws validityText.
 */
package com.caltato.cozyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.gyf.immersionbar.ImmersionBar;
import com.donkingliang.labels.LabelsView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;
import com.caltato.cozyou.model.Moment;

import app.common.AppUtils;
import app.shared.core.common.DateUtils;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.ApiResponse;
import app.net.LoginSession;
import app.net.TopicList;
import app.shared.core.pay.alipay.result.PayResult;
import app.shared.core.pay.wechat.model.PayOrder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class VipCenterActivity extends AppCompatActivity {

    public static ArrayList<String> categories = new ArrayList<>(
            Arrays.asList("书", "影", "音", "人", "物", "事", "生活", "其它"));

    private static final String EXTRA_MOMENT_KEY = "EXTRA_MOMENT";
    /**
     * Message.what used by the Alipay worker thread when it posts its result to payHandler;
     * handleMessage ignores any other value.
     */
    private static final int PAY_RESULT_WHAT = 1;
    public ScrollView scrollView;
    private EditText nameInput;
    private EditText amountInput;
    private EditText remarkInput;
    private LinearLayout yearPanel;
    private TextView validityText;
    private TextView infoText;
    private TextView summaryText;
    private ImageView iconView;
    private TextView titleText;
    private LinearLayout monthRmbPanel;
    private TextView statusText;
    private TextView nextText;
    private ImageView imageView;
    private LinearLayout monthPointsPanel;
    private LinearLayout seasonPanel;

    /**
     * Created along with the activity, so the Alipay result posted from the background pay thread
     * is handled on the thread that owns the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            switch (type) {
            case PAY_RESULT_WHAT:
                PayResult result = new PayResult((Map<String, String>)msg.obj);
                result.parse();
                // Status "9000" counts as paid; any other status, including a user cancel, clears
                // paySuccess and shows the cancel toast without reporting to the server.
                if (TextUtils.equals(result.getResultStatus(), "9000")) {
                    onOrderPaid(selectedPlan);
                } else {
                    paySuccess = false;
                    ToastUtil.showToast(VipCenterActivity.this,"支付取消",Toast.LENGTH_SHORT);
                }
                break;
            }
        }
    };

    private LabelsView labelsView;
    private LinearLayout payPanel;
    private Button buyButton;
    private View updateProgress;
    private View placeholderView;
    private RadioButton[] payRadios;
    private ImageView backButton;
    private TopicList.Topic topic;
    public Dialog loadingDialog;
    private ImmersionBar immersionBar;
    private OrderTask orderTask = null;
    private String tag = "";
    private String notice = "";

    public String className;

    private int selectedPosition = -1;


    private ArrayList<String> selectedLabels = new ArrayList<>();

    /**
     * Starts on the points plan, so the buy button takes the points confirmation path until
     * another plan card is tapped in onClick.
     */
    private VipPlan selectedPlan = VipPlan.POINTS;

    /**
     * Set from the create-order response by parseOrderInfo or parseWxPayParams and sent as
     * out_trade_no by a CHECK_ORDER request; while it is null a CHECK_ORDER task fails before any
     * network call.
     */
    private String orderId = null;
    /**
     * Sent as success "1" or "0" in the CHECK_ORDER request; set true by onOrderPaid and false
     * when either payment reports a cancel.
     */
    private Boolean paySuccess = false;

    // 发起支付请求
    public static void callWxPay(VipCenterActivity vipCenterActivity, JSONObject data) {
        // These static wrappers let OrderTask and the listeners reach the activity's private
        // members by passing the activity explicitly.
        vipCenterActivity.payWithWeChat(data);
    }

    public static void callAliPay(VipCenterActivity vipCenterActivity, JSONObject data) {
        vipCenterActivity.payWithAlipay(data);
    }

    /**
     * Only one OrderTask can run at a time: a request made while orderTask is set is dropped
     * silently. The field is cleared again in onPostExecute or onCancelled, so losing either reset
     * would block every later order.
     */
    private void requestOrder(OrderAction action, VipPlan plan) {
        if (orderTask != null)
            return;
        showProgress(true);
        orderTask = new OrderTask(action, plan);
        orderTask.execute((Void)null);
    }

    /**
     * Returns the Moment stored under EXTRA_MOMENT_KEY, or null when the intent holds none.
     */
    public static Moment getMomentFromIntent(Intent data) {
        return data.getParcelableExtra(EXTRA_MOMENT_KEY);
    }

    /**
     * Reads orderInfo and then orderId from the Alipay create-order response; if a key is missing,
     * getString throws, the user sees an error toast and null is returned so payWithAlipay stops.
     */
    private String parseOrderInfo(JSONObject data) {
        String orderInfo = null;
        try {
            orderInfo = data.getString("orderInfo");
            orderId = data.getString("orderId");
        } catch (Exception ex) {
            orderInfo = null;
            ToastUtil.showToast(this, "抱歉，解析参数错误，请联系小C");
        }
        return orderInfo;
    }

    /**
     * Copies the WeChat prepay fields from the response into a PayOrder. A missing key makes
     * getString throw, and the method then shows an error toast and returns null so payWithWeChat
     * sends nothing. orderId is read first, so it is updated even when a later field is missing.
     */
    private PayOrder parseWxPayParams(JSONObject data) {
        PayOrder payOrder = null;
        try {
            payOrder = new PayOrder();
            orderId = data.getString("orderId");
            payOrder.appId = data.getString("appId");
            payOrder.partnerId = data.getString("partnerId");
            payOrder.prepayId = data.getString("prepayId");
            payOrder.nonceStr = data.getString("nonceStr");
            payOrder.timestamp = data.getString("timestamp");
            payOrder.sign = data.getString("sign");
        } catch (Exception ex) {
            payOrder = null;
            ToastUtil.showToast(this, "抱歉，解析参数错误，请联系小C");
        }
        return payOrder;
    }

    /**
     * Reloads the session from preferences and, when the user is logged in with data loaded,
     * closes this screen and opens MainActivity.
     */
    private void goHomeIfLoggedIn() {
        LoginSession loginSession = LoginSession.getInstance();
        loginSession.loadFromPrefs();
        if (loginSession.isLoggedIn() && loginSession.isDataLoaded()) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Needs updateProgress bound by initViews before any order is requested.
     */
    private void showProgress(boolean b) {
        updateProgress.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    // 支付宝
    private void payWithAlipay(JSONObject data) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result map is
        // handed back to payHandler under PAY_RESULT_WHAT instead of touching the UI here.
        final String orderInfo = parseOrderInfo(data);
        if (orderInfo == null)
            return;

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(VipCenterActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = PAY_RESULT_WHAT;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    // 微信支付
    private void payWithWeChat(JSONObject data) {
        // Builds a PayReq from the parsed order and hands it to the WeChat SDK. The outcome does
        // not return here; it arrives later as a "wxpay_success" or "wxpay_fail" string on
        // EventBus and is handled by onMessageEvent.
        final PayOrder payOrder = parseWxPayParams(data);
        if (payOrder == null)
            return;

        final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        PayReq request = new PayReq();
        request.appId = payOrder.appId;
        request.partnerId = payOrder.partnerId;
        request.prepayId = payOrder.prepayId;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = payOrder.nonceStr;
        request.timeStamp = payOrder.timestamp;
        request.sign = payOrder.sign;
        msgApi.sendReq(request);
    }

    public static VipPlan getSelectedPlan(VipCenterActivity vipCenterActivity) {
        return vipCenterActivity.selectedPlan;
    }

    public static Boolean isPaySuccess(VipCenterActivity vipCenterActivity) {
        return vipCenterActivity.paySuccess;
    }

    private void setCustomActionBar() {
        // allow pass toolbar to setSupportActionBar(Toolbar toolbar)
        // so that actionbar can have the feature from Toolbar
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar)findViewById(R.id.toolbar);
        // Zero padding and insets let the custom toolbar layout span the full width.
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // ImmersionBar styling with dark status-bar text is applied only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }
    }

    public static String getOrderId(VipCenterActivity vipCenterActivity) {
        return vipCenterActivity.orderId;
    }

    public static Boolean setPaySuccess(VipCenterActivity vipCenterActivity, Boolean ps) {
        vipCenterActivity.paySuccess = ps;
        return ps;
    }

    public static Handler getPayHandler(VipCenterActivity vipCenterActivity) {
        return vipCenterActivity.payHandler;
    }

    public static LinearLayout getPayPanel(VipCenterActivity vipCenterActivity) {
        return vipCenterActivity.payPanel;
    }


    public static void startOrder(VipCenterActivity vipCenterActivity, OrderAction action, VipPlan plan) {
        vipCenterActivity.requestOrder(action, plan);
    }

    public static OrderTask setOrderTask(VipCenterActivity vipCenterActivity, OrderTask orderTask) {
        vipCenterActivity.orderTask = orderTask;
        return orderTask;
    }

    public static void setProgressVisible(VipCenterActivity vipCenterActivity, boolean b) {
        vipCenterActivity.showProgress(b);
    }

    /**
     * Runs after a successful POINT_GET_VIP response. It subtracts the POINTS price from the
     * locally cached balance, extends membership and shows the VIP alert; for example, a balance
     * of 3000 becomes 600 after the 2400-point price.
     */
    public void deductPointsAndActivate() {
        LoginSession loginSession = LoginSession.getInstance();
        long restPoints = loginSession.getPointsValue();
        loginSession.setPointsValue(restPoints-VipPlan.getPrice(VipPlan.POINTS));
        // 处理支付通过后的流程
        extendVipExpiry(selectedPlan);
        AppUtils.showAlert(this, getString(R.string.vip_tip),
                getString(R.string.button_tip_1));
    }

    /**
     * Shows the stored expiry only while it lies in the future; an end time at or before now shows
     * the no-membership text.
     */
    public void refreshValidityText() {
        Date now = new Date();
        long nowTime = now.getTime();
        long expiredTime = LoginSession.getInstance().getVipEndTime();
        // startTime is the later of now and the end time, and it is only displayed when the end
        // time is later, so there it equals expiredTime.
        long startTime = nowTime > expiredTime ? nowTime : expiredTime;
        if (expiredTime > nowTime) {
            validityText.setText("VIP有效期至：" + DateUtils.formatDate(new Date(startTime)));
        } else {
            validityText.setText("暂未开通会员");
        }
    }

    public class EmptyHelper {
        // 空占位
        public EmptyHelper() {
        }

    }

    /**
     * Inflates the layout and binds every view field used later, so it must run before anything
     * else touches views; onCreate calls it first. Plan cards and payment buttons are handled by
     * onClick(View), not wired here.
     */
    public void initViews(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_vip);
        updateProgress = findViewById(R.id.update_progress);
        setCustomActionBar();

        monthPointsPanel = (LinearLayout)findViewById(R.id.month_points_panel);
        monthRmbPanel = (LinearLayout)findViewById(R.id.month_rmb_panel);
        seasonPanel = (LinearLayout)findViewById(R.id.season_rmb_panel);
        yearPanel = (LinearLayout)findViewById(R.id.year_rmb_panel);
        validityText = (TextView)findViewById(R.id.moment_time);
        refreshValidityText();
        TextView vipName = (TextView)findViewById(R.id.id_name);
        vipName.setText(LoginSession.getInstance().getUserName());
        CozAvatarWithRing imageView = (CozAvatarWithRing)findViewById(R.id.id_img);
        imageView.showAvatar(LoginSession.getInstance().getAvatarId(), LoginSession.getInstance().getSex(),
                LoginSession.getInstance().getAvatarRing());

        nextText = (TextView)findViewById(R.id.next);
        nextText.setVisibility(View.GONE);
        nextText.setOnClickListener(new View.OnClickListener() {
         	 @Override
             public void onClick(View v) {
         	 }
         });

        payPanel = (LinearLayout)findViewById(R.id.pay_panel);
        // Tapping the payment panel hides it again, which lets the user back out before choosing a
        // payment method.
        payPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPayPanel(VipCenterActivity.this).setVisibility(View.GONE);
            }
        });

        ((Button)findViewById(R.id.buy_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A points purchase skips the payment panel and goes straight to the server once
                // the user confirms; every money plan opens the panel so the user can pick Alipay
                // or WeChat.
                if (getSelectedPlan(VipCenterActivity.this) == VipPlan.POINTS) {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startOrder(VipCenterActivity.this, OrderAction.POINT_GET_VIP, getSelectedPlan(VipCenterActivity.this));
                        }
                    };

                    AppUtils.showConfirmDialog(VipCenterActivity.this, getString(R.string.points_get_vip_tip),
                            getString(R.string.points_check_tip), buttonListener);
                } else {
                    getPayPanel(VipCenterActivity.this).setVisibility(View.VISIBLE);
                }
            }
        });

        backButton = (ImageView)findViewById(R.id.left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with an empty intent whenever the back button closes the
                // screen, whether or not anything was bought.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);

                VipCenterActivity.this.finish();
            }
        });

    }

    /**
     * Called once a payment reports success. The CHECK_ORDER request uses the selectedPlan field,
     * while the expiry extension uses the argument; both callers pass the field, so the two agree.
     * The expiry is extended locally right away, without waiting for the server check.
     */
    public void onOrderPaid(VipPlan selectedPlan) {
        paySuccess = true;
        getPayPanel(VipCenterActivity.this).setVisibility(View.GONE);
        // The report is skipped if another OrderTask is still running, because requestOrder drops
        // overlapping requests.
        requestOrder(OrderAction.CHECK_ORDER, VipCenterActivity.this.selectedPlan);

        // 处理支付通过后的流程
        extendVipExpiry(selectedPlan);
        AppUtils.showAlert(this, getString(R.string.vip_tip),
                getString(R.string.button_tip_1));
    }

    /**
     * Extends from the later of now and the current end, so remaining time is kept. A membership
     * ending in ten days with SEASON selected ends three months after that end, while an expired
     * one runs three months from today. The new end is written to LoginSession and shown as
     * yyyy-MM-dd.
     */
    public void extendVipExpiry(VipPlan selectedPlan) {
        Date now = new Date();
        long nowTime = now.getTime();
        long expiredTime = LoginSession.getInstance().getVipEndTime();
        long startTime = nowTime > expiredTime ? nowTime : expiredTime;

        Date date = new Date(startTime);          //这里放入某个时间的时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");    //格式化为相应的格式
        sdf.format(startTime);
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Switches on the plan code, not a month count: 1 (MONTH) adds a month, 2 (SEASON) three
        // months, 3 (YEAR) a year and 4 (POINTS) a month; any other code leaves the date
        // unchanged.
        switch (VipPlan.getMonths(selectedPlan)) {
        case 1:
            cal.add(Calendar.MONTH, 1);
            break;
        case 2:
            cal.add(Calendar.MONTH, 3);
            break;
        case 3:
            cal.add(Calendar.YEAR, 1);
            break;
        case 4:
            cal.add(Calendar.MONTH, 1);
            break;
        }
        Date newDate = cal.getTime();
        String newStr = sdf.format(newDate);
        validityText.setText("VIP有效期至："+newStr);

        long newLongTime1 = newDate.getTime(); //转化为时间戳
        LoginSession.getInstance().setVipEndTime(newLongTime1);
    }

    /**
     * Dispatches taps by view id. The two payment layouts start a create-order request for the
     * current plan. Each plan card stores its plan and highlights itself, while the other three
     * cards get the normal background.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.alipay_layout:
            requestOrder(OrderAction.ALI_CREATE_ORDER, selectedPlan);
            break;
        case R.id.month_rmb_panel:
            selectedPlan = VipPlan.MONTH;
            monthPointsPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            monthRmbPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card));
            seasonPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            yearPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            break;
        case R.id.season_rmb_panel:
            selectedPlan = VipPlan.SEASON;
            monthPointsPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            monthRmbPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            seasonPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card));
            yearPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            break;
        case R.id.month_points_panel:
            selectedPlan = VipPlan.POINTS;
            monthPointsPanel.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.background_vip_card));
            monthRmbPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            seasonPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            yearPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            break;
        case R.id.year_rmb_panel:
            selectedPlan = VipPlan.YEAR;
            monthPointsPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            monthRmbPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            seasonPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card_nor));
            yearPanel.setBackground(getResources().getDrawable(R.drawable.background_vip_card));
            break;
        case R.id.weipay_layout:
            requestOrder(OrderAction.WX_CREATE_ORDER, selectedPlan);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        className = this.getClass().getSimpleName();
        initViews(savedInstanceState);
    }

    // Called when a String event is posted on the bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        // Only these two strings are acted on; other String events posted on the bus are ignored
        // here.
        if (msg.equals("wxpay_success")) {
            onOrderPaid(selectedPlan);
        }
        if (msg.equals("wxpay_fail")) {
            paySuccess = false;
            ToastUtil.showToast(this,"支付取消",Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so a WeChat result posted while the
        // activity is stopped is not delivered to onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each plan carries a code and a price. The code is sent as "type" and selects the extension
     * in extendVipExpiry. The price is sent as "mount", and for POINTS it is also the number of
     * points deducted locally.
     */
    public enum VipPlan {
        MONTH(1, 1200),
        SEASON(2, 2700),
        YEAR(3, 7300),
        POINTS(4, 2400);
        private int months;
        private int price;

        private VipPlan(int month, int price) {
            this.months = month;
            this.price = price;
        }

        public static int getMonths(VipPlan plan) {
            return plan.months;
        }

        public static int getPrice(VipPlan plan) {
            return plan.price;
        }
    }

    public enum OrderAction {
        WX_CREATE_ORDER,
        ALI_CREATE_ORDER,
        CHECK_ORDER,
        POINT_GET_VIP
    }

    /**
     * Sends one order request on a background thread and reports the outcome on the UI thread.
     * status holds the result: 0 not yet set, 1 succeeded, 2 network or local failure, 3 server
     * answered with a non-200 code. code keeps that server code.
     */
    public class OrderTask extends AsyncTask<Void, Void, Boolean> {
        private String requestUrl;
        private OrderAction action;
        private VipPlan plan;
        private int status = 0;
        private int code = 0;
        public String errorMessage;
        public JSONObject responseJson;

        /**
         * Picks the endpoint from the action; each of the four declared actions maps to its own
         * URL.
         */
        public OrderTask(OrderAction action, VipPlan plan) {
            switch (action) {
            case WX_CREATE_ORDER:
                requestUrl = "https://203.0.113.10/v1/pay/wx/createOrder";
                break;
            case ALI_CREATE_ORDER:
                requestUrl = "https://203.0.113.10/v1/pay/ali/createOrder";
                break;
            case CHECK_ORDER:
                requestUrl = "https://203.0.113.10/v1/pay/checkOrder";
                break;
            case POINT_GET_VIP:
                requestUrl = "https://203.0.113.10/v1/vic/pointGetVip";
                break;
            default:
                break;
            }
            this.plan = plan;
            this.action = action;
        }

        /**
         * These static setters let the okhttp callback record the outcome on this task.
         */
        public static int setStatus(OrderTask orderTask, int status) {
            orderTask.status = status;
            return status;
        }

        public static int setCode(OrderTask orderTask, int code) {
            orderTask.code = code;
            return code;
        }

        private void buildRequest() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                // Every request carries the plan code and price; CHECK_ORDER adds the order id and
                // whether the client saw the payment succeed.
                data.put("type", String.valueOf(VipPlan.getMonths(plan)));
                data.put("mount", String.valueOf(VipPlan.getPrice(plan)));
                if (action == OrderAction.CHECK_ORDER) {
                    // Without an order id there is nothing to check, so status 2 ends the task as
                    // a failure before any request is sent.
                    if (getOrderId(VipCenterActivity.this) == null) {
                        status = 2;
                        return;
                    }

                    data.put("out_trade_no", getOrderId(VipCenterActivity.this));
                    data.put("success", isPaySuccess(VipCenterActivity.this) ? "1" : "0");
                }
                // Maps the server answer onto status and code. A failed ApiResponse gives 2,
                // statusCode 200 gives 1 and keeps its data for the payment SDK, and any other
                // code gives 3 and keeps its message for a toast.
                okhttp3.Callback callResult = new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        OrderTask.setStatus(OrderTask.this, 2);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ApiResponse result = new ApiResponse(response);
                        if (result.failed) {
                            OrderTask.setStatus(OrderTask.this, 2);
                            return;
                        }
                        OrderTask.setCode(OrderTask.this, result.statusCode);
                        if (result.statusCode == 200) {
                            OrderTask.setStatus(OrderTask.this, 1);
                            responseJson = result.data;
                        } else {
                            OrderTask.setStatus(OrderTask.this, 3);
                            errorMessage = result.message;
                        }
                    }
                };
                okhttp3.Callback emptyCallback = new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                    }
                };
                // CHECK_ORDER posts with a callback that does nothing and marks status 1 at once,
                // so its server reply never changes the task's outcome. Create and points requests
                // instead rely on callResult having set status and responseJson by the time
                // postWithTokenSync returns, because doInBackground reads status right after.
                if (action == OrderAction.CHECK_ORDER) {
                    HttpRequests.postWithTokenAlt(requestUrl, emptyCallback, data, null);
                    status = 1;
                } else
                    HttpRequests.postWithTokenSync(requestUrl, callResult, data, null);
            } catch (Exception ex) {
                status = 2;
                ex.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            status = 0;
            buildRequest();
            return status != 2;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            // Clearing orderTask first reopens requestOrder, which onOrderPaid needs for its
            // CHECK_ORDER report after a later payment.
            setOrderTask(VipCenterActivity.this, null);
            setProgressVisible(VipCenterActivity.this, false);

            // Work is dispatched only for status 1, and CHECK_ORDER has no case, so a finished
            // check does nothing further. A status 3 answer also counts as success but skips
            // dispatch.
            if (success) {
                if (status == 1) {
                    switch (action) {
                    case WX_CREATE_ORDER:
                        callWxPay(VipCenterActivity.this, responseJson);
                        break;
                    case ALI_CREATE_ORDER:
                        callAliPay(VipCenterActivity.this, responseJson);
                        break;
                    case POINT_GET_VIP:
                        deductPointsAndActivate();
                        break;
                    }
                }
                // A reply with code 500 shows the server message here, while a status 3 reply with
                // a code from 201 to 300 shows nothing.
                if (code > 300) {
                    ToastUtil.showToast(VipCenterActivity.this, errorMessage, Toast.LENGTH_SHORT);
                }
            } else {
                // Reached only for status 2: a network failure, a failed ApiResponse, an
                // exception, or a CHECK_ORDER with no order id.
                ToastUtil.showToast(VipCenterActivity.this, getString(R.string.request_exception));
            }
        }

        @Override
        public void onCancelled() {
            setOrderTask(VipCenterActivity.this, null);
            setProgressVisible(VipCenterActivity.this, false);
        }
    }
}
