/*
 * Supplies LoginViewModel instances to ViewModelProviders, because its constructor needs a
 * LoginRepository. That repository comes from LoginRepository.getInstance, given a new
 * LoginDataSource on each create call.
 */
package com.solrivex.finder.ui.password;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.solrivex.finder.data.LoginDataSource;
import com.solrivex.finder.data.LoginRepository;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
/*
实例化LoginViewModel的ViewModel提供程序工厂
LoginViewModel有非空构造函数，因此需要此工厂。
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts ViewModel itself or any supertype of LoginViewModel; every
        // other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
