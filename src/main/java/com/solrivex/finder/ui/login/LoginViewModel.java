/*
 * Holds login UI state for LoginActivity. It validates phone and password into LoginFormState on
 * the main thread, and runs the login request on a new thread that posts a LoginResult. Its only
 * dependency is LoginRepository, which forwards the request to LoginDataSource.
 */
package com.solrivex.finder.ui.login;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solrivex.finder.R;
import com.solrivex.finder.data.LoginRepository;
import com.solrivex.finder.data.Result;
import com.solrivex.finder.data.model.LoggedInUser;

public class LoginViewModel extends ViewModel {

    //用于保存用户输入的登录表单的数据
    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    //用于保存登录结果
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    //用于保存仓库者对象
    private LoginRepository loginRepository;

    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    //在子线程中登录，结果通过postValue交给界面
    public void login(final String phone, final String password) {
        // Each call starts its own thread. LoginActivity disables its button during a request, so
        // one click starts one thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result<LoggedInUser> result = loginRepository.login(phone, password);
                // Any non-Success result is treated as Error, and its exception message becomes
                // the toast text.
                if (result instanceof Result.Success) {
                    LoggedInUser data = ((Result.Success<LoggedInUser>) result).getData();
                    // Only the display name is passed on to the UI.
                    loginResult.postValue(new LoginResult(new LoggedInUserView(data.getDisplayName())));
                } else {
                    loginResult.postValue(new LoginResult(((Result.Error) result).getError().getMessage()));
                }
            }
        }).start();
    }

    /**
     * Uses setValue, so it must run on the main thread, which holds for text-watcher callbacks.
     * Checks stop at the first failure, so an invalid phone hides any password error.
     */
    public void loginDataChanged(String phone, String password) {
        if (!isPhoneValid(phone)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_phone, null));
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password01));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    //a$------------password规则------------
    private boolean isPasswordValid(String password) {
        // Length is measured after trimming and must be 6 to 31. For example, " abc123 " trims to
        // 6 and passes, but the untrimmed text is what gets sent.
        return password != null && password.trim().length() > 5 && password.trim().length() < 32;
    }

    //a$------------user规则------------
    private boolean isPhoneValid(String phone) {
        // Exactly 11 characters are required before the general phone pattern is tried; 10 or 12
        // digits fail here.
        if (phone.length() != 11) {
            return false;
        }
        return Patterns.PHONE.matcher(phone).matches();
    }
}
