/*
 * Process-wide in-memory map from article id to article, filled one page at a time and read by id.
 * Because it is a concurrent map, several threads can read and write without extra locking.
 */
package com.caltato.cozyou.cache;

import com.caltato.cozyou.multimedia.model.MultiMediaArticle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 小组信息流里的音乐帖在页面之间的内存交接：GroupDetailActivity 存入每页的音乐帖，
 * MusicDetailActivity 和 MusicSimpleService 按文章id取出。
 */
public class ArticleCache {

    public static final ArticleCache INSTANCE = new ArticleCache();

    /**
     * Nothing in this class removes entries, so the map grows with every page saved.
     */
    private final Map<Integer, MultiMediaArticle> articles = new ConcurrentHashMap<>();

    private ArticleCache() {
    }

    /** 存入（或替换）一页文章，之前页的文章仍保留 */
    public void save(List<MultiMediaArticle> list) {
        for (MultiMediaArticle article : list) {
            // A later article with the same id replaces the earlier one.
            articles.put(article.getArticleid(), article);
        }
    }

    /** 按文章id取，没有时返回 null */
    public MultiMediaArticle getArticle(int articleId) {
        return articles.get(articleId);
    }
}
