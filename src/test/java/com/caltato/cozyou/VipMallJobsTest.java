/*
 * Drives VIP purchase, points tasks and the mall through the app's screens, with each test signing
 * up a new user whose balance starts at zero. Screens come from VipsysTest's open and start, so
 * they are torn down after the test; confirm taps dialogs, award grants points through the server
 * hook, and toasts are the main evidence of outcomes. WeChat payment success is produced by
 * filling WXAPIFactory's static lastPayReq and paidPrepayIds and marking the order paid on the
 * server before the pay entry screen opens. Static state touched here, AdConfig.isRead and
 * WXAPIFactory.lastPayReq, is reset where a test depends on it.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.caltato.cozyou.mall.model.RingItemGotStatus;
import com.caltato.cozyou.mall.views.CozMallMainActivity;
import com.caltato.cozyou.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;

import app.common.AdConfig;
import app.net.LoginSession;

/** VIP, points and mall (JOBS.md 13.1–13.9), signed up through the app, against the replacement server. */
public class VipMallJobsTest extends VipsysTest {

    private VipCenterActivity vipCenter() throws Exception {
        // A new user per call means no VIP, no points and no purchases at the start.
        MainActivity main = signUp();
        click(main, R.id.main_tab_profile);
        click(main, R.id.vip_layout);
        return open(VipCenterActivity.class);
    }

    private PointsRewardActivity pointsCentre() throws Exception {
        MainActivity main = signUp();
        click(main, R.id.main_tab_profile);
        click(main, R.id.points_layout);
        // loaded makes sure the assertions see the server's task states, not the screen's
        // defaults.
        return loaded(open(PointsRewardActivity.class));
    }

    /** Waits until the screen shows the server's task states (its progress bar is gone again). */
    private static PointsRewardActivity loaded(PointsRewardActivity points) {
        waitUntil(() -> points.findViewById(R.id.points_progress).getVisibility() == View.GONE);
        return points;
    }

    private CozMallMainActivity mall() {
        // Nothing in the app starts the mall, so it is built directly; a non-empty points text
        // shows the balance has arrived.
        CozMallMainActivity mall = start(CozMallMainActivity.class);
        waitUntil(() -> mall.pointsView.getText().length() > 0);
        return mall;
    }

    private static int drawableOf(View v) {
        // Gives the drawable resource the background was built from; here
        // shape_orange_box_selected marks a task not yet done and shape_box_unselected a done one.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void wechatPayAnswersUnpaidAndGrantsNoVip() throws Exception {
        VipCenterActivity vip = vipCenter();
        click(vip, R.id.month_rmb_panel);
        click(vip, R.id.buy_button);
        // Choosing a plan and pressing buy must show the payment panel before a pay method can be
        // picked.
        assertEquals(View.VISIBLE, vip.findViewById(R.id.pay_panel).getVisibility());
        click(vip, R.id.weipay_layout);
        // Opening the pay entry screen delivers the WeChat answer, here not paid.
        open(WXPayEntryActivity.class);
        waitForToast("支付取消");
        // An order exists even though it was never paid.
        assertNotNull(VipCenterActivity.getOrderId(vip));
        assertFalse(LoginSession.getInstance().isVipActive());
        assertEquals("暂未开通会员", text(vip, R.id.moment_time));
        // Ring 1 stays unowned because no VIP was granted.
        assertEquals(RingItemGotStatus.NONE, mall().ringItemView1.getStatus());
    }

    @Test
    public void wechatOrderPaidByTheProviderGrantsVip() throws Exception {
        VipCenterActivity vip = vipCenter();
        click(vip, R.id.season_rmb_panel);
        click(vip, R.id.buy_button);
        // Cleared so the wait below only accepts the request made by this purchase, not one left
        // by an earlier test.
        WXAPIFactory.lastPayReq = null;
        click(vip, R.id.weipay_layout);
        waitUntil(() -> WXAPIFactory.lastPayReq != null);
        // the user pays in WeChat, and the provider tells the server
        WXAPIFactory.paidPrepayIds.add(WXAPIFactory.lastPayReq.prepayId);
        // The server learns of the payment before the entry screen asks about the order.
        server().markOrderPaid(VipCenterActivity.getOrderId(vip));
        open(WXPayEntryActivity.class);
        waitUntil(() -> LoginSession.getInstance().isVipActive());
        assertTrue(text(vip, R.id.moment_time).startsWith("VIP有效期至："));
        // pay/checkOrder: the server grants the plan as well, so the mall lists the VIP ring as owned
        for (int i = 0; mall().ringItemView1.getStatus() != RingItemGotStatus.GOT; i++) {
            assertTrue("the server granted no VIP", i < 50);
            Thread.sleep(100);
        }
    }

    @Test
    public void alipayAnswersUnpaidAndGrantsNoVip() throws Exception {
        VipCenterActivity vip = vipCenter();
        click(vip, R.id.year_rmb_panel);
        click(vip, R.id.buy_button);
        // Alipay answers in place, with no entry screen to open.
        click(vip, R.id.alipay_layout);
        waitForToast("支付取消");
        assertNotNull(VipCenterActivity.getOrderId(vip));
        assertFalse(LoginSession.getInstance().isVipActive());
    }

    @Test
    public void vipForPointsNeeds2400() throws Exception {
        VipCenterActivity vip = vipCenter();
        click(vip, R.id.month_points_panel);
        click(vip, R.id.buy_button);
        confirm();
        // With zero points the server refuses; the toast states the 2400 price.
        waitForToast("C币不足，需要2400C币");
        assertFalse(LoginSession.getInstance().isVipActive());

        award(2500);
        // The month points plan is still selected, so only buy and confirm are repeated.
        click(vip, R.id.buy_button);
        confirm();
        waitUntil(() -> LoginSession.getInstance().isVipActive());
        assertTrue(text(vip, R.id.moment_time).startsWith("VIP有效期至："));
        PointsRewardActivity points = start(PointsRewardActivity.class);
        // 2500 awarded minus 2400 spent leaves 100, read from a fresh points screen.
        waitUntil(() -> "100".equals(text(points, R.id.points_text)));
    }

    @Test
    public void pointsCentreFollowsTasksAndSignsInOnceADay() throws Exception {
        PointsRewardActivity points = pointsCentre();
        // This screen loads before any sign-in, so it still offers sign-in later.
        PointsRewardActivity stale = loaded(start(PointsRewardActivity.class));
        assertEquals("0", text(points, R.id.points_text));
        // All five tasks start pending for a new user.
        for (int id : new int[]{R.id.signin_button, R.id.publish_button, R.id.comment_button, R.id.like_button, R.id.video_button}) {
            assertEquals(R.drawable.shape_orange_box_selected, drawableOf(points.findViewById(id)));
        }
        click(points, R.id.signin_button);
        waitForToast("C币+10");
        assertEquals("10", text(points, R.id.points_text));
        // After the sign-in the button shows as done and the balance is 10.
        assertEquals(R.drawable.shape_box_unselected, drawableOf(points.findViewById(R.id.signin_button)));
        // a second sign-in the same day (from a screen loaded before the first): the server's message
        click(stale, R.id.signin_button);
        waitForToast("今天已经签到过了，明天再来吧");
        PointsRewardActivity again = start(PointsRewardActivity.class);
        waitUntil(() -> "10".equals(text(again, R.id.points_text)));
        // A new screen shows the sign-in done and 10 points, while publishing is still pending.
        assertEquals(R.drawable.shape_box_unselected, drawableOf(again.findViewById(R.id.signin_button)));
        assertEquals(R.drawable.shape_orange_box_selected, drawableOf(again.findViewById(R.id.publish_button)));
    }

    @Test
    public void rewardVideoLoadsNoAdSoNoReward() throws Exception {
        // Only isRead is 1 here, which shows the video task; the finally block therefore resets
        // just isRead.
        AdConfig.applyConfig(new JSONObject("{\"isSplash\":0,\"isRead\":1,\"isArticle\":0,\"feedNum\":0}"));
        try {
            PointsRewardActivity points = pointsCentre();
            assertEquals(View.VISIBLE, points.findViewById(R.id.video_ad_layout).getVisibility());
            click(points, R.id.video_button);
            waitForToast("视频加载失败，请重试");
            // A new screen shows no reward: 0 points and the video task still pending.
            PointsRewardActivity again = loaded(start(PointsRewardActivity.class));
            assertEquals("0", text(again, R.id.points_text));
            assertEquals(R.drawable.shape_orange_box_selected, drawableOf(again.findViewById(R.id.video_button)));
        } finally {
            AdConfig.isRead = 0;
        }
    }

    @Test
    public void mallShowsStatusSellsAndEquipsRings() throws Exception {
        signUp();
        CozMallMainActivity mall = mall();
        assertEquals("0", mall.pointsView.getText().toString());
        // A new user owns no vouchers and none of the six rings.
        assertEquals("已有 0", mall.studyVoucherView.getText().toString());
        for (RingItemGotStatus s : new RingItemGotStatus[]{mall.ringItemView1.getStatus(), mall.ringItemView2.getStatus(),
                mall.ringItemView3.getStatus(), mall.ringItemView4.getStatus(), mall.ringItemView5.getStatus(), mall.ringItemView6.getStatus()}) {
            assertEquals(RingItemGotStatus.NONE, s);
        }
        // too few points: the code's own check, no request
        click(mall, R.id.btn_mall_study_voucher_buy);
        waitForToast("C币不足，您可以点击获取C币获取~");
        // ring 1 is for VIPs: it opens the VIP centre
        mall.ringItemView1.buyView.performClick();
        open(VipCenterActivity.class);

        award(900);
        CozMallMainActivity shop = mall();
        // The mall shows the awarded 900 only after being reopened.
        assertEquals("900", shop.pointsView.getText().toString());
        click(shop, R.id.btn_mall_study_voucher_buy);
        confirm();
        waitForToast("兑换成功！");
        assertEquals("已有 1", shop.studyVoucherView.getText().toString());
        shop.ringItemView2.buyView.performClick();
        confirm();
        waitUntil(() -> shop.ringItemView2.getStatus() == RingItemGotStatus.GOT);
        // Buying the voucher and ring 2 took 400 of the 900, leaving 500.
        assertEquals("500", shop.pointsView.getText().toString());

        // equip the owned ring: it then shows around the avatar
        shop.ringItemView2.buyView.performClick();
        // Pressing buy on an owned ring equips it after confirmation.
        confirm();
        waitForToast("装扮成功！");
        assertEquals(RingItemGotStatus.EQUIP, shop.ringItemView2.getStatus());
        ImageView ring = shop.avatarView.findViewById(R.id.avatar_ring);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(R.mipmap.coz_decoration_head_1, shadowOf(ring.getDrawable()).getCreatedFromResId());
        // A reopened mall shows the equip, voucher and balance, so they were kept by the server
        // rather than only on the screen.
        CozMallMainActivity reopened = mall();
        assertEquals(RingItemGotStatus.EQUIP, reopened.ringItemView2.getStatus());
        assertEquals("已有 1", reopened.studyVoucherView.getText().toString());
        assertEquals("500", reopened.pointsView.getText().toString());
    }
}
