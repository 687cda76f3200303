/*
 * Same shape as the login package's LoginResult, except the error is an Integer string resource id
 * instead of text. Each constructor sets only one field.
 */
package com.solrivex.finder.ui.password;

import androidx.annotation.Nullable;

/**
 * 密码重置结果：成功时带用户信息，失败时带错误提示的字符串id
 */
class LoginResult {
    @Nullable
    private LoggedInUserView success;
    @Nullable
    private Integer error;

    LoginResult(@Nullable Integer error) {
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
    Integer getError() {
        return error;
    }
}
