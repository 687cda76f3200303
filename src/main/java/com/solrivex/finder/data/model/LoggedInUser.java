/*
 * Holder for the four user fields read from the login reply's data object. LoginDataSource builds
 * it and copies each field into UserInfo.
 */
package com.solrivex.finder.data.model;

/**
 * 登录成功后服务器返回的用户信息
 */
public class LoggedInUser {

    private String userId;
    private String displayName;
    private String telephone;
    private String email;

    /**
     * Arguments go in the order id, display name, telephone, email, matching the order
     * LoginDataSource reads uid, name, telephone and email.
     */
    public LoggedInUser(String userId, String displayName, String telephone, String email) {
        this.userId = userId;
        this.displayName = displayName;
        this.telephone = telephone;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getEmail() {
        return email;
    }
}
