/*
 * Process-wide holder that forwards each login call to the LoginDataSource given on the first
 * getInstance call.
 */
package com.solrivex.finder.data;

import com.solrivex.finder.data.model.LoggedInUser;

/**
 * 登录仓库，向数据源请求登录
 */
public class LoginRepository {

    private static volatile LoginRepository instance;

    private LoginDataSource dataSource;

    private LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The dataSource argument is used only while no instance exists; later calls return the first
     * repository and ignore their argument.
     */
    public static LoginRepository getInstance(LoginDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }

    public Result<LoggedInUser> login(String phone, String password) {
        return dataSource.login(phone, password);
    }
}
