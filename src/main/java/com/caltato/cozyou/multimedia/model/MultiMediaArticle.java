/*
 * Mutable bean for one article or media post, holding author details, text, counters, images,
 * tags, audio fields and a nested TIME value. Identity rests only on the pair articleid and
 * media_type, because equals and hashCode read nothing else. So list lookups, HashSet membership
 * and HashMap keys treat two instances with the same pair as one article, whatever their other
 * fields hold. The liked and collected flags are transient, start false in every new instance and
 * change only through their setters.
 */
package com.caltato.cozyou.multimedia.model;

import java.util.ArrayList;

/**
 * 文章JavaBean
 */
public class MultiMediaArticle {
    private String album;
    private int articleid;
    private String artist;
    private int avatar_ring;
    private int channel;
    private int collectnum;
    private int commentnum;
    private String content;
    private int duration;
    private String gender;
    private int groupId;
    private String group_title;
    /**
     * imglist, imgnum, size, taglist and tagnum are set independently; no code here keeps a count
     * in step with its list.
     */
    private ArrayList<String> imglist;
    private int imgnum;
    private int isTop;
    private int is_vip;
    private int likenum;
    private String location;
    private int media_type;
    private int mid;
    private String mp3_url;
    private String province;
    private int publishType;
    private int qaId;
    private String qa_title;
    private int sharenum;
    private ArrayList<Integer> size;
    private int starId;
    private String summary;
    private ArrayList<String> taglist;
    private int tagnum;
    /**
     * Holds an instance of the inner TIME class declared below.
     */
    private TIME time;
    /**
     * A 32-bit int, so values above Integer.MAX_VALUE can't be stored here.
     */
    private int timestamp;
    private String title;
    private int topicId;
    private String topic_title;
    private String uid;
    private String uname;
    private int upnum;

    /**
     * Transient, so serializers that honour the modifier skip these two flags; Gson does so by
     * default. They keep their false default when an instance is built from JSON.
     */
    private transient boolean isLiked = false;
    private transient boolean isCollected = false;
    /**
     * Unlike the two flags above, avatarId is not transient, so it is serialized with the other
     * fields.
     */
    private int avatarId;

    /**
     * Two articles are equal when both articleid and media_type match; counts, titles and the
     * like/collect flags are ignored. For example, id 5 type 2 with likenum 3 equals id 5 type 2
     * with likenum 9.
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof, so equals(null) returns false with no exception.
        if (!(obj instanceof MultiMediaArticle)) return false;
        MultiMediaArticle article = (MultiMediaArticle) obj;
        return articleid == article.getArticleid() && media_type == article.getMedia_type();
    }

    public String getAlbum() {
        return album;
    }

    public int getArticleid() {
        return articleid;
    }

    public String getArtist() {
        return artist;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public int getAvatar_ring() {
        return avatar_ring;
    }

    public int getChannel() {
        return channel;
    }

    public int getCollectnum() {
        return collectnum;
    }

    public int getCommentnum() {
        return commentnum;
    }

    public String getContent() {
        return content;
    }

    public int getDuration() {
        return duration;
    }

    public String getGender() {
        return gender;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroup_title() {
        return group_title;
    }

    public ArrayList<String> getImglist() {
        return imglist;
    }

    public int getImgnum() {
        return imgnum;
    }

    public int getIsTop() {
        return isTop;
    }

    public int getIs_vip() {
        return is_vip;
    }

    public int getLikenum() {
        return likenum;
    }

    public String getLocation() {
        return location;
    }

    public int getMedia_type() {
        return media_type;
    }

    public int getMid() {
        return mid;
    }

    public String getMp3_url() {
        return mp3_url;
    }

    public String getProvince() {
        return province;
    }

    public int getPublishType() {
        return publishType;
    }

    public int getQaId() {
        return qaId;
    }

    public String getQa_title() {
        return qa_title;
    }

    public int getSharenum() {
        return sharenum;
    }

    public ArrayList<Integer> getSize() {
        return size;
    }

    public int getStarId() {
        return starId;
    }

    public String getSummary() {
        return summary;
    }

    public ArrayList<String> getTaglist() {
        return taglist;
    }

    public int getTagnum() {
        return tagnum;
    }

    public TIME getTime() {
        return time;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getTopic_title() {
        return topic_title;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public int getUpnum() {
        return upnum;
    }

    /**
     * Mixes the same two fields that equals compares, so equal articles always share a hash. For
     * example, articleid 5 and media_type 2 give 5 * 31 + 2 = 157. Large ids wrap on int overflow,
     * which still gives the same result for equal objects.
     */
    @Override
    public int hashCode() {
        return articleid * 31 + media_type;
    }

    /**
     * Boolean accessors use the is-prefix form, and their setters drop it, so setCollected writes
     * isCollected.
     */
    public boolean isCollected() {
        return isCollected;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Changing articleid or media_type changes equals and hashCode, so an article already stored
     * in a HashSet or used as a HashMap key can no longer be found after this call.
     */
    public void setArticleid(int articleid) {
        this.articleid = articleid;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public void setAvatar_ring(int avatar_ring) {
        this.avatar_ring = avatar_ring;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCollected(boolean collected) {
        isCollected = collected;
    }

    public void setCollectnum(int collectnum) {
        this.collectnum = collectnum;
    }

    public void setCommentnum(int commentnum) {
        this.commentnum = commentnum;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroup_title(String group_title) {
        this.group_title = group_title;
    }

    public void setImglist(ArrayList<String> imglist) {
        this.imglist = imglist;
    }

    public void setImgnum(int imgnum) {
        this.imgnum = imgnum;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public void setIs_vip(int is_vip) {
        this.is_vip = is_vip;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public void setLikenum(int likenum) {
        this.likenum = likenum;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Same hashing rule as setArticleid: don't change this while the instance sits in a hash-based
     * collection.
     */
    public void setMedia_type(int media_type) {
        this.media_type = media_type;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setMp3_url(String mp3_url) {
        this.mp3_url = mp3_url;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setPublishType(int publishType) {
        this.publishType = publishType;
    }

    public void setQaId(int qaId) {
        this.qaId = qaId;
    }

    public void setQa_title(String qa_title) {
        this.qa_title = qa_title;
    }

    public void setSharenum(int sharenum) {
        this.sharenum = sharenum;
    }

    public void setSize(ArrayList<Integer> size) {
        this.size = size;
    }

    public void setStarId(int starId) {
        this.starId = starId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTaglist(ArrayList<String> taglist) {
        this.taglist = taglist;
    }

    public void setTagnum(int tagnum) {
        this.tagnum = tagnum;
    }

    public void setTime(TIME time) {
        this.time = time;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setTopic_title(String topic_title) {
        this.topic_title = topic_title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setUpnum(int upnum) {
        this.upnum = upnum;
    }

    /**
     * A non-static inner class, so each TIME keeps a reference to an enclosing MultiMediaArticle.
     * Code outside this class must create one through an article instance, as in article.new
     * TIME().
     */
    public class TIME {
        /**
         * The date is kept as an unparsed string; nothing here converts it or checks its format.
         */
        private String date;
        private String timezone;
        private int timezone_type;

        public String getDate() {
            return date;
        }

        public String getTimezone() {
            return timezone;
        }

        public int getTimezone_type() {
            return timezone_type;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public void setTimezone_type(int timezone_type) {
            this.timezone_type = timezone_type;
        }
    }
}
