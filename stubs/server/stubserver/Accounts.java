// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Accounts: SMS code, register, tourist, log in, reset password, profile, avatar, advice, unregister,
// match settings, and the ad switch (ads off).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.User;

import static stubserver.Api.obj;

class Accounts {

    private static final Random RANDOM = new Random();

    static void register(StubServer s) {
        s.openRoute("login/sendcode", r -> sendCode(r, false));
        s.openRoute("login/resendcode", r -> sendCode(r, true));
        s.openRoute("login/register", Accounts::signUp);
        s.openRoute("login/loginTourist", Accounts::tourist);
        s.openRoute("login/resetpwd", Accounts::resetPassword);
        s.openRoute("login/login", Accounts::logIn);
        s.openRoute("pubfun/checkad", r -> Reply.ok(obj("isSplash", 0, "isRead", 0, "isArticle", 0, "feedNum", 0)));
        s.route("user/settag", Accounts::setTag);
        s.route("user/setavatar", Accounts::setAvatar);
        s.route("user/advise", r -> {
            r.st.reports.add(Map.of("kind", "advice", "uid", r.me.uid, "content", r.s("content")));
            return Reply.ok().msg("感谢你的建议");
        });
        s.route("user/unreg", Accounts::unregister);
        s.route("user/userGetInfo", Accounts::matchSettings);
        s.route("user/matchCondition", Accounts::saveMatchSettings);
    }

    // ---- helpers other areas use ----

    static boolean vip(User u) {
        return u.vipEnd > System.currentTimeMillis();
    }

    /** The ring shown: ring 1 belongs to VIPs only. */
    static int ring(User u) {
        return u.avatarRing == 1 && !vip(u) ? 0 : u.avatarRing;
    }

    static String name(User u) {
        return u.tourist && !u.hasProfile ? "过客" : u.name;
    }

    /** Author fields every article, comment, topic and user row carries. */
    static Map<String, Object> author(Map<String, Object> m, User u) {
        m.put("uname", name(u));
        m.put("sex", u.sex);
        m.put("gender", u.sex);
        m.put("avatarId", u.avatarId);
        m.put("avatar_ring", ring(u));
        m.put("is_vip", vip(u) ? 1 : 0);
        m.put("province", "");
        return m;
    }

    static User user(State st, String uidOrAccid) {
        User u = st.users.get(uidOrAccid);
        if (u == null) for (User x : st.users.values()) if (uidOrAccid.equals(x.accid)) u = x;
        return u == null || u.deleted ? null : u;
    }

    static void extendVip(User u, int months) {
        java.time.ZonedDateTime from = java.time.Instant.ofEpochMilli(Math.max(u.vipEnd, System.currentTimeMillis())).atZone(Api.ZONE);
        u.vipEnd = from.plusMonths(months).toInstant().toEpochMilli();
    }

    // ---- handlers ----

    private static User byPhone(State st, String phone) {
        for (User u : st.users.values()) if (!u.deleted && phone.equals(u.phone)) return u;
        return null;
    }

    private static Reply sendCode(Req r, boolean reset) {
        String phone = r.s("phone");
        if (phone.isEmpty()) return Reply.fail(302, "请输入手机号");
        User u = byPhone(r.st, phone);
        if (!reset && u != null) return Reply.fail(302, "该手机号已注册，请直接登录");
        if (reset && u == null) return Reply.fail(302, "该手机号尚未注册");
        r.srv.sendSms(phone, String.format("%06d", RANDOM.nextInt(1000000)));
        return Reply.ok().msg("验证码已发送");
    }

    private static Reply checkCode(Req r) {
        String code = r.st.smsCodes.get(r.s("phone"));
        if (code == null || !code.equals(r.s("vericode"))) return Reply.fail(302, "验证码错误");
        if (r.s("password").length() < 6) return Reply.fail(302, "密码至少6位");
        return null;
    }

    private static Reply signUp(Req r) {
        if (byPhone(r.st, r.s("phone")) != null) return Reply.fail(302, "该手机号已注册，请直接登录");
        Reply bad = checkCode(r);
        if (bad != null) return bad;
        r.st.smsCodes.remove(r.s("phone"));
        User u = newUser(r.st);
        u.phone = r.s("phone");
        u.password = r.s("password");
        u.accid = "cz" + u.uid;
        u.acctoken = UUID.randomUUID().toString().replace("-", "");
        return Reply.ok(account(r, u)).msg("注册成功");
    }

    private static Reply tourist(Req r) {
        String device = r.s("deviceid");
        User u = null;
        for (User x : r.st.users.values())
            if (x.tourist && !x.deleted && !device.isEmpty() && device.equals(x.deviceId)) u = x;
        if (u == null) {
            u = newUser(r.st);
            u.tourist = true;
            u.deviceId = device;
        }
        return Reply.ok(account(r, u));
    }

    private static Reply resetPassword(Req r) {
        User u = byPhone(r.st, r.s("phone"));
        if (u == null) return Reply.fail(302, "该手机号尚未注册");
        Reply bad = checkCode(r);
        if (bad != null) return bad;
        r.st.smsCodes.remove(r.s("phone"));
        u.password = r.s("password");
        return loggedIn(r, u);
    }

    private static Reply logIn(Req r) {
        User u = byPhone(r.st, r.s("phone"));
        if (u == null || !u.password.equals(r.s("password"))) return Reply.fail(302, "手机号或密码错误");
        return loggedIn(r, u);
    }

    /** 200 with the profile when the account has one, 201 without (the client then opens the profile wizard). */
    private static Reply loggedIn(Req r, User u) {
        Map<String, Object> d = account(r, u);
        d.put("uname", u.name);
        d.put("sex", u.sex);
        d.put("tsex", u.tsex);
        d.put("year", u.year);
        d.put("star", u.star);
        d.put("avatarId", u.avatarId);
        d.put("study_voucher", u.studyVoucher);
        d.put("avatar_ring", ring(u));
        d.put("vip_timestamp", u.vipEnd);
        d.put("points", u.points);
        return Reply.code(u.hasProfile ? 200 : 201, d);
    }

    private static User newUser(State st) {
        User u = new User();
        u.uid = String.valueOf(st.next("user"));
        u.registerTime = System.currentTimeMillis();
        st.users.put(u.uid, u);
        return u;
    }

    private static Map<String, Object> account(Req r, User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        r.st.tokens.put(token, u.uid);
        Map<String, Object> d = obj("token", token, "uid", u.uid, "registerTime", Api.time(u.registerTime));
        if (!u.tourist) {
            d.put("accid", u.accid);
            d.put("acctoken", u.acctoken);
        }
        return d;
    }

    private static Reply setTag(Req r) {
        String name = r.s("name").trim(), sex = r.s("sex");
        int year = r.i("year", 0), star = r.i("constellation", 0);
        if (name.isEmpty() || name.length() >= 15 || name.contains("&") || name.contains("%"))
            return Reply.fail(302, "昵称需少于15个字，且不含&和%");
        if (!sex.equals("M") && !sex.equals("F")) return Reply.fail(302, "请选择性别");
        if (year < 1900 || year > 2019) return Reply.fail(302, "请填写正确的出生年份");
        if (star < 1 || star > 12) return Reply.fail(302, "请选择星座");
        User u = r.me;
        u.name = name;
        u.sex = sex;
        u.year = String.valueOf(year);
        u.star = String.valueOf(star);
        if (!r.s("tsex").isEmpty()) u.tsex = r.s("tsex");
        u.hasProfile = true;
        return Reply.ok().msg("保存成功");
    }

    private static Reply setAvatar(Req r) {
        int id = r.i("avatar_id", 0);
        if (id < 1 || id > 12) return Reply.fail(302, "头像不存在");
        r.me.avatarId = id;
        return Reply.ok();
    }

    private static Reply unregister(Req r) {
        r.me.deleted = true;
        r.st.tokens.values().removeIf(uid -> uid.equals(r.me.uid));
        return Reply.ok().msg("账号已注销");
    }

    private static Reply matchSettings(Req r) {
        User u = r.me;
        return Reply.ok(obj("autoCall", u.autoCall, "offlineMatch", u.offlineMatch, "matchThreshold", u.matchThreshold,
                "tsex", u.tsex, "ageRangeNum", u.ageRange.size(), "ageRange", u.ageRange,
                "constellationListNum", u.constellations.size(), "constellationList", u.constellations));
    }

    /** Offline match, the high threshold, the age range and constellations are VIP settings. */
    private static Reply saveMatchSettings(Req r) {
        User u = r.me;
        String tsex = r.s("tsex");
        if (!List.of("M", "F", "N").contains(tsex)) return Reply.fail(302, "请选择匹配性别");
        u.tsex = tsex;
        u.autoCall = r.i("autoCall", 0) == 1 ? 1 : 0;
        boolean vip = vip(u);
        u.offlineMatch = vip && r.i("offlineMatch", 0) == 1 ? 1 : 0;
        u.matchThreshold = vip && r.s("matchThreshold").equals("high") ? "high" : "default";
        List<String> ages = r.list("ageRange");
        u.ageRange = vip && ages.size() == 2 ? ages : new ArrayList<>(List.of("14", "40"));
        u.constellations = vip ? r.list("constellationList") : new ArrayList<>();
        return Reply.ok().msg("设置成功");
    }
}
