// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Matching: swipe likes on articles; two users match when each liked an article of the other.
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Post;
import stubserver.State.User;

import static stubserver.Api.obj;

class Match {

    static void register(StubServer s) {
        s.route("match/like", Match::like);
        s.route("match/matchInfo", Match::info);
        s.route("match/interactList", r -> {
            User t = matched(r, r.s("friendAccid"));
            if (t == null) return Reply.fail(302, "你们还没有匹配");
            Set<Long> ids = r.i("type", 1) == 1 ? liked(r.st, r.me, t) : liked(r.st, t, r.me);
            return articles(r, ids, "暂无互动");
        });
        s.route("match/commonList", r -> {
            User t = matched(r, r.s("friendAccid"));
            if (t == null) return Reply.fail(302, "你们还没有匹配");
            Set<Long> ids = liked(r.st, r.me, null);
            ids.retainAll(liked(r.st, t, null));
            return articles(r, ids, "暂无共同喜欢的瞬间");
        });
        s.route("user/myMatch", Match::records);
    }

    /** Ids of articles `who` liked by swipe, by `author` (or anyone when null). */
    static Set<Long> liked(State st, User who, User author) {
        Set<Long> out = new HashSet<>();
        for (Map.Entry<Long, Integer> e : who.swipes.entrySet()) {
            Post p = st.posts.get(e.getKey());
            if (e.getValue() == 1 && p != null && !p.deleted && (author == null || p.uid.equals(author.uid))) out.add(p.id);
        }
        return out;
    }

    static State.Match find(State st, User a, User b) {
        for (State.Match m : st.matches)
            if ((m.a.equals(a.uid) && m.b.equals(b.uid)) || (m.a.equals(b.uid) && m.b.equals(a.uid))) return m;
        return null;
    }

    private static User matched(Req r, String accid) {
        User t = Accounts.user(r.st, accid);
        return t == null || find(r.st, r.me, t) == null ? null : t;
    }

    private static Reply articles(Req r, Set<Long> ids, String end) {
        return Articles.list(r, Api.page(Articles.posts(r, p -> ids.contains(p.id)), p -> p.id, r.s("startArticleId"), r.size(10)), end);
    }

    /** type 1 like, 2 dislike. 200 + the author's accid only when this like makes a new match; else 201 {}. */
    private static Reply like(Req r) {
        Post p = r.st.posts.get(r.l("articleid"));
        if (p == null || !Articles.visible(r, p) || !Articles.moment(p)) return Reply.fail(302, "内容不存在或已删除");
        if (p.uid.equals(r.me.uid)) return Reply.fail(302, "不能喜欢自己的瞬间");
        int type = r.i("type", 1) == 1 ? 1 : 2;
        r.me.swipes.put(p.id, type);
        User a = r.st.users.get(p.uid);
        if (type == 1 && !liked(r.st, a, r.me).isEmpty() && find(r.st, r.me, a) == null) {
            State.Match m = new State.Match();
            m.a = r.me.uid;
            m.b = a.uid;
            m.time = System.currentTimeMillis();
            r.st.matches.add(m);
            return Reply.ok(obj("accid", a.accid == null ? "" : a.accid)).msg("匹配成功");
        }
        return Reply.code(201, obj());
    }

    private static Reply info(Req r) {
        User t = matched(r, r.s("targetAccid"));
        if (t == null) return Reply.fail(302, "你们还没有匹配");
        Set<Long> mine = liked(r.st, r.me, null), theirs = liked(r.st, t, null);
        Set<Long> common = new HashSet<>(mine), all = new HashSet<>(mine);
        common.retainAll(theirs);
        all.addAll(theirs);
        Set<Long> iLiked = liked(r.st, r.me, t);
        int interact = iLiked.size() + liked(r.st, t, r.me).size();
        double score = 0.6 + 0.3 * (all.isEmpty() ? 0 : (double) common.size() / all.size()) + Math.min(0.09, 0.01 * interact);
        List<Post> ps = Articles.posts(r, p -> iLiked.contains(p.id));
        if (ps.isEmpty()) ps = Articles.posts(r, p -> Articles.moment(p) && p.uid.equals(t.uid));
        if (ps.isEmpty()) return Reply.fail(302, "对方还没有瞬间");
        return Reply.ok(obj("commonNum", String.valueOf(common.size()), "interactNum", String.valueOf(interact),
                "matchScore", String.format("%.2f", score), "targetName", Accounts.name(t), "targetGender", t.sex,
                "targetAvatarId", t.avatarId, "targetAvatarRing", Accounts.ring(t), "article", Articles.article(r, ps.get(0))));
    }

    /** My matches, newest first. 301 = none yet, 302 = no more. */
    private static Reply records(Req r) {
        List<String> shown = r.list("uploadedUserList");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = r.st.matches.size() - 1; i >= 0 && rows.size() < r.size(10); i--) {
            State.Match m = r.st.matches.get(i);
            String other = m.a.equals(r.me.uid) ? m.b : m.b.equals(r.me.uid) ? m.a : null;
            User u = other == null ? null : Accounts.user(r.st, other);
            if (u == null || shown.contains(u.uid)) continue;
            String time = Api.plainTime(m.time);
            rows.add(obj("uname", Accounts.name(u), "name", Accounts.name(u), "gender", u.sex, "avatarId", u.avatarId,
                    "avatar_ring", Accounts.ring(u), "avatarRing", Accounts.ring(u), "accid", u.accid == null ? "" : u.accid,
                    "uid", u.uid, "uuid", u.uid, "userId", u.uid, "time", time, "date", time));
        }
        if (rows.isEmpty()) return shown.isEmpty() ? Reply.fail(301, "还没有匹配记录") : Reply.fail(302, "没有更多记录了");
        return Api.list(rows, "");
    }
}
