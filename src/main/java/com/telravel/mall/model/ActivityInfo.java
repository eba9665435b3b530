/*
 * Plain data holder for an activity entry: an id and an image URL with bean getters and setters.
 * The boxed Long id stays null when unset.
 */
package com.telravel.mall.model;

public class ActivityInfo {

    private Long activityId;
    private String activityImgurl;

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getActivityImgurl() {
        return activityImgurl;
    }

    public void setActivityImgurl(String activityImgurl) {
        this.activityImgurl = activityImgurl;
    }
}
