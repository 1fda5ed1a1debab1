/*
 * Runs the points mall screen: the user's avatar, points and study vouchers, plus six ring items
 * that can be previewed, bought with points or equipped. Each onResume fetches status from
 * MallApi, fills the views and writes points, vouchers and the equipped ring into LoginSession.
 * Later purchase checks read those session values, and a successful purchase updates the session
 * and views locally instead of fetching again. ownedRings, set by that fetch, is the shared list
 * that refreshRingStatus reads to give each item an EQUIP, GOT or NONE state, and the buy handlers
 * switch on that state.
 */
package com.caltato.cozyou.mall.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltato.cozyou.PointsRewardActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.VipCenterActivity;
import com.caltato.cozyou.mall.model.CozMallStatusResponse;
import com.caltato.cozyou.mall.model.RingItemGotStatus;
import com.caltato.cozyou.network.ApiClient;
import com.caltato.cozyou.network.BaseResponse;

import app.common.ToastUtil;
import app.mall.api.MallApi;
import app.net.LoginSession;

import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CozMallMainActivity extends AppCompatActivity {
    private static final String TAG = CozMallMainActivity.class.getSimpleName();

    @BindView(R.id.cr_mall_user_avatar) public CozAvatarWithRing avatarView;
    @BindView(R.id.tv_mall_user_name) public TextView userNameView;
    @BindView(R.id.tv_mall_coin_points) public TextView pointsView;
    @BindView(R.id.tv_mall_study_voucher_count) public TextView studyVoucherView;
    @BindView(R.id.tv_mall_study_voucher_cost) public TextView studyVoucherCostView;

    @BindView(R.id.cr_mall_ring_item_1) public CozMallRingItem ringItemView1;
    @BindView(R.id.cr_mall_ring_item_2) public CozMallRingItem ringItemView2;
    @BindView(R.id.cr_mall_ring_item_3) public CozMallRingItem ringItemView3;
    @BindView(R.id.cr_mall_ring_item_4) public CozMallRingItem ringItemView4;
    @BindView(R.id.cr_mall_ring_item_5) public CozMallRingItem ringItemView5;
    @BindView(R.id.cr_mall_ring_item_6) public CozMallRingItem ringItemView6;

    private MallApi mallApi;
    /**
     * Price of one study voucher in points. The pre-check, the dialog text, the cost label and the
     * local deduction after an exchange all read this one field.
     */
    private int studyVoucherCost = 100;

    /**
     * Ring ids the user owns. Each status fetch replaces the whole list, and a ring exchange
     * appends to it.
     */
    private List<Integer> ownedRings = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceOnce) {
        super.onCreate(savedInstanceOnce);
        // mallApi must exist before onResume calls loadMallStatus, and the activity lifecycle runs
        // onCreate first.
        mallApi = ApiClient.getClient().create(MallApi.class);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume shows server values again after returning from another
        // activity, overwriting any local deductions made since.
        loadMallStatus();
    }

    /**
     * Fetches mall status asynchronously. On status 200 it fills the views, replaces ownedRings,
     * recomputes ring states and stores points, vouchers and the equipped ring in LoginSession,
     * which buyTicket and confirmExchangeRing check against. A failure, a null body or another
     * status only shows a toast and leaves the earlier values in place.
     */
    private void loadMallStatus() {
        Call<CozMallStatusResponse> mallStatusCall = mallApi.getPointsMall();
        mallStatusCall.enqueue(new Callback<CozMallStatusResponse>() {
            @Override
            public void onFailure(Call<CozMallStatusResponse> call, Throwable t) {
                ToastUtil.show(CozMallMainActivity.this, "请求失败，请稍后重试！");
            }

            @Override
            public void onResponse(Call<CozMallStatusResponse> call, Response<CozMallStatusResponse> response) {
                if (response.body() == null) {
                    ToastUtil.show(CozMallMainActivity.this, "请求失败，请稍后重试！");
                    return;
                }
                if (response.body().getStatusCode() == 200) {
                    pointsView.setText(String.valueOf(response.body().getData().getPoints()));
                    avatarView.showAvatar(response.body().getData().getAvatarId(),
                            response.body().getData().getGender(), response.body().getData().getAvatarRing());
                    studyVoucherView.setText("已有 " + response.body().getData().getStudyVoucher());
                    // ownedRings is replaced before refreshRingStatus reads it. equipRing and
                    // exchangeRing later reuse this same list.
                    ownedRings = response.body().getData().getAvatarRings();
                    refreshRingStatus(ownedRings, response.body().getData().getAvatarRing());
                    // The session keeps points as a long, so the int is widened.
                    LoginSession.getInstance().setPointsValue((long) response.body().getData().getPoints());
                    LoginSession.getInstance().setStudyVoucher(response.body().getData().getStudyVoucher());
                    LoginSession.getInstance().setAvatarRing(response.body().getData().getAvatarRing());
                } else {
                    ToastUtil.show(CozMallMainActivity.this, response.body().getMsg());
                }
            }
        });
    }

    @OnClick(R.id.rl_mall_get_points_bk)
    public void getPoints() {
        startActivity(new Intent(this, PointsRewardActivity.class));
    }

    @OnClick(R.id.btn_mall_study_voucher_buy)
    public void buyTicket() {
        // The check uses cached session points, not a fresh server value. With 80 points and a
        // cost of 100 it only shows a toast and opens no dialog.
        if (LoginSession.getInstance().getPointsValue() < studyVoucherCost) {
            ToastUtil.show(this, "C币不足，您可以点击获取C币获取~");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("兑换确认");
        builder.setMessage("确定兑换吗？将消耗" + studyVoucherCost + "C币！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exchangeStudyVoucher(dialog, which);
            }
        });
        builder.show();
    }

    /**
     * Commodity id 0 is what this screen sends for a study voucher; ring exchanges send the ring
     * id instead. On success both counts change locally: 350 points becomes 250, and the voucher
     * count goes up by one. dialog and which are not read.
     */
    private void exchangeStudyVoucher(DialogInterface dialog, int which) {
        Call<BaseResponse> call = mallApi.buyCommodity(0);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtil.show(CozMallMainActivity.this, "请求失败，请稍后重试！");
            }

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body().getStatusCode() == 200) {
                    LoginSession.getInstance().setStudyVoucher(LoginSession.getInstance().getStudyVoucher() + 1);
                    studyVoucherView.setText("已有 " + LoginSession.getInstance().getStudyVoucher());
                    LoginSession.getInstance().setPointsValue(
                            LoginSession.getInstance().getPointsValue() - studyVoucherCost);
                    pointsView.setText(String.valueOf(LoginSession.getInstance().getPointsValue()));
                    ToastUtil.show(CozMallMainActivity.this, "兑换成功！");
                } else {
                    ToastUtil.show(CozMallMainActivity.this, response.body().getMsg());
                }
            }
        });
    }

    private void initView() {
        // setContentView must run before ButterKnife.bind, which looks up the bound views and
        // click targets in that layout. bind must in turn come before the listener wiring below,
        // which dereferences the bound ring item fields.
        setContentView(R.layout.activity_mall);
        ButterKnife.bind(this);
        setCustomActionBar();
        userNameView.setText(LoginSession.getInstance().getUserName());
        studyVoucherCostView.setText(String.valueOf(studyVoucherCost));

        // Tapping an item's icon only previews that ring on the avatar; nothing is sent to the
        // server.
        ringItemView1.iconBkView.setOnClickListener(view -> previewRing1(view));
        ringItemView2.iconBkView.setOnClickListener(view -> previewRing2(view));
        ringItemView3.iconBkView.setOnClickListener(view -> previewRing3(view));
        ringItemView4.iconBkView.setOnClickListener(view -> previewRing4(view));
        ringItemView5.iconBkView.setOnClickListener(view -> previewRing5(view));
        ringItemView6.iconBkView.setOnClickListener(view -> previewRing6(view));

        // What a buy button does depends on that item's current state; see buyRing1 through
        // buyRing6.
        ringItemView1.buyView.setOnClickListener(view -> buyRing1(view));
        ringItemView2.buyView.setOnClickListener(view -> buyRing2(view));
        ringItemView3.buyView.setOnClickListener(view -> buyRing3(view));
        ringItemView4.buyView.setOnClickListener(view -> buyRing4(view));
        ringItemView5.buyView.setOnClickListener(view -> buyRing5(view));
        ringItemView6.buyView.setOnClickListener(view -> buyRing6(view));
    }

    /**
     * Replaces the default action bar with the layout's toolbar, sets the title, hides the
     * right-hand button, makes the left one close the screen and tints the status bar above API
     * 19.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        TextView mTitle = toolbar.findViewById(R.id.title);
        mTitle.setText("个性商城");
        toolbar.findViewById(R.id.next).setVisibility(View.GONE);

        findViewById(R.id.left).setOnClickListener(view -> closeActivity(view));
        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this)
                    .statusBarColor(R.color.mall_statusbar_color)
                    .statusBarAlpha(0.7f)
                    .statusBarDarkFont(true, 0.2f)
                    .init();
        }
    }

    /**
     * Hands RESULT_OK with an empty Intent back to an activity that started this screen for a
     * result.
     */
    private void closeActivity(View view) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Each of the six items gets exactly one state: EQUIP if its id is the equipped one, otherwise
     * GOT if ownedRings contains it, otherwise NONE. For example, equipped ring 3 with owned [2,
     * 3] gives item 3 EQUIP, item 2 GOT and the rest NONE. An equipped id of 0 marks no item
     * EQUIP.
     */
    private void refreshRingStatus(List<Integer> ownedRings, int equipedRingId) {
        // 1
        if (equipedRingId == 1) {
            ringItemView1.setStatus(RingItemGotStatus.EQUIP);
        } else if (ownedRings.contains(1)) {
            ringItemView1.setStatus(RingItemGotStatus.GOT);
        } else {
            ringItemView1.setStatus(RingItemGotStatus.NONE);
        }
        // 2
        if (equipedRingId == 2) {
            ringItemView2.setStatus(RingItemGotStatus.EQUIP);
        } else if (ownedRings.contains(2)) {
            ringItemView2.setStatus(RingItemGotStatus.GOT);
        } else {
            ringItemView2.setStatus(RingItemGotStatus.NONE);
        }
        // 3
        if (equipedRingId == 3) {
            ringItemView3.setStatus(RingItemGotStatus.EQUIP);
        } else if (ownedRings.contains(3)) {
            ringItemView3.setStatus(RingItemGotStatus.GOT);
        } else {
            ringItemView3.setStatus(RingItemGotStatus.NONE);
        }
        // 4
        if (equipedRingId == 4) {
            ringItemView4.setStatus(RingItemGotStatus.EQUIP);
        } else if (ownedRings.contains(4)) {
            ringItemView4.setStatus(RingItemGotStatus.GOT);
        } else {
            ringItemView4.setStatus(RingItemGotStatus.NONE);
        }
        // 5
        if (equipedRingId == 5) {
            ringItemView5.setStatus(RingItemGotStatus.EQUIP);
        } else if (ownedRings.contains(5)) {
            ringItemView5.setStatus(RingItemGotStatus.GOT);
        } else {
            ringItemView5.setStatus(RingItemGotStatus.NONE);
        }
        // 6
        if (equipedRingId == 6) {
            ringItemView6.setStatus(RingItemGotStatus.EQUIP);
        } else if (ownedRings.contains(6)) {
            ringItemView6.setStatus(RingItemGotStatus.GOT);
        } else {
            ringItemView6.setStatus(RingItemGotStatus.NONE);
        }
    }

    /**
     * The preview takes avatar id and gender from LoginSession. It lasts until the next showAvatar
     * call, such as the one after equipping or on resume.
     */
    private void previewRing1(View view) {
        avatarView.showAvatar(LoginSession.getInstance().getAvatarId(),
                LoginSession.getInstance().getSex(), 1);
    }

    private void previewRing2(View view) {
        avatarView.showAvatar(LoginSession.getInstance().getAvatarId(),
                LoginSession.getInstance().getSex(), 2);
    }

    private void previewRing3(View view) {
        avatarView.showAvatar(LoginSession.getInstance().getAvatarId(),
                LoginSession.getInstance().getSex(), 3);
    }

    private void previewRing4(View view) {
        avatarView.showAvatar(LoginSession.getInstance().getAvatarId(),
                LoginSession.getInstance().getSex(), 4);
    }

    private void previewRing5(View view) {
        avatarView.showAvatar(LoginSession.getInstance().getAvatarId(),
                LoginSession.getInstance().getSex(), 5);
    }

    private void previewRing6(View view) {
        avatarView.showAvatar(LoginSession.getInstance().getAvatarId(),
                LoginSession.getInstance().getSex(), 6);
    }

    /**
     * Ring 1 is not bought with points here: while it is not owned, its button opens
     * VipCenterActivity. An owned ring goes to the equip dialog, and an equipped or unknown item
     * ignores the click.
     */
    private void buyRing1(View view) {
        switch (ringItemView1.getStatus()) {
            case GOT:
                confirmEquipRing(1);
                break;
            case NONE:
                startActivity(new Intent(this, VipCenterActivity.class));
                break;
            case UNKNOWN:
            case EQUIP:
            default:
                break;
        }
    }

    /**
     * Rings 2 to 6 follow one pattern: NONE leads to an exchange priced by that item's own
     * getCost().
     */
    private void buyRing2(View view) {
        switch (ringItemView2.getStatus()) {
            case GOT:
                confirmEquipRing(2);
                break;
            case NONE:
                confirmExchangeRing(2, ringItemView2.getCost());
                break;
            case UNKNOWN:
            case EQUIP:
            default:
                break;
        }
    }

    private void buyRing3(View view) {
        switch (ringItemView3.getStatus()) {
            case GOT:
                confirmEquipRing(3);
                break;
            case NONE:
                confirmExchangeRing(3, ringItemView3.getCost());
                break;
            case UNKNOWN:
            case EQUIP:
            default:
                break;
        }
    }

    private void buyRing4(View view) {
        switch (ringItemView4.getStatus()) {
            case GOT:
                confirmEquipRing(4);
                break;
            case NONE:
                confirmExchangeRing(4, ringItemView4.getCost());
                break;
            case UNKNOWN:
            case EQUIP:
            default:
                break;
        }
    }

    private void buyRing5(View view) {
        switch (ringItemView5.getStatus()) {
            case GOT:
                confirmEquipRing(5);
                break;
            case NONE:
                confirmExchangeRing(5, ringItemView5.getCost());
                break;
            case UNKNOWN:
            case EQUIP:
            default:
                break;
        }
    }

    private void buyRing6(View view) {
        switch (ringItemView6.getStatus()) {
            case GOT:
                confirmEquipRing(6);
                break;
            case NONE:
                confirmExchangeRing(6, ringItemView6.getCost());
                break;
            case UNKNOWN:
            case EQUIP:
            default:
                break;
        }
    }

    /**
     * ringId is final so the anonymous dialog listener can capture it.
     */
    private void confirmEquipRing(final int ringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("操作确认");
        builder.setMessage("确定装扮此头环吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                equipRing(ringId, dialog, which);
            }
        });
        builder.show();
    }

    /**
     * Only GOT items reach this method, so ownedRings already holds ringId and states can be
     * recomputed from it as it stands. On success the session ring is stored first, because
     * exchangeRing later reads it to recompute states. The avatar is then redrawn with the new
     * ring.
     */
    private void equipRing(final int ringId, DialogInterface dialog, int which) {
        Call<BaseResponse> call = mallApi.changeAvatarRing(ringId);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtil.show(CozMallMainActivity.this, "请求失败，请稍后重试！");
            }

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body() == null) {
                    ToastUtil.show(CozMallMainActivity.this, "请求失败，请稍后重试！");
                    return;
                }
                if (response.body().getStatusCode() == 200) {
                    LoginSession.getInstance().setAvatarRing(ringId);
                    refreshRingStatus(ownedRings, ringId);
                    avatarView.showAvatar(LoginSession.getInstance().getAvatarId(),
                            LoginSession.getInstance().getSex(), ringId);
                    ToastUtil.show(CozMallMainActivity.this, "装扮成功！");
                } else {
                    ToastUtil.show(CozMallMainActivity.this, response.body().getMsg());
                }
            }
        });
    }

    /**
     * Like buyTicket, this refuses locally when session points are below the cost, for example 120
     * points against a cost of 150. Otherwise it asks for confirmation before spending.
     */
    private void confirmExchangeRing(final int ringId, final int ringCost) {
        if (LoginSession.getInstance().getPointsValue() < ringCost) {
            ToastUtil.show(CozMallMainActivity.this, "C币不足，您可以点击获取C币获取~");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("兑换确认");
        builder.setMessage("确定兑换吗？将消耗" + ringCost + "C币！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exchangeRing(ringId, ringCost, dialog, which);
            }
        });
        builder.show();
    }

    /**
     * On success ringId is appended to ownedRings and states are recomputed with the session's
     * equipped ring, so the item turns from NONE to GOT without being equipped. Points drop
     * locally: 500 minus a cost of 150 shows 350 until the next status fetch replaces it.
     */
    private void exchangeRing(final int ringId, final int ringCost, DialogInterface dialog, int which) {
        Call<BaseResponse> call = mallApi.buyCommodity(ringId);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtil.show(CozMallMainActivity.this, "请求失败，请稍后重试！");
            }

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.body().getStatusCode() == 200) {
                    ownedRings.add(ringId);
                    refreshRingStatus(ownedRings, LoginSession.getInstance().getAvatarRing());
                    LoginSession.getInstance().setPointsValue(
                            LoginSession.getInstance().getPointsValue() - ringCost);
                    pointsView.setText(String.valueOf(LoginSession.getInstance().getPointsValue()));
                    ToastUtil.show(CozMallMainActivity.this, "兑换成功！");
                } else {
                    ToastUtil.show(CozMallMainActivity.this, response.body().getMsg());
                }
            }
        });
    }
}
