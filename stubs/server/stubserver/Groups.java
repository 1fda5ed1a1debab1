// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Interest groups: create, lists, join (open or by approval), approve/deny, quit, members, and the
// group feed (articles, music and video published with a groupId) with the leader's actions.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Group;
import stubserver.State.JoinRequest;
import stubserver.State.Post;
import stubserver.State.User;

import static stubserver.Api.obj;

class Groups {

    static void register(StubServer s) {
        s.route("group/mine", r -> list(r, groups(r, g -> g.members.contains(r.me.uid))));
        s.route("group/find", r -> {
            List<Group> gs = groups(r, g -> true);
            int from = Math.max(0, r.i("offset", 0));
            return list(r, gs.subList(Math.min(from, gs.size()), Math.min(from + r.size(20), gs.size())));
        });
        s.route("group/tab", r -> {   // tab -1 = groups I joined, 0 = all, else a channel; "page" = last groupId shown
            int tab = r.i("tab", 0);
            return list(r, Api.page(groups(r, g -> tab == 0 || (tab == -1 ? g.members.contains(r.me.uid) : g.channel == tab)),
                    g -> g.id, r.s("page"), r.size(20)));
        });
        s.route("group/hot", r -> {
            List<Group> gs = groups(r, g -> true);
            gs.sort(Comparator.comparingInt((Group g) -> -g.members.size()).thenComparing(g -> -lastActivity(r, g)));
            return list(r, Api.exclude(gs, g -> g.id, r.list("list"), r.size(20)));
        });
        s.route("group/articles", Groups::feed);
        s.route("group/apply", Groups::apply);
        s.route("group/join", Groups::join);
        s.route("group/quit", Groups::quit);
        s.route("group/members", Groups::members);
        s.route("group/member/remove", Groups::removeMember);
        s.route("group/approve/ids", r -> Reply.ok(pending(r).stream().filter(q -> !r.list("list").contains(String.valueOf(q.id)))
                .limit(r.size(50)).map(q -> obj("collectId", q.id)).toList()));
        s.route("group/approve/list", Groups::approveList);
        s.route("group/approve/action", Groups::approve);
        s.route("group/article/delete", Groups::deletePost);
        s.route("group/article/top", Groups::feature);
    }

    private static List<Group> groups(Req r, Predicate<Group> which) {
        List<Group> out = new ArrayList<>();
        for (Group g : r.st.groups.values()) if (which.test(g) && Accounts.user(r.st, g.uid) != null) out.add(g);
        out.sort(Comparator.comparingLong((Group g) -> g.id).reversed());
        return out;
    }

    private static List<Post> posts(Req r, Group g) {
        return Articles.posts(r, p -> p.groupId == g.id && !p.kind.equals("journal"));
    }

    private static long lastActivity(Req r, Group g) {
        List<Post> ps = posts(r, g);
        return ps.isEmpty() ? g.time : ps.get(0).time;
    }

    /** 1 joined, 2 waiting for approval, 3 not joined. */
    private static int joinState(Req r, Group g) {
        if (g.members.contains(r.me.uid)) return 1;
        for (JoinRequest q : r.st.joinRequests.values()) if (q.groupId == g.id && q.uid.equals(r.me.uid) && q.state == 0) return 2;
        return 3;
    }

    private static Map<String, Object> info(Req r, Group g) {
        List<Map<String, Object>> latest = new ArrayList<>();
        for (Post p : posts(r, g)) {
            if (latest.size() == 2) break;
            String title = p.title.isEmpty() ? p.content : p.title;
            latest.add(obj("commentCount", Articles.commentCount(r, p.id), "title", title.substring(0, Math.min(30, title.length())),
                    "articleMediaType", Articles.mediaType(p), "id", p.id));
        }
        User leader = r.st.users.get(g.uid);
        return obj("groupId", String.valueOf(g.id), "uid", g.uid, "uname", Accounts.name(leader), "title", g.title, "type", g.type,
                "channel", g.channel, "imglist", r.urls(g.imgs), "introduction", g.introduction, "groupMember", g.members.size(),
                "articleInfo", latest, "gender", leader.sex, "avatarId", leader.avatarId, "avatar_ring", Accounts.ring(leader),
                "groupJoinState", joinState(r, g));
    }

    /** Group lists answer 200 with length 0 when empty (the callers test the length). */
    private static Reply list(Req r, List<Group> gs) {
        List<Map<String, Object>> rows = gs.stream().map(g -> info(r, g)).toList();
        return Reply.ok(obj("length", rows.size(), "array", rows));
    }

    /**
     * The first page (all last ids 0) holds every featured (isTop) post, then the newest others; later
     * pages hold the others, newest first across the three media types, each type paged by its own
     * last id (0, or the id of a featured post, = that type has shown none of the others yet).
     */
    private static Reply feed(Req r) {
        Group g = r.st.groups.get(r.l("groupId"));
        if (g == null) return Reply.fail(302, "小组不存在");
        long[] last = {0, r.l("lastId1"), r.l("lastId2"), r.l("lastId3")};
        boolean first = last[1] == 0 && last[2] == 0 && last[3] == 0;
        List<Post> ps = new ArrayList<>(), others = new ArrayList<>();
        for (Post p : posts(r, g)) {
            Post cursor = r.st.posts.get(last[Articles.mediaType(p)]);
            if (p.groupTop == 1) {
                if (first) ps.add(p);
            } else if (cursor == null || cursor.groupTop == 1 || p.id < cursor.id) {
                others.add(p);
            }
        }
        ps.addAll(others.subList(0, Math.min(Math.max(0, r.size(10) - ps.size()), others.size())));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Post p : ps) {
            Map<String, Object> m = Articles.article(r, p);
            m.put("isTop", p.groupTop);
            rows.add(m);
        }
        return Api.list(rows, "没有更多内容了");
    }

    private static Reply apply(Req r) {
        String title = r.s("title").trim(), intro = r.s("introduction").trim();
        List<String> imgs = Articles.pictures(r);
        if (title.isEmpty() || title.length() > 15) return Reply.fail(302, "小组名称需在1到15字之间");
        if (intro.isEmpty() || intro.length() > 300) return Reply.fail(302, "小组简介需在10到300字之间");
        if (imgs.isEmpty()) return Reply.fail(302, "请上传小组头像");
        for (Group x : r.st.groups.values()) if (x.title.equals(title)) return Reply.fail(302, "小组名称已被使用");
        Group g = new Group();
        g.id = r.st.next("group");
        g.uid = r.me.uid;
        g.title = title;
        g.introduction = intro;
        g.type = r.i("type", 0);
        g.channel = r.i("channel", 0);
        g.imgs = imgs;
        g.time = System.currentTimeMillis();
        g.members.add(r.me.uid);
        r.st.groups.put(g.id, g);
        return Reply.ok(obj("groupId", String.valueOf(g.id))).msg("小组创建成功");
    }

    /** Type 1 groups need the leader's approval (joinState 2 = pending); others are joined at once. */
    private static Reply join(Req r) {
        Group g = r.st.groups.get(r.l("groupId"));
        if (g == null) return Reply.fail(302, "小组不存在");
        int state = joinState(r, g);
        if (state == 1) return Reply.fail(302, "你已经是小组成员了");
        if (state == 2) return Reply.ok(obj("joinState", 2)).msg("申请已提交，请等待组长审核");
        if (g.type == 1) {
            JoinRequest q = new JoinRequest();
            q.id = r.st.next("joinRequest");
            q.groupId = g.id;
            q.uid = r.me.uid;
            q.reason = r.s("reason");
            q.time = System.currentTimeMillis();
            r.st.joinRequests.put(q.id, q);
            return Reply.ok(obj("joinState", 2)).msg("申请已提交，请等待组长审核");
        }
        g.members.add(r.me.uid);
        return Reply.ok(obj("joinState", 1)).msg("加入成功");
    }

    private static Reply quit(Req r) {
        Group g = r.st.groups.get(r.l("groupId"));
        if (g == null || !g.members.contains(r.me.uid)) return Reply.fail(302, "你不是该小组成员");
        if (g.uid.equals(r.me.uid)) return Reply.fail(302, "组长不能退出小组");
        g.members.remove(r.me.uid);
        return Reply.ok().msg("已退出该小组");
    }

    private static Reply members(Req r) {
        Group g = r.st.groups.get(r.l("groupId"));
        if (g == null) return Reply.fail(302, "小组不存在");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String uid : g.members) {
            User u = Accounts.user(r.st, uid);
            if (u != null) rows.add(obj("avatarId", u.avatarId, "avatarRing", Accounts.ring(u), "gender", u.sex,
                    "starId", Integer.parseInt(u.star), "userName", Accounts.name(u), "uuid", u.uid));
        }
        return Reply.ok(rows);
    }

    private static Reply removeMember(Req r) {
        Group g = r.st.groups.get(r.l("groupId"));
        if (g == null || !g.uid.equals(r.me.uid)) return Reply.fail(302, "只有组长可以移除成员");
        String uid = r.s("uid");
        if (uid.equals(g.uid) || !g.members.contains(uid)) return Reply.fail(302, "该用户不是可移除的成员");
        g.members.remove(uid);
        return Reply.ok().msg("已移除");
    }

    /** Pending requests to groups the caller leads, oldest first. */
    private static List<JoinRequest> pending(Req r) {
        List<JoinRequest> out = new ArrayList<>();
        for (JoinRequest q : r.st.joinRequests.values()) {
            Group g = r.st.groups.get(q.groupId);
            if (q.state == 0 && g != null && g.uid.equals(r.me.uid) && Accounts.user(r.st, q.uid) != null) out.add(q);
        }
        return out;
    }

    private static Reply approveList(Req r) {
        List<String> ids = r.list("list");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JoinRequest q : pending(r)) {
            if (!ids.contains(String.valueOf(q.id)) || rows.size() >= r.size(50)) continue;
            Group g = r.st.groups.get(q.groupId);
            User u = r.st.users.get(q.uid);
            rows.add(obj("collectId", q.id, "groupLogo", r.urls(g.imgs), "groupId", g.id, "groupTitle", g.title,
                    "userName", Accounts.name(u), "reason", q.reason, "gender", u.sex, "avatarId", u.avatarId,
                    "avatarRing", Accounts.ring(u)));
        }
        return Reply.ok(rows);
    }

    /** type 1 = let in, 2 = turn down; only the group's leader. */
    private static Reply approve(Req r) {
        JoinRequest q = r.st.joinRequests.get(r.l("collectId"));
        Group g = q == null ? null : r.st.groups.get(q.groupId);
        if (g == null || !g.uid.equals(r.me.uid)) return Reply.fail(302, "申请不存在");
        if (q.state != 0) return Reply.fail(302, "该申请已处理");
        int type = r.i("type", 0);
        if (type != 1 && type != 2) return Reply.fail(302, "未知操作");
        q.state = type;
        if (type == 1) g.members.add(q.uid);
        return Reply.ok().msg("审核成功");
    }

    private static Post groupPost(Req r) {
        Post p = r.st.posts.get(r.l("articleid"));
        return p == null || p.deleted || p.groupId == 0 ? null : p;
    }

    /** The leader may delete any post of the group, an author their own. */
    private static Reply deletePost(Req r) {
        Post p = groupPost(r);
        if (p == null) return Reply.fail(302, "内容不存在");
        if (!r.st.groups.get(p.groupId).uid.equals(r.me.uid) && !p.uid.equals(r.me.uid)) return Reply.fail(302, "无权删除");
        p.deleted = true;
        return Reply.ok().msg("删除成功");
    }

    /** type 1 = feature (shown as isTop), 2 = take back; leader only. */
    private static Reply feature(Req r) {
        Post p = groupPost(r);
        if (p == null) return Reply.fail(302, "内容不存在");
        if (!r.st.groups.get(p.groupId).uid.equals(r.me.uid)) return Reply.fail(302, "只有组长可以加精");
        p.groupTop = r.i("type", 1) == 1 ? 1 : 0;
        return Reply.ok().msg(p.groupTop == 1 ? "加精成功" : "已取消加精");
    }
}
