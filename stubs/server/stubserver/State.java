// Part of the replacement backend for tests and dev runs (a stand-in, not the product's server).
// Everything the server keeps: plain objects that Gson saves to <stateDir>/state.json.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class State {
    Map<String, Long> seq = new HashMap<>();
    Map<String, User> users = new LinkedHashMap<>();      // uid -> user
    Map<String, String> tokens = new HashMap<>();         // token -> uid
    Map<String, String> smsCodes = new HashMap<>();       // phone (as sent) -> last code
    Set<String> uploads = new LinkedHashSet<>();          // object names handed out
    Map<String, String> imageSizes = new HashMap<>();     // object name -> "w,h"
    Map<Long, Post> posts = new LinkedHashMap<>();
    Map<Long, Comment> comments = new LinkedHashMap<>();
    Map<Long, Topic> topics = new LinkedHashMap<>();
    Map<Long, Group> groups = new LinkedHashMap<>();
    Map<Long, JoinRequest> joinRequests = new LinkedHashMap<>();
    Map<Long, Question> questions = new LinkedHashMap<>();
    Map<Long, Room> rooms = new LinkedHashMap<>();
    Map<String, Order> orders = new LinkedHashMap<>();
    Map<Long, String> videos = new LinkedHashMap<>();     // videoId -> page URL
    Map<String, Long> musicIds = new LinkedHashMap<>();   // musicid as sent -> numeric mid
    List<Match> matches = new ArrayList<>();
    List<Map<String, String>> reports = new ArrayList<>(); // reports and advice, stored only
    Version version = new Version();

    long next(String kind) {
        long n = seq.getOrDefault(kind, 0L) + 1;
        seq.put(kind, n);
        return n;
    }

    static class User {
        String uid, phone, password, accid, acctoken, deviceId;
        boolean tourist, hasProfile, deleted;
        long registerTime;
        String name = "", sex = "M", tsex = "N", year = "", star = "1";
        int avatarId = 1, avatarRing, studyVoucher;
        long points, vipEnd;
        Set<Integer> rings = new LinkedHashSet<>();
        Set<String> followees = new LinkedHashSet<>();
        Set<String> filteredUsers = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>();
        Set<Long> filteredArticles = new LinkedHashSet<>(), followedTopics = new LinkedHashSet<>();
        Map<Long, Integer> swipes = new LinkedHashMap<>();    // match/like: article -> 1 like / 2 dislike
        Map<String, Long> visitors = new LinkedHashMap<>();   // visitor uid -> last visit
        Map<String, String> tasks = new HashMap<>();          // task -> day last done
        // match settings
        int autoCall, offlineMatch;
        String matchThreshold = "default";
        List<String> ageRange = new ArrayList<>(List.of("14", "40"));
        List<String> constellations = new ArrayList<>();
    }

    /** An article, music, video or diary post (one id sequence for all). */
    static class Post {
        long id, topicId, groupId, videoId, mid;
        String kind, uid;                // kind: article | music | video | journal
        int channel, publishType, isTop, groupTop;
        String summary = "", content = "", columnTitle = "", articleTitle = "", authorName = "";
        String title = "", mp3Url = "", artist = "", album = "";
        List<String> imgs = new ArrayList<>(), tags = new ArrayList<>();
        long time;
        boolean deleted;
        int shares;
        Set<String> ups = new LinkedHashSet<>(), collects = new LinkedHashSet<>();
    }

    static class Comment {
        long id, postId;
        String uid, content, baseCommentId = "0", baseUserName = "default";
        long time;
        boolean deleted;
        Set<String> ups = new LinkedHashSet<>();
    }

    static class Topic {
        long id, time;
        String uid, title, introduction;
        int channel, browse;
        List<String> imgs = new ArrayList<>();
    }

    static class Group {
        long id, time;
        String uid, title, introduction;
        int type, channel;
        List<String> imgs = new ArrayList<>();
        Set<String> members = new LinkedHashSet<>();
    }

    static class JoinRequest {
        long id, groupId, time;
        String uid, reason;
        int state;                       // 0 pending, 1 passed, 2 denied
    }

    static class Question {
        long id, time;
        String uid, q, a = "";
        int status, tries;               // status 1 = answered
    }

    static class Room {
        long id, time;
        String uid, name, slogan, password;
        int timeLimit;
        List<String> imgs = new ArrayList<>();
    }

    static class Order {
        String id, uid, channel;
        int type, mount;
        long time;
        boolean paid, granted;
    }

    static class Match {
        String a, b;                     // user ids
        long time;
    }

    static class Version {
        int versionCode = 30;
        String versionName = "1.2.5", description = "当前已是最新版本", apk = "";
        boolean forceUpdate;
    }
}
