/*
 * Holds one validation outcome for the password form: up to four string-resource error ids and a
 * validity flag. The error constructor always marks the data as invalid, while the boolean
 * constructor leaves every error null. The activity reads these values to set field errors and to
 * enable buttons.
 */
package com.solrivex.finder.ui.password;

import androidx.annotation.Nullable;

/**
 * Data validation state of the login form.
 */
/*
登录表单数据状态验证模型
 */
class LoginFormState {
    //手机号输入错误提示
    private Integer userphoneError;
    //新密码输入错误提示
    private Integer password01Error;
    //两次密码输入不一致提示
    private Integer password02Error;
    //验证码是否正确
    private Integer user_smsError;
    //数据是否有效
    private boolean isDataValid;

    /**
     * LoginViewModel passes exactly one non-null id here, for the first check that failed.
     */
    LoginFormState(@Nullable Integer userphoneError, @Nullable Integer password01Error,
                   @Nullable Integer password02Error, @Nullable Integer user_smsError) {
        this.userphoneError = userphoneError;
        this.password01Error = password01Error;
        this.password02Error = password02Error;
        this.user_smsError = user_smsError;
        //false时，'登录'按钮为不可用状态//true时，'登录'按钮为可用状态
        this.isDataValid = false;
    }

    LoginFormState(boolean isDataValid) {
        this.userphoneError = null;
        this.password01Error = null;
        this.password02Error = null;
        this.user_smsError = null;
        this.isDataValid = isDataValid;
    }

    @Nullable
    Integer getUserPhoneError() {
        return userphoneError;
    }

    @Nullable
    Integer getPassword01Error() {
        return password01Error;
    }

    @Nullable
    Integer getPassword02Error() {
        return password02Error;
    }

    /**
     * The activity reads this value but never displays it.
     */
    @Nullable
    Integer getUser_smsError() {
        return user_smsError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
