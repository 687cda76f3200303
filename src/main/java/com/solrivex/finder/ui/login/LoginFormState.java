/*
 * Snapshot of form validation. It holds either error string ids for the phone or password field
 * with the form marked invalid, or no errors and a validity flag.
 */
package com.solrivex.finder.ui.login;

import androidx.annotation.Nullable;

/**
 * 登录表单数据状态验证模型
 */
class LoginFormState {
    //手机号输入错误提示
    @Nullable
    private Integer phoneError;
    //密码输入错误提示
    @Nullable
    private Integer passwordError;
    //数据是否有效
    private boolean isDataValid;

    /**
     * LoginViewModel passes exactly one non-null id here; isDataValid is forced to false.
     */
    LoginFormState(@Nullable Integer phoneError, @Nullable Integer passwordError) {
        this.phoneError = phoneError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    /**
     * LoginViewModel calls this only with true, after both checks pass.
     */
    LoginFormState(boolean isDataValid) {
        this.phoneError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    @Nullable
    Integer getPhoneError() {
        return phoneError;
    }

    @Nullable
    Integer getPasswordError() {
        return passwordError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
