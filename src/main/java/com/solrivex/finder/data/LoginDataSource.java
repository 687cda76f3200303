/*
 * Performs the login request: it builds a JSON body from the phone and the Hash.md5 value of the
 * password, posts it with OkHttpHelper.postLogin, and turns the reply into a Result. When the
 * reply code is "200", it also stores the uid, phone, name, email and a logged-in flag through
 * UserInfo. It uses the Context in OkHttpHelper.mContext for this, so that field must be set
 * before login is called; LoginActivity sets it.
 */
package com.solrivex.finder.data;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.data.model.LoggedInUser;
import com.solrivex.finder.utils.Hash;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

/**
 * 向服务器登录，成功后保存用户信息和登录状态（使用OkHttpHelper.mContext）
 */
public class LoginDataSource {

    public Result<LoggedInUser> login(String phone, String password) {
        try {
            // JSON.toJSONString adds quotes to the phone and escapes it, while the hash is wrapped
            // in literal quotes, giving {"telephone":"…","password":"…"}.
            String data = "{\"telephone\":" + JSON.toJSONString(phone) + "," +
                    "\"password\":\"" + Hash.md5(password) + "\"}";
            JSONObject result = JSON.parseObject(OkHttpHelper.postLogin("/users/login", data));
            // The code is compared as a string, so a numeric 200 and a string "200" both pass; any
            // other code becomes an Error carrying the server's message.
            if (!"200".equals(result.getString("code"))) {
                return new Result.Error(new Exception(result.getString("message")));
            }
            JSONObject user = result.getJSONObject("data");
            LoggedInUser loggedInUser = new LoggedInUser(user.getString("uid"), user.getString("name"),
                    user.getString("telephone"), user.getString("email"));
            Context context = OkHttpHelper.mContext;
            UserInfo.setMyUid(context, loggedInUser.getUserId());
            UserInfo.setMyPhone(context, loggedInUser.getTelephone());
            UserInfo.setMyName(context, loggedInUser.getDisplayName());
            UserInfo.setMyEmail(context, loggedInUser.getEmail());
            // The logged-in flag is written after the four profile fields, so LoginActivity's
            // startup check finds it true only once they are stored.
            UserInfo.setMyLoginPass(context, true);
            return new Result.Success<>(loggedInUser);
        } catch (IOException e) {
            // Only IOException is mapped to the network message; other exceptions thrown above
            // propagate to the caller.
            return new Result.Error(new IOException("登录失败，请检查网络", e));
        }
    }
}
