/*
 * Validates the password-reset form and publishes the result as LiveData, which the activity
 * observes. The checks run in a fixed order: phone, password length, password match, then SMS
 * code. Only the first failure is reported, so the form shows one error at a time. login asks the
 * repository and posts either a LoggedInUserView or a failure string id.
 */
package com.solrivex.finder.ui.password;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solrivex.finder.R;
import com.solrivex.finder.data.LoginRepository;
import com.solrivex.finder.data.Result;
import com.solrivex.finder.data.model.LoggedInUser;

public class LoginViewModel extends ViewModel {

    //用于保存用户输入的密码重置表单的数据//loginFormState可以看做是一个过程量
    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    //用于保存根据用户输入的数据调用重置结果
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    //用于保存仓库者对象
    private LoginRepository loginRepository;

    /**
     * Created through LoginViewModelFactory, which supplies the repository.
     */
    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * Runs the repository call on the calling thread, and setValue requires that to be the main
     * thread.
     */
    public void login(String phone, String password) {
        // can be launched in a separate asynchronous job
        Result<LoggedInUser> result = loginRepository.login(phone, password);

        if (result instanceof Result.Success) {
            LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
            // On success, only the user's display name is passed to the UI.
            loginResult.setValue(new LoginResult(new LoggedInUserView(data.getDisplayName())));
        } else {
            loginResult.setValue(new LoginResult(R.string.login_failed));
        }
    }

    /**
     * Example: a valid phone with password01 "abc12" fails the length check and publishes
     * invalid_password01; the match and code checks are not evaluated.
     */
    public void loginDataChanged(String phone, String password01,String password02,String smsCode) {
        if (!isPhoneValid(phone)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_phone, null, null, null));
        } else if (!isPassword01Valid(password01)) {
            loginFormState.setValue(new LoginFormState(null,R.string.invalid_password01,null, null));
        }else if (!isPassword02Valid(password01,password02)) {
            loginFormState.setValue(new LoginFormState(null, null,R.string.invalid_password02, null));
        } else if (!isSmscodeValid(smsCode)) {
            loginFormState.setValue(new LoginFormState(null, null, null, R.string.prompt_sms_code));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    /**
     * Applies the same checks in the same order as loginDataChanged and publishes the same states.
     */
    public void loginDataChanged01(String phone, String password01,String password02,String smsCode) {
        if (!isPhoneValid(phone)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_phone, null, null, null));
        } else if (!isPassword01Valid(password01)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password01, null, null));
        }else if (!isPassword02Valid(password01,password02)) {
            loginFormState.setValue(new LoginFormState(null, null,R.string.invalid_password02, null));
        } else if (!isSmscodeValid(smsCode)) {
            loginFormState.setValue(new LoginFormState(null, null, null, R.string.prompt_sms_code));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

//a$------------password01\02规则------------
    private boolean isPassword01Valid(String password) {

        // The trimmed length must be 6 to 31; "abc12" (5) fails, and "  abcdef  " passes as 6.
        return password != null && password.trim().length() > 5 && password.trim().length() <32;

    }

   private boolean isPassword02Valid(String password01,String password02) {

       // The comparison is exact and untrimmed, so "abcdef" and "abcdef " do not match.
       return password02 != null && password02.equals(password01);

   }
//a$------------user规则------------
    private boolean isPhoneValid(String phone) {
        // Exactly 11 characters are required before the Patterns.PHONE match; a 10-digit number
        // fails here.
        if (phone.length() != 11) {
            return false;
        }
        return Patterns.PHONE.matcher(phone).matches();
    }
//a$------------sms规则------------
    private boolean isSmscodeValid(String smsCode) {
        // The length check uses the untrimmed code, so 1 to 4 characters are accepted; "12345"
        // fails here, while "   " fails the blank check below.
        if (smsCode == null || smsCode.length() > 4) {
            return false;
        }

        return !smsCode.trim().isEmpty();

    }
}
