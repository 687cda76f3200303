/*
 * Supplies ViewModelProvider with a LoginViewModel built over whatever LoginRepository.getInstance
 * returns for a new LoginDataSource, and rejects any other class.
 */
package com.solrivex.finder.ui.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.solrivex.finder.data.LoginDataSource;
import com.solrivex.finder.data.LoginRepository;

public class LoginViewModelFactory implements ViewModelProvider.Factory {

    /**
     * 创建登陆的实时数据（LoginViewModel）
     * @param modelClass 继承 ViewModel 类的的用户自定义实时数据类
     * @param <T> LoginViewModel 继承于 ViewModel
     * @return LoginViewModel(LoginRepository.getInstance(new LoginDataSource()))
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // This accepts LoginViewModel and its supertypes, so the unchecked cast fits; a subclass
        // of LoginViewModel fails and throws.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
