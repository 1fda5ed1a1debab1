// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Posts: articles (moments), music and video posts, the private diary; upload URLs; the feeds, search,
// detail; likes, collects, shares; comments.
package stubserver;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import stubserver.Api.Reply;
import stubserver.Api.Req;
import stubserver.State.Comment;
import stubserver.State.Post;
import stubserver.State.User;

import static stubserver.Api.obj;

class Articles {

    static final String END = "没有更多内容了";

    static void register(StubServer s) {
        s.route("articles/publish/url", Articles::uploadUrl);
        s.route("articles/publish", r -> publish(r, "article"));
        s.route("articles/publish_journal", r -> publish(r, "journal"));
        s.route("music/publish", r -> publish(r, "music"));
        s.route("video/publish", r -> publish(r, "video"));
        s.route("video/videoCheck", Articles::videoCheck);
        s.route("articles/delete", r -> delete(r, false));
        s.route("articles/deleteJournal", r -> delete(r, true));
        s.route("articles/info", Articles::info);

        s.route("articles/list", Articles::selection);
        s.route("articles/latest", r -> list(r, Api.page(posts(r, Articles::moment), p -> p.id, r.s("start"), r.size(10)), END));
        s.route("articles/rsArticle", Articles::hot);
        s.route("articles/hot", Articles::hot);
        s.route("articles/novel", r -> {   // the reading column ends with length 0, not 302
            List<Map<String, Object>> rows = rows(r, Api.exclude(posts(r, p -> p.kind.equals("article") && p.publishType >= 5),
                    p -> p.id, r.list("list"), r.size(15)));
            return Reply.ok(obj("length", rows.size(), "array", rows));
        });
        s.route("search/article", Articles::search);
        s.route("video/latest", r -> list(r, Api.page(posts(r, p -> p.kind.equals("video")), p -> p.id, r.s("start"), r.size(10)), END));
        s.route("music/latest", Articles::musicLatest);
        s.route("user/music/publishlist", r -> {
            String uid = r.s("uid").isEmpty() ? r.me.uid : r.s("uid");
            return list(r, Api.page(posts(r, p -> p.kind.equals("music") && p.uid.equals(uid)), p -> p.id, r.s("start_id"),
                    r.size(20)), END);
        });
        s.route("user/collectlist", r -> collected(r, "article"));
        s.route("user/music/collectlist", r -> collected(r, "music"));
        s.route("user/video/collectlist", r -> collected(r, "video"));
        s.route("user/journalList", r -> list(r, Api.page(posts(r, p -> p.kind.equals("journal") && p.uid.equals(r.me.uid)),
                p -> p.id, r.s("start_id"), r.size(10)), END));

        for (String k : new String[]{"articles/", "music/articles/", "video/articles/"}) {
            s.route(k + "up", Articles::up);
            s.route(k + "collect", r -> collect(r, true));
            s.route(k + "cancelcollect", r -> collect(r, false));
        }
        s.route("articles/shareArticle", Articles::share);

        for (String k : new String[]{"comments/", "comments/music/", "comments/video/"}) {
            s.route(k + "list", Articles::comments);
            s.route(k + "publish", Articles::comment);
        }
        s.route("comments/delete", Articles::deleteComment);
    }

    // ---- shared with other areas ----

    static Post newPost(State st, String kind, User u) {
        Post p = new Post();
        p.id = st.next("post");
        p.kind = kind;
        p.uid = u == null ? "0" : u.uid;          // "0": the operator's reading column
        p.time = System.currentTimeMillis();
        st.posts.put(p.id, p);
        return p;
    }

    /** Not deleted, author present, and not filtered or blocked by the caller; diaries only for their owner. */
    static boolean visible(Req r, Post p) {
        if (p.deleted) return false;
        if (p.kind.equals("journal") && !p.uid.equals(r.me.uid)) return false;
        User a = r.st.users.get(p.uid);
        if (!p.uid.equals("0") && (a == null || a.deleted)) return false;
        return !r.me.filteredUsers.contains(p.uid) && !r.me.blacklist.contains(p.uid) && !r.me.filteredArticles.contains(p.id);
    }

    /** Visible posts matching, newest first. */
    static List<Post> posts(Req r, Predicate<Post> which) {
        List<Post> out = new ArrayList<>();
        for (Post p : r.st.posts.values()) if (which.test(p) && visible(r, p)) out.add(p);
        out.sort(Comparator.comparingLong((Post p) -> p.id).reversed());
        return out;
    }

    static boolean moment(Post p) {
        return p.kind.equals("article") && p.publishType == 0;
    }

    static List<Map<String, Object>> rows(Req r, List<Post> ps) {
        return ps.stream().map(p -> article(r, p)).toList();
    }

    static Reply list(Req r, List<Post> ps, String end) {
        return Api.list(rows(r, ps), end);
    }

    static int mediaType(Post p) {
        return p.kind.equals("music") ? 2 : p.kind.equals("video") ? 3 : 1;
    }

    /** One post with every key the app's parsers read (article, post list, diary, video, music, group feed). */
    static Map<String, Object> article(Req r, Post p) {
        Map<String, Object> m = obj("articleid", p.id, "uid", p.uid);
        User a = r.st.users.get(p.uid);
        if (a != null) Accounts.author(m, a);
        else m.putAll(obj("uname", p.authorName, "sex", "M", "gender", "M", "avatarId", 1, "avatar_ring", 0, "is_vip", 0, "province", ""));
        String size = p.imgs.isEmpty() ? null : r.st.imageSizes.get(p.imgs.get(0));
        State.Topic t = r.st.topics.get(p.topicId);
        State.Group g = r.st.groups.get(p.groupId);
        m.putAll(obj("channel", p.channel, "summary", p.summary, "content", p.content,
                "imgnum", p.imgs.size(), "imglist", r.urls(p.imgs),
                "size", size == null ? List.of("0", "1") : List.of(size.split(",")),
                "tagnum", p.tags.size(), "taglist", p.tags, "time", Api.time(p.time), "publishType", p.publishType,
                "columnTitle", p.columnTitle, "articleTitle", p.articleTitle, "authorName", p.authorName,
                "commentnum", commentCount(r, p.id), "upnum", p.ups.size(), "sharenum", p.shares, "collectnum", p.collects.size(),
                "topicId", t == null ? 0 : t.id, "topic_title", t == null ? "" : t.title,
                "isTop", p.isTop, "title", p.title, "mp3_url", p.mp3Url,
                "artist", p.artist, "album", p.album, "duration", 0, "mid", p.mid, "media_type", mediaType(p),
                "groupId", g == null ? 0 : g.id, "group_title", g == null ? "" : g.title, "likenum", p.ups.size(),
                "timestamp", p.time / 1000, "qaId", 0, "qa_title", "", "location", "",
                "starId", a == null ? 0 : Integer.parseInt(a.star)));
        return m;
    }

    static int commentCount(Req r, long postId) {
        int n = 0;
        for (Comment c : r.st.comments.values()) if (c.postId == postId && !c.deleted) n++;
        return n;
    }

    // ---- upload and publish ----

    private static Reply uploadUrl(Req r) {
        String format = r.s("format").replaceAll("[^A-Za-z0-9]", "");
        String objname = UUID.randomUUID().toString().replace("-", "") + "." + (format.isEmpty() ? "jpg" : format);
        r.st.uploads.add(objname);
        return Reply.ok(obj("url", r.base + "/upload/" + objname, "objname", objname));
    }

    /** Pictures named by handed-out object names; "" (no picture) and unknown names are dropped. */
    static List<String> pictures(Req r) {
        List<String> out = new ArrayList<>();
        for (String n : r.list("imglist")) if (r.st.uploads.contains(n)) out.add(n);
        return out;
    }

    private static Reply publish(Req r, String kind) {
        String content = r.s("content").trim();
        List<String> imgs = pictures(r);
        long topicId = r.l("topicId"), groupId = r.l("groupId");
        if (topicId > 0 && !r.st.topics.containsKey(topicId)) return Reply.fail(302, "话题不存在");
        State.Group g = r.st.groups.get(groupId);
        if (groupId > 0 && (g == null || !g.members.contains(r.me.uid))) return Reply.fail(302, "加入小组后才能发布");
        String mp3 = "", title = "", musicid = r.s("musicid");
        long videoId = r.l("videoid");
        if (kind.equals("music")) {
            if (musicid.isEmpty()) return Reply.fail(302, "请选择音乐");
            if (imgs.isEmpty()) return Reply.fail(302, "请上传封面");
            // musicid is the track as the share step names it: a link to the audio is played as is
            mp3 = musicid.matches("https?://\\S+") ? musicid : "";
            title = mp3.isEmpty() ? musicid : fileTitle(mp3);
        } else if (kind.equals("video")) {
            mp3 = r.st.videos.get(videoId);
            if (mp3 == null) return Reply.fail(302, "视频不存在，请重新分享");
            title = content.isEmpty() ? URI.create(mp3).getHost() : content.substring(0, Math.min(20, content.length()));
        } else if (content.isEmpty() && imgs.isEmpty()) {
            return Reply.fail(302, "内容不能为空");
        }
        if (content.length() > 2000) return Reply.fail(302, "内容太长了");
        Post p = newPost(r.st, kind, r.me);
        p.content = content;
        p.summary = r.s("summary");
        p.channel = Math.max(0, Math.min(7, r.i("channel", 0)));
        p.imgs = imgs;
        p.tags = new ArrayList<>(r.list("taglist"));
        p.topicId = topicId;
        p.groupId = groupId;
        p.mp3Url = mp3;
        p.title = title;
        p.videoId = videoId;
        if (kind.equals("music")) {
            r.st.musicIds.putIfAbsent(musicid, (long) r.st.musicIds.size() + 1);
            p.mid = r.st.musicIds.get(musicid);
        }
        if (kind.equals("article")) Points.task(r.me, "publish");
        if (kind.equals("article") && topicId > 0) Points.task(r.me, "topic");
        if (kind.equals("music")) Points.task(r.me, "musicPublish");
        return Reply.ok(obj("articleid", p.id)).msg("发布成功");
    }

    private static String fileTitle(String url) {
        String path = URI.create(url.replace(" ", "%20")).getPath();
        String name = path == null ? url : path.substring(path.lastIndexOf('/') + 1);
        name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static Reply videoCheck(Req r) {
        String url = r.s("url").trim();
        if (!url.matches("https?://[^\\s/]+\\S*")) return Reply.fail(302, "无法识别该视频链接");
        long id = 0;
        for (Map.Entry<Long, String> e : r.st.videos.entrySet()) if (e.getValue().equals(url)) id = e.getKey();
        if (id == 0) {
            id = r.st.next("video");
            r.st.videos.put(id, url);
        }
        return Reply.ok(obj("videoId", id));
    }

    private static Reply delete(Req r, boolean journal) {
        Post p = r.st.posts.get(r.l("articleid"));
        if (p == null || p.deleted || p.kind.equals("journal") != journal) return Reply.fail(302, "内容不存在");
        if (!p.uid.equals(r.me.uid)) return Reply.fail(302, "只能删除自己的内容");
        p.deleted = true;
        return Reply.ok().msg("删除成功");
    }

    private static Reply info(Req r) {
        Post p = r.st.posts.get(r.l("id"));
        if (p == null || !visible(r, p)) return Reply.fail(302, "内容不存在或已删除");
        return Reply.ok(article(r, p));
    }

    // ---- feeds ----

    /** The swipe cards: others' moments not yet swiped, whose authors fit the caller's match settings (age and constellation: VIP). */
    private static Reply selection(Req r) {
        User me = r.me;
        boolean vip = Accounts.vip(me);
        int thisYear = java.time.LocalDate.now(Api.ZONE).getYear();
        List<Post> ps = posts(r, p -> {
            User a = r.st.users.get(p.uid);
            if (!moment(p) || a == null || p.uid.equals(me.uid) || me.swipes.containsKey(p.id)) return false;
            if (!me.tsex.equals("N") && !me.tsex.equals(a.sex)) return false;
            if (vip && !a.year.isEmpty() && me.ageRange.size() == 2) {
                int age = thisYear - Integer.parseInt(a.year);
                if (age < Integer.parseInt(me.ageRange.get(0)) || age > Integer.parseInt(me.ageRange.get(1))) return false;
            }
            return !vip || me.constellations.isEmpty() || me.constellations.contains(a.star);
        });
        return list(r, Api.page(ps, p -> p.id, r.s("start_articleid"), r.size(20)), END);
    }

    /** Recommended / hot: by likes, comments, collects and shares, then newest; the caller sends what it shows. */
    private static Reply hot(Req r) {
        List<Post> ps = posts(r, Articles::moment);
        ps.sort(Comparator.comparingLong((Post p) -> -(3L * p.ups.size() + 2L * commentCount(r, p.id) + 2L * p.collects.size() + p.shares))
                .thenComparing(p -> -p.id));
        return list(r, Api.exclude(ps, p -> p.id, r.list("list"), r.size(10)), END);
    }

    private static Reply search(Req r) {
        String q = r.s("data").trim().toLowerCase();
        if (q.isEmpty()) return Reply.fail(302, "请输入要搜索的内容");
        List<Post> ps = posts(r, p -> {
            if (!p.kind.equals("article")) return false;
            User a = r.st.users.get(p.uid);
            String text = String.join(" ", p.content, p.title, p.columnTitle, p.articleTitle, p.authorName,
                    String.join(" ", p.tags), a == null ? "" : a.name);
            return text.toLowerCase().contains(q);
        });
        return list(r, Api.exclude(ps, p -> p.id, r.list("list"), r.size(10)), "没有找到相关内容");
    }

    /** music/latest pages by offset ("start"). */
    private static Reply musicLatest(Req r) {
        List<Post> ps = posts(r, p -> p.kind.equals("music"));
        int from = Math.max(0, r.i("start", 0)), size = r.size(15);
        return list(r, ps.subList(Math.min(from, ps.size()), Math.min(from + size, ps.size())), END);
    }

    private static Reply collected(Req r, String kind) {
        List<Post> ps = posts(r, p -> p.kind.equals(kind) && p.collects.contains(r.me.uid));
        return list(r, Api.page(ps, p -> p.id, r.s("start_id"), r.size(10)), "还没有收藏");
    }

    // ---- likes, collects, shares ----

    /** type 1 = a post, 2 = a comment; class 1 = like, 2 = take back. */
    private static Reply up(Req r) {
        boolean like = r.i("class", 1) == 1;
        long id = r.l("targetid");
        if (r.i("type", 1) == 2) {
            Comment c = r.st.comments.get(id);
            if (c == null || c.deleted) return Reply.fail(302, "评论不存在");
            if (like) c.ups.add(r.me.uid);
            else c.ups.remove(r.me.uid);
            return Reply.ok();
        }
        Post p = r.st.posts.get(id);
        if (p == null || !visible(r, p)) return Reply.fail(302, "内容不存在或已删除");
        if (like) {
            p.ups.add(r.me.uid);
            Points.task(r.me, "up");
        } else {
            p.ups.remove(r.me.uid);
        }
        return Reply.ok();
    }

    private static Reply collect(Req r, boolean on) {
        Post p = r.st.posts.get(r.l("articleid"));
        if (p == null || (on && !visible(r, p))) return Reply.fail(302, "内容不存在或已删除");
        if (p.collects.contains(r.me.uid) == on) return Reply.fail(302, on ? "已经收藏过了" : "还没有收藏");
        if (on) {
            p.collects.add(r.me.uid);
            if (p.kind.equals("music")) Points.task(r.me, "musicCollect");
        } else {
            p.collects.remove(r.me.uid);
        }
        return Reply.ok().msg(on ? "收藏成功" : "已取消收藏");
    }

    private static Reply share(Req r) {
        Post p = r.st.posts.get(r.l("targetid"));
        if (p == null || !visible(r, p)) return Reply.fail(302, "内容不存在或已删除");
        p.shares++;
        Points.task(r.me, "share");
        return Reply.ok();
    }

    // ---- comments ----

    private static Reply comments(Req r) {
        long postId = r.l("articleid");
        List<Comment> cs = new ArrayList<>();
        for (Comment c : r.st.comments.values()) {
            User a = r.st.users.get(c.uid);
            if (c.postId == postId && !c.deleted && a != null && !a.deleted
                    && !r.me.filteredUsers.contains(c.uid) && !r.me.blacklist.contains(c.uid)) cs.add(c);
        }
        cs.sort(Comparator.comparingLong((Comment c) -> c.id).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Comment c : Api.page(cs, c -> c.id, r.s("lastid"), r.size(10))) {
            Map<String, Object> m = obj("articleid", c.postId, "commentid", c.id, "uid", c.uid);
            Accounts.author(m, r.st.users.get(c.uid));
            int replies = 0;
            for (Comment x : r.st.comments.values()) if (!x.deleted && x.baseCommentId.equals(String.valueOf(c.id))) replies++;
            m.putAll(obj("content", c.content, "time", Api.time(c.time), "commentnum", replies, "upnum", c.ups.size(),
                    "sharenum", 0, "collectnum", 0, "baseCommentId", c.baseCommentId, "baseUserName", c.baseUserName));
            rows.add(m);
        }
        return Api.list(rows, "没有更多评论了");
    }

    private static Reply comment(Req r) {
        Post p = r.st.posts.get(r.l("articleid"));
        if (p == null || !visible(r, p)) return Reply.fail(302, "内容不存在或已删除");
        String text = r.s("content").trim();
        if (text.isEmpty()) return Reply.fail(302, "评论不能为空");
        if (text.length() > 200) return Reply.fail(302, "评论不能超过200字");
        Comment c = new Comment();
        c.id = r.st.next("comment");
        c.postId = p.id;
        c.uid = r.me.uid;
        c.content = text;
        c.time = System.currentTimeMillis();
        if (!r.s("baseCommentId").isEmpty()) c.baseCommentId = r.s("baseCommentId");
        if (!r.s("baseUserName").isEmpty()) c.baseUserName = r.s("baseUserName");
        r.st.comments.put(c.id, c);
        Points.task(r.me, "comment");
        return Reply.ok(obj("comment_id", c.id)).msg("评论成功");
    }

    /** Own comments, or any comment on one's own post. */
    private static Reply deleteComment(Req r) {
        Comment c = r.st.comments.get(r.l("commentId"));
        if (c == null || c.deleted) return Reply.fail(302, "评论不存在");
        Post p = r.st.posts.get(c.postId);
        if (!c.uid.equals(r.me.uid) && (p == null || !p.uid.equals(r.me.uid))) return Reply.fail(302, "无权删除该评论");
        c.deleted = true;
        return Reply.ok().msg("删除成功");
    }
}
