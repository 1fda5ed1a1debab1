// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Topics: create, follow, lists by channel, hot, and a topic's articles.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Topic;
import stubserver.State.User;

import static stubserver.Api.obj;

/**
 * Registers topic handlers over the shared State. Creating a topic rejects empty titles, titles
 * over 36 characters, introductions over 240 characters and duplicate titles. Lists leave out
 * topics whose author is missing, deleted, filtered or blacklisted by the caller, ordered by
 * newest id first. The hot list scores each topic on every request as 2 × articles + followers +
 * browse/10. Fetching the first page of a topic's articles increments its browse count.
 */
class Topics {

    static void register(StubServer s) {
        s.route("topic/publish", Topics::publish);
        s.route("topic/latest", r -> {
            int channel = r.i("channel", 0);
            return list(r, Api.page(topics(r, t -> channel == 0 || t.channel == channel), t -> t.id, r.s("start"), r.size(20)));
        });
        s.route("topic/hot", r -> {
            List<Topic> ts = topics(r, t -> true);
            ts.sort(Comparator.comparingLong((Topic t) -> -(2L * articleNum(r.st, t) + followers(r.st, t) + t.browse / 10))
                    .thenComparing(t -> -t.id));
            return list(r, Api.exclude(ts, t -> t.id, r.list("list"), r.size(20)));
        });
        s.route("topic/collectlist", r -> list(r, Api.page(topics(r, t -> r.me.followedTopics.contains(t.id)), t -> t.id,
                r.s("start_id"), r.size(20))));
        s.route("topic/articles/latest", Topics::articles);
        s.route("topic/collect", r -> follow(r, true));
        s.route("topic/cancelCollect", r -> follow(r, false));
    }

    private static List<Topic> topics(Req r, java.util.function.Predicate<Topic> which) {
        List<Topic> out = new ArrayList<>();
        for (Topic t : r.st.topics.values()) {
            User a = r.st.users.get(t.uid);
            if (which.test(t) && a != null && !a.deleted && !r.me.filteredUsers.contains(t.uid) && !r.me.blacklist.contains(t.uid))
                out.add(t);
        }
        out.sort(Comparator.comparingLong((Topic t) -> t.id).reversed());
        return out;
    }

    static int articleNum(State st, Topic t) {
        int n = 0;
        for (State.Post p : st.posts.values()) if (p.topicId == t.id && !p.deleted) n++;
        return n;
    }

    static int followers(State st, Topic t) {
        int n = 0;
        for (User u : st.users.values()) if (!u.deleted && u.followedTopics.contains(t.id)) n++;
        return n;
    }

    static Map<String, Object> topic(Req r, Topic t) {
        Map<String, Object> m = obj("topicId", t.id, "uid", t.uid, "channel", t.channel, "title", t.title,
                "introduction", t.introduction, "imgNum", t.imgs.size(), "imglist", r.urls(t.imgs), "browseNum", t.browse,
                "articleNum", articleNum(r.st, t), "time", Api.time(t.time), "is_followed", r.me.followedTopics.contains(t.id) ? 1 : 0);
        return Accounts.author(m, r.st.users.get(t.uid));
    }

    private static Reply list(Req r, List<Topic> ts) {
        return Api.list(ts.stream().map(t -> topic(r, t)).toList(), "没有更多话题了");
    }

    private static Reply publish(Req r) {
        String title = r.s("title").trim(), intro = r.s("introduction").trim();
        if (title.isEmpty() || title.length() > 36) return Reply.fail(302, "话题标题需在1到36字之间");
        if (intro.length() > 240) return Reply.fail(302, "话题介绍不能超过240字");
        for (Topic t : r.st.topics.values()) if (t.title.equals(title)) return Reply.fail(302, "该话题已存在");
        Topic t = new Topic();
        t.id = r.st.next("topic");
        t.uid = r.me.uid;
        t.title = title;
        t.introduction = intro;
        t.channel = r.i("channel", 0);
        t.imgs = Articles.pictures(r);
        t.time = System.currentTimeMillis();
        r.st.topics.put(t.id, t);
        Points.task(r.me, "topic");
        return Reply.ok(obj("topicId", t.id)).msg("话题创建成功");
    }

    /** topicInfo with the first page (even an empty one); a later page with nothing is 302. */
    private static Reply articles(Req r) {
        Topic t = r.st.topics.get(r.l("topicId"));
        if (t == null) return Reply.fail(302, "话题不存在");
        String start = r.s("start");
        boolean first = start.isEmpty() || start.equals("0");
        if (first) t.browse++;
        List<Map<String, Object>> rows = Articles.rows(r, Api.page(Articles.posts(r, p -> Articles.moment(p) && p.topicId == t.id),
                p -> p.id, start, r.size(10)));
        if (rows.isEmpty() && !first) return Reply.fail(302, "没有更多内容了");
        return Reply.ok(obj("topicInfo", topic(r, t), "length", rows.size(), "array", rows));
    }

    private static Reply follow(Req r, boolean on) {
        Topic t = r.st.topics.get(r.l("topicId"));
        if (t == null) return Reply.fail(302, "话题不存在");
        if (on) r.me.followedTopics.add(t.id);
        else r.me.followedTopics.remove(t.id);
        return Reply.ok().msg(on ? "关注成功" : "已取消关注");
    }
}
