/*
 * Plain data holder for an article listing: id, title, first image, publisher avatar and name, and
 * view count, with bean getters and setters. The boxed Long and Integer fields stay null when
 * unset, so callers must check before unboxing.
 */
package com.telravel.mall.model;

public class ArticleInfo {

    private Long articleId;
    private String articleTitle;
    /**
     * The accessor names follow this field's spelling: getFristImage and setFristImage.
     */
    private String fristImage;
    private String publisherAvatar;
    private String publisherName;
    private Integer viewNum;

    public Long getArticleId() {
        return articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getFristImage() {
        return fristImage;
    }

    public void setFristImage(String fristImage) {
        this.fristImage = fristImage;
    }

    public String getPublisherAvatar() {
        return publisherAvatar;
    }

    public void setPublisherAvatar(String publisherAvatar) {
        this.publisherAvatar = publisherAvatar;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public Integer getViewNum() {
        return viewNum;
    }

    public void setViewNum(Integer viewNum) {
        this.viewNum = viewNum;
    }
}
