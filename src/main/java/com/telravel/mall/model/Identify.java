/*
 * Plain data holder for an identity: a role type, a name and a head image URL, with bean getters
 * and setters. roleType is boxed and may be null.
 */
package com.telravel.mall.model;

public class Identify {

    private Integer roleType;
    private String name;
    private String headImgUrl;

    public Integer getRoleType() {
        return roleType;
    }

    public void setRoleType(Integer roleType) {
        this.roleType = roleType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }
}
