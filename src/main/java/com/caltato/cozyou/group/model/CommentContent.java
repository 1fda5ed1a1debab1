/*
 * One article preview shown under a group. GroupTabFragment fills its title, comment count and
 * media type from one of the first two ArticleInfo entries of a GroupInfo.
 */
package com.caltato.cozyou.group.model;

public class CommentContent {
    private String commentTitle;

    private int commentNum;

    /**
     * Copied from ArticleInfo.articleMediaType.
     */
    private int commentType;

    public int getCommentNum() {
        return commentNum;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public int getCommentType() {
        return commentType;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }

    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }
}
