// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Users and social: follows, a user's zone (posts, counts, visits), pinned posts, visitors (VIP),
// reports, filters and blacklists.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Post;
import stubserver.State.User;

import static stubserver.Api.obj;

/**
 * Registers the user and social request handlers, which all read and change the shared State
 * through Req and the caller r.me. Follower counts are never stored: they are recounted on each
 * request by scanning every non-deleted user's followee set. Opening another user's zone through
 * userInfo, or the first page of postlist, stamps a visit time. The VIP-only visitor list later
 * sorts those stamps newest first. Pinning allows at most two pinned moments per user, and
 * postlist shows pinned moments first, then higher ids. Every report, filter or blacklist request
 * appends a record to reports, and filter and blacklist kinds also add the target to the caller's
 * own sets.
 */
class Social {

    static void register(StubServer s) {
        s.route("user/follow/addfollow", r -> follow(r, true));
        s.route("user/follow/cancelfollow", r -> follow(r, false));
        s.route("user/follow/follower/list", Social::followers);
        s.route("user/follow/followee/list", r -> {   // no cursor: the first page
            List<Map<String, Object>> rows = users(r, new ArrayList<>(r.me.followees));
            return Api.list(rows.subList(0, Math.min(r.size(10), rows.size())), "还没有关注任何人");
        });
        s.route("user/follow/follower/articlelist", r -> Articles.list(r, Api.page(Articles.posts(r, p -> Articles.moment(p)
                && r.me.followees.contains(p.uid)), p -> p.id, r.s("lastid"), r.size(10)), "关注的人还没有发布瞬间"));
        s.route("user/postlist", Social::postList);
        s.route("user/userInfo", r -> {
            User t = target(r);
            return t == null ? Reply.fail(302, "用户不存在") : Reply.ok(zone(r, t, true));
        });
        s.route("user/stickyPost", Social::sticky);
        s.route("user/recentVisitor", Social::visitors);
        s.route("cms/report/article", r -> cms(r, "report/article"));
        s.route("cms/report/user", r -> cms(r, "report/user"));
        s.route("cms/filter/user", r -> cms(r, "filter/user"));
        s.route("cms/filter/article", r -> cms(r, "filter/article"));
        s.route("cms/blacklist/user", r -> cms(r, "blacklist/user"));
    }

    static int followerCount(State st, String uid) {
        int n = 0;
        for (User x : st.users.values()) if (!x.deleted && x.followees.contains(uid)) n++;
        return n;
    }

    private static List<Map<String, Object>> users(Req r, List<String> uids) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String uid : uids) {
            User u = Accounts.user(r.st, uid);
            if (u == null) continue;
            rows.add(obj("uuid", u.uid, "uname", Accounts.name(u), "gender", u.sex, "avatarId", u.avatarId,
                    "avatar_ring", Accounts.ring(u), "is_followed", r.me.followees.contains(u.uid) ? 1 : 0));
        }
        return rows;
    }

    private static Reply follow(Req r, boolean on) {
        User t = Accounts.user(r.st, r.s("followeeid"));
        if (t == null) return Reply.fail(302, "用户不存在");
        if (t == r.me) return Reply.fail(302, "不能关注自己");
        if (on) r.me.followees.add(t.uid);
        else r.me.followees.remove(t.uid);
        return Reply.ok().msg(on ? "关注成功" : "已取消关注");
    }

    /** Who follows me, by user id (newest ids first); is_followed = whether I follow them back. */
    private static Reply followers(Req r) {
        List<User> fs = new ArrayList<>();
        for (User x : r.st.users.values()) if (!x.deleted && x.followees.contains(r.me.uid)) fs.add(x);
        fs.sort(Comparator.comparingLong((User u) -> Long.parseLong(u.uid)).reversed());
        List<String> ids = Api.page(fs, u -> Long.parseLong(u.uid), r.s("start_id"), r.size(10)).stream().map(u -> u.uid).toList();
        return Api.list(users(r, ids), "还没有人关注你");
    }

    /** The user named by uid or accid; me when neither is sent. */
    private static User target(Req r) {
        String id = !r.s("uid").isEmpty() ? r.s("uid") : r.s("accid");
        return id.isEmpty() ? r.me : Accounts.user(r.st, id);
    }

    /** Counts and follow state of a zone; opening someone else's zone records a visit. */
    private static Map<String, Object> zone(Req r, User t, boolean visit) {
        if (visit && t != r.me) t.visitors.put(r.me.uid, System.currentTimeMillis());
        int total = Articles.posts(r, p -> Articles.moment(p) && p.uid.equals(t.uid)).size();
        long followees = t.followees.stream().filter(id -> Accounts.user(r.st, id) != null).count();
        return obj("uid", t.uid, "accid", t.accid == null ? "" : t.accid, "is_followed", r.me.followees.contains(t.uid) ? "1" : "0",
                "is_vip", Accounts.vip(t) ? 1 : 0, "followeesize", followees, "followersize", followerCount(r.st, t.uid),
                "totalNum", String.valueOf(total));
    }

    /** A user's moments, pinned ones first. */
    private static Reply postList(Req r) {
        User t = target(r);
        if (t == null) return Reply.fail(302, "用户不存在");
        String cursor = r.s("start_id");
        Map<String, Object> d = zone(r, t, cursor.isEmpty() || cursor.equals("0"));
        List<Post> ps = Articles.posts(r, p -> Articles.moment(p) && p.uid.equals(t.uid));
        ps.sort(Comparator.comparingInt((Post p) -> -p.isTop).thenComparing(p -> -p.id));
        List<Map<String, Object>> rows = Articles.rows(r, Api.page(ps, p -> p.id, cursor, r.size(10)));
        if (rows.isEmpty()) return Reply.fail(302, d.get("totalNum").equals("0") ? "还没有发布瞬间" : "没有更多瞬间了");
        d.put("length", rows.size());
        d.put("array", rows);
        return Reply.ok(d);
    }

    private static Reply sticky(Req r) {
        Post p = r.st.posts.get(r.l("articleId"));
        if (p == null || p.deleted || !Articles.moment(p) || !p.uid.equals(r.me.uid)) return Reply.fail(302, "只能置顶自己的瞬间");
        if (r.i("type", 1) == 1) {
            long pinned = r.st.posts.values().stream().filter(x -> !x.deleted && x.isTop == 1 && x.uid.equals(r.me.uid)).count();
            if (p.isTop == 0 && pinned >= 2) return Reply.fail(302, "最多置顶两条瞬间");
            p.isTop = 1;
        } else {
            p.isTop = 0;
        }
        return Reply.ok();
    }

    /** Who visited me, newest first; a VIP right (303 otherwise). 301 = nobody yet, 302 = no more. */
    private static Reply visitors(Req r) {
        if (!Accounts.vip(r.me)) return Reply.fail(303, "开通会员即可查看谁访问过你");
        List<String> shown = r.list("uploadedUserList");
        List<Map.Entry<String, Long>> vs = new ArrayList<>(r.me.visitors.entrySet());
        vs.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Long> v : vs) {
            User u = Accounts.user(r.st, v.getKey());
            if (u == null || shown.contains(u.uid) || rows.size() >= r.size(10)) continue;
            rows.add(obj("uname", Accounts.name(u), "gender", u.sex, "avatarId", u.avatarId, "avatar_ring", Accounts.ring(u),
                    "accid", u.accid == null ? "" : u.accid, "uid", u.uid, "uuid", u.uid, "date", Api.plainTime(v.getValue())));
        }
        if (rows.isEmpty()) return shown.isEmpty() ? Reply.fail(301, "还没有人访问过你") : Reply.fail(302, "没有更多访客了");
        return Api.list(rows, "");
    }

    /** Reports are stored; filters and the blacklist hide that user or article from the caller's feeds. */
    private static Reply cms(Req r, String kind) {
        String id = r.s("id");
        String targetUid = "";
        if (kind.endsWith("user")) {
            User t = Accounts.user(r.st, id.isEmpty() ? r.s("accid") : id);
            if (t == null) return Reply.fail(302, "用户不存在");
            if (t == r.me) return Reply.fail(302, "不能操作自己");
            targetUid = t.uid;
        } else if (!r.st.posts.containsKey(r.l("id"))) {
            return Reply.fail(302, "内容不存在");
        }
        String content = r.s("content").trim();
        if (content.length() > 200) return Reply.fail(302, "内容不能超过200字");
        r.st.reports.add(Map.of("kind", kind, "uid", r.me.uid, "target", kind.endsWith("user") ? targetUid : id,
                "content", content, "imglist", String.join(",", Articles.pictures(r))));
        switch (kind) {
            case "filter/user" -> r.me.filteredUsers.add(targetUid);
            case "filter/article" -> r.me.filteredArticles.add(r.l("id"));
            case "blacklist/user" -> r.me.blacklist.add(targetUid);
            default -> { }
        }
        return Reply.ok().msg(kind.startsWith("report") ? "举报成功，我们会尽快处理" : "操作成功");
    }
}
