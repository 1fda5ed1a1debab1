// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Points (C币): daily tasks and sign-in, the reward video, VIP for points; the mall (study voucher,
// avatar rings); VIP orders with the payment stand-in; study rooms.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Order;
import stubserver.State.Room;
import stubserver.State.User;

import static stubserver.Api.obj;

class Points {

    static final int TASK_POINTS = 10, VOUCHER = 100, VIP_FOR_POINTS = 2400;
    static final Map<Integer, Integer> RING_PRICES = Map.of(2, 300, 3, 500, 4, 800, 5, 1200, 6, 2000);
    static final Map<Integer, Integer> ROOM_PRICES = Map.of(1, 500, 3, 1000, 6, 1800, 12, 3000);
    static final int[][] PLANS = {{}, {1, 1200}, {3, 2700}, {12, 7300}};     // type -> {months, price in fen}

    static void register(StubServer s) {
        s.route("user/pointState", Points::state);
        s.route("user/signIn", r -> {
            if (doneToday(r.me, "signin")) return Reply.fail(302, "今天已经签到过了，明天再来吧");
            reward(r.me, "signin", Accounts.vip(r.me) ? 20 : 10);
            return Reply.ok(obj("totalPoints", r.me.points)).msg("签到成功");
        });
        s.route("user/motivationalVideo", r -> {
            if (doneToday(r.me, "video")) return Reply.fail(302, "今天的视频奖励已经领过了");
            reward(r.me, "video", 100);
            return Reply.ok(obj("totalPoints", r.me.points));
        });
        s.route("vic/pointGetVip", r -> {
            if (r.me.points < VIP_FOR_POINTS) return Reply.fail(302, "C币不足，需要" + VIP_FOR_POINTS + "C币");
            r.me.points -= VIP_FOR_POINTS;
            Accounts.extendVip(r.me, 1);
            return Reply.ok(obj("points", r.me.points, "vip_timestamp", r.me.vipEnd)).msg("兑换成功");
        });
        s.route("user/pointsMall", Points::mall);
        s.route("user/buyCommodity", Points::buy);
        s.route("user/changeAvatarRing", r -> {
            int ring = r.i("ring_id", -1);
            if (!owned(r.me).contains(ring)) return Reply.fail(302, "还没有这个头像框");
            r.me.avatarRing = ring;
            return Reply.ok();
        });
        s.route("pay/wx/createOrder", r -> createOrder(r, "wx"));
        s.route("pay/ali/createOrder", r -> createOrder(r, "ali"));
        s.route("pay/checkOrder", Points::checkOrder);
        s.route("class/roomList", r -> Api.list(Api.exclude(rooms(r.st), q -> q.id, r.list("list"), r.size(10)).stream()
                .map(q -> room(r, q)).toList(), "没有更多自习室了"));
        s.route("class/createRoom", Points::createRoom);
    }

    // ---- daily tasks ----

    static boolean doneToday(User u, String task) {
        return Api.today().equals(u.tasks.get(task));
    }

    private static void reward(User u, String task, int points) {
        u.tasks.put(task, Api.today());
        u.points += points;
    }

    /** A daily task (publish, comment, topic, share, up, musicPublish, musicCollect) earns points the first time each day. */
    static void task(User u, String task) {
        if (!doneToday(u, task)) reward(u, task, TASK_POINTS);
    }

    private static Reply state(Req r) {
        Map<String, Object> d = obj("totalPoints", r.me.points);
        String[][] keys = {{"signinState", "signin"}, {"publishState", "publish"}, {"commentState", "comment"},
                {"topicState", "topic"}, {"shareState", "share"}, {"upState", "up"}, {"musicPublishState", "musicPublish"},
                {"musicCollectState", "musicCollect"}, {"motivationalVideoState", "video"}};
        for (String[] k : keys) d.put(k[0], doneToday(r.me, k[1]) ? 1 : 0);
        return Reply.ok(d);
    }

    // ---- mall ----

    /** Rings bought, plus ring 1 while VIP. */
    static List<Integer> owned(User u) {
        List<Integer> rings = new ArrayList<>(u.rings);
        if (Accounts.vip(u)) rings.add(0, 1);
        return rings;
    }

    private static Reply mall(Req r) {
        User u = r.me;
        return Reply.ok(obj("points", u.points, "avartarId", u.avatarId, "gender", u.sex, "avatar_ring", Accounts.ring(u),
                "avatarRing_list", owned(u), "study_voucher", u.studyVoucher));
    }

    /** commodity 0 = a study voucher, 2–6 = rings; ring 1 comes with VIP and is not sold. */
    private static Reply buy(Req r) {
        User u = r.me;
        int id = r.i("commodity_id", -1);
        if (id == 1) return Reply.fail(303, "该头像框为会员专属");
        Integer price = id == 0 ? Integer.valueOf(VOUCHER) : RING_PRICES.get(id);
        if (price == null) return Reply.fail(302, "商品不存在");
        if (id > 0 && u.rings.contains(id)) return Reply.fail(302, "你已经拥有这个头像框了");
        if (u.points < price) return Reply.fail(302, "C币不足，您可以点击获取C币获取~");
        u.points -= price;
        if (id == 0) u.studyVoucher++;
        else u.rings.add(id);
        return Reply.ok(obj("points", u.points)).msg("兑换成功！");
    }

    // ---- VIP orders (payment stand-in) ----

    /**
     * Payment stand-in: makes an unpaid order and the parameters a payment SDK would take. Only a
     * test's own StubServer.markOrderPaid(orderId) marks it paid (as the provider's notice would).
     */
    private static Reply createOrder(Req r, String channel) throws Exception {
        int type = r.i("type", 0);
        if (type < 1 || type > 3 || r.i("mount", 0) != PLANS[type][1]) return Reply.fail(302, "套餐不存在");
        Order o = new Order();
        o.id = "CZ" + System.currentTimeMillis() + r.st.next("order");
        o.uid = r.me.uid;
        o.channel = channel;
        o.type = type;
        o.mount = PLANS[type][1];
        o.time = System.currentTimeMillis();
        r.st.orders.put(o.id, o);
        String subject = "Cozyou会员" + PLANS[type][0] + "个月";
        if (channel.equals("ali")) {
            return Reply.ok(obj("orderId", o.id, "orderInfo", "app_id=stand-in&out_trade_no=" + o.id
                    + "&total_amount=" + String.format("%.2f", o.mount / 100.0) + "&subject=" + subject));
        }
        String nonce = UUID.randomUUID().toString().replace("-", ""), ts = String.valueOf(o.time / 1000);
        String sign = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((o.id + nonce + ts).getBytes(StandardCharsets.UTF_8))).substring(0, 32).toUpperCase();
        return Reply.ok(obj("orderId", o.id, "appId", "stand-in", "partnerId", "stand-in", "prepayId", "prepay_" + o.id,
                "nonceStr", nonce, "timestamp", ts, "sign", sign));
    }

    /** Grants the plan's months once, and only for an order the provider (the test hook) reported paid. */
    private static Reply checkOrder(Req r) {
        Order o = r.st.orders.get(r.s("out_trade_no"));
        if (o == null || !o.uid.equals(r.me.uid)) return Reply.fail(302, "订单不存在");
        if (!o.paid) return Reply.fail(302, "订单尚未支付");
        if (!o.granted) {
            o.granted = true;
            Accounts.extendVip(r.me, PLANS[o.type][0]);
        }
        return Reply.ok(obj("vip_timestamp", r.me.vipEnd)).msg("支付成功");
    }

    // ---- study rooms ----

    private static List<Room> rooms(State st) {
        List<Room> out = new ArrayList<>();
        for (Room q : st.rooms.values()) if (Accounts.user(st, q.uid) != null) out.add(0, q);
        return out;
    }

    private static Map<String, Object> room(Req r, Room q) {
        return obj("id", q.id, "uuid", q.uid, "uid", q.uid, "name", q.name, "slogan", q.slogan, "num", 0,
                "password", q.password, "time_limit", q.timeLimit, "imglist", r.urls(q.imgs));
    }

    /**
     * Paid by the room's price in points; a one-month room may instead be paid by VIP ("500C币或会员")
     * or a study voucher. With none of these: 302 and a message (the app then offers to earn points).
     */
    private static Reply createRoom(Req r) {
        User u = r.me;
        String name = r.s("name").trim(), slogan = r.s("slogan").trim(), password = r.s("password").trim();
        int months = r.i("time_limit", 1);
        List<String> imgs = Articles.pictures(r);
        if (name.isEmpty() || name.length() > 12) return Reply.fail(301, "自习室名称需在1到12字之间");
        if (slogan.length() > 500) return Reply.fail(301, "口号不能超过500字");
        if (!password.equals("0") && (password.length() < 4 || password.length() > 10)) return Reply.fail(301, "密码需为4到10位");
        if (!ROOM_PRICES.containsKey(months)) return Reply.fail(301, "时长不存在");
        if (imgs.isEmpty()) return Reply.fail(301, "请上传自习室封面");
        int price = ROOM_PRICES.get(months);
        if (months == 1 && Accounts.vip(u)) {
            // included with VIP
        } else if (months == 1 && u.studyVoucher > 0) {
            u.studyVoucher--;
        } else if (u.points >= price) {
            u.points -= price;
        } else {
            return Reply.fail(302, "C币不足，创建" + months + "个月的自习室需要" + price + "C币");
        }
        Room q = new Room();
        q.id = r.st.next("room");
        q.uid = u.uid;
        q.name = name;
        q.slogan = slogan;
        q.password = password.isEmpty() ? "0" : password;
        q.timeLimit = months;
        q.imgs = imgs;
        q.time = System.currentTimeMillis();
        r.st.rooms.put(q.id, q);
        return Reply.ok(obj("id", q.id)).msg("创建成功");
    }
}
