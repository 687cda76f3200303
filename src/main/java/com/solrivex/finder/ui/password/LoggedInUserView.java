package com.solrivex.finder.ui.password;

/**
 * Class exposing authenticated user details to the UI.
 */
//可暴露给UI的已认证用户对象信息
class LoggedInUserView {
    //用户的显示名称名称
    private String displayName;

    LoggedInUserView(String displayName) {
        this.displayName = displayName;
    }

    String getDisplayName() {
        return displayName;
    }
}
