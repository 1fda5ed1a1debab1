/*
 * Copies the fields of one group-feed item into two different detail models. The article model
 * stores id and channel as strings and takes its image and tag counts from its copied lists. The
 * video model keeps the source types and adds media fields such as the audio address, title, group
 * and media type. Both models get the same time JSON from timeJson. The converter has no state and
 * is reached through INSTANCE.
 */
package app.core.base.media.convert;

import com.caltato.cozyou.multimedia.model.MultiMediaArticle;

import app.net.ArticleFeed;
import app.net.ArticleFeed2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把小组信息流的 MultiMediaArticle 转成文章详情页（"article"）和视频详情页（"video"）读的对象。
 */
public class MediaConverter {
    public static final MediaConverter INSTANCE = new MediaConverter();

    private MediaConverter() {
    }

    public ArticleFeed.Article toArticle(MultiMediaArticle m) {
        ArticleFeed.Article article = new ArticleFeed.Article();
        // String concatenation gives the id in string form, e.g. 42 becomes "42"; channel is
        // converted the same way.
        article.articleId = "" + m.getArticleid();
        article.uid = m.getUid();
        article.uname = m.getUname();
        article.channel = "" + m.getChannel();
        article.summary = m.getSummary();
        article.content = m.getContent();
        // addAll copies the items into the article's own lists, and a null source list leaves the
        // target list as it was created.
        if (m.getImglist() != null) article.imgList.addAll(m.getImglist());
        if (m.getTaglist() != null) article.tagList.addAll(m.getTaglist());
        // Counts come from the copied lists, so they always match them, e.g. three images give
        // imgNum 3.
        article.imgNum = article.imgList.size();
        article.tagNum = article.tagList.size();
        article.time = timeJson(m);
        article.commentNum = m.getCommentnum();
        article.upNum = m.getUpnum();
        article.shareNum = m.getSharenum();
        article.collectNum = m.getCollectnum();
        article.sex = m.getGender();
        article.publishType = m.getPublishType();
        article.avatarId = m.getAvatarId();
        article.topicId = m.getTopicId();
        article.topicTitle = m.getTopic_title();
        article.isTop = m.getIsTop();
        article.isVip = m.getIs_vip();
        article.province = m.getProvince();
        article.avatarRing = m.getAvatar_ring();
        return article;
    }

    public ArticleFeed2.ArticleItem toVideo(MultiMediaArticle m) {
        ArticleFeed2.ArticleItem video = new ArticleFeed2.ArticleItem();
        // Unlike toArticle, id and channel are assigned here with no string conversion.
        video.articleId = m.getArticleid();
        video.uid = m.getUid();
        video.uname = m.getUname();
        video.channel = m.getChannel();
        video.content = m.getContent();
        video.time = timeJson(m);
        video.commentNum = m.getCommentnum();
        video.upNum = m.getUpnum();
        video.shareNum = m.getSharenum();
        video.collectNum = m.getCollectnum();
        video.gender = m.getGender();
        video.avatarId = m.getAvatarId();
        video.topicId = m.getTopicId();
        video.topicTitle = m.getTopic_title();
        video.isVip = m.getIs_vip();
        video.province = m.getProvince();
        video.isTop = m.getIsTop();
        video.mp3Url = m.getMp3_url();
        video.title = m.getTitle();
        video.avatarRing = m.getAvatar_ring();
        video.groupId = m.getGroupId();
        video.groupTitle = m.getGroup_title();
        video.likeNum = m.getLikenum();
        // mediaType is the only field turned into a string here.
        video.mediaType = "" + m.getMedia_type();
        video.timestamp = m.getTimestamp();
        return video;
    }

    /** time 与列表接口一样是 {"date": ...} 形式的 JSON 串 */
    private String timeJson(MultiMediaArticle m) {
        JSONObject time = new JSONObject();
        try {
            // Putting a null value removes the key, so a missing time gives "{}" instead of a
            // "date" entry.
            time.put("date", m.getTime() == null ? null : m.getTime().getDate());
        } catch (JSONException e) {
            // The exception is only logged, and the method still returns whatever the object
            // holds.
            e.printStackTrace();
        }
        return time.toString();
    }
}
