/*
 * Plain data holder for one page model entry: a display name, an image URL and a link target. Each
 * is a nullable String read and set through bean accessors.
 */
package com.telravel.mall.model;

public class PageModelInfo {

    private String name;
    private String imageUrl;
    private String linkTarget;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }
}
