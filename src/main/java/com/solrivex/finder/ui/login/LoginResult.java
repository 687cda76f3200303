/*
 * One login outcome for the UI. Each constructor sets a single field, so a result built from a
 * non-null argument has either success or error, never both.
 */
package com.solrivex.finder.ui.login;

import androidx.annotation.Nullable;

/**
 * 登录结果：成功时带用户信息，失败时带要显示的提示
 */
class LoginResult {
    @Nullable
    private LoggedInUserView success;
    @Nullable
    private String error;

    LoginResult(@Nullable String error) {
        this.error = error;
    }

    LoginResult(@Nullable LoggedInUserView success) {
        this.success = success;
    }

    @Nullable
    LoggedInUserView getSuccess() {
        return success;
    }

    @Nullable
    String getError() {
        return error;
    }
}
