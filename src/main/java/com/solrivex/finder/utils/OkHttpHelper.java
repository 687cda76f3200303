/*
 * Sends synchronous HTTP requests to MyConfig.serverUrl plus a relative path and returns the
 * response body as text. The login call saves the session cookie that the cookie variants then
 * send. The Activity variants and postLogin read the static mContext, so it must be set first; the
 * Fragment variants take a context argument instead. Status codes are not checked, so an error
 * page's body is returned like any other.
 */
package com.solrivex.finder.utils;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.login.LoginActivity;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：地址为 MyConfig.serverUrl + 相对路径，请求体为JSON，返回响应内容
 */
public class OkHttpHelper {

    /**
     * Shared by all cookie-reading and cookie-saving calls that take no context.
     */
    public static Context mContext;

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for all calls so connections and threads are pooled.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String post(String url, String json) throws IOException {
        return execute(postRequest(url, json, null));
    }

    /**
     * 登录请求：保存服务器返回的Set-Cookie（需先设置mContext）
     */
    public static String postLogin(String url, String json) throws IOException {
        // execute blocks the calling thread, so callers must be off the Android main thread.
        try (Response response = client.newCall(postRequest(url, json, null)).execute()) {
            StringBuilder cookie = new StringBuilder();
            List<String> headers = response.headers("Set-Cookie");
            for (String header : headers) {
                if (cookie.length() > 0) cookie.append("; ");
                // Keeps only the name=value part of each header. For example, "sid=ab; Path=/" and
                // "t=1; HttpOnly" become "sid=ab; t=1".
                cookie.append(header.split(";", 2)[0]);
            }
            // A response with no Set-Cookie leaves the stored cookie unchanged.
            if (cookie.length() > 0) UserInfo.setCookie(mContext, cookie.toString());
            // The body is read inside the try, before the response is closed.
            return response.body().string();
        }
    }

    public static String getCookieActivity(String url) throws IOException {
        return execute(getRequest(url, UserInfo.getCookie(mContext)));
    }

    public static String postCookieActivity(String url, String json) throws IOException {
        return execute(postRequest(url, json, UserInfo.getCookie(mContext)));
    }

    /**
     * 登录失效（code 401）时跳转到登录页
     */
    public static String postCookieActivityJump(String url, String json) throws IOException {
        String result = execute(postRequest(url, json, UserInfo.getCookie(mContext)));
        JSONObject obj = JSON.parseObject(result);
        // code is read as text. Only the 401 case clears the login flag and opens the login
        // screen; the body is still returned to the caller.
        if (obj != null && "401".equals(obj.getString("code"))) {
            UserInfo.setMyLoginPass(mContext, false);
            Intent intent = new Intent(mContext, LoginActivity.class);
            // NEW_TASK lets a non-Activity context start the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        return result;
    }

    public static String getCookieFragment(Context context, String url) throws IOException {
        return execute(getRequest(url, UserInfo.getCookie(context)));
    }

    public static String postCookieFragment(Context context, String url, String json) throws IOException {
        return execute(postRequest(url, json, UserInfo.getCookie(context)));
    }

    private static Request getRequest(String url, String cookie) {
        Request.Builder builder = new Request.Builder().url(MyConfig.serverUrl + url).get();
        // With no stored cookie, the request goes out without a Cookie header.
        if (cookie != null) builder.header("Cookie", cookie);
        return builder.build();
    }

    private static Request postRequest(String url, String json, String cookie) {
        Request.Builder builder = new Request.Builder().url(MyConfig.serverUrl + url)
                .post(RequestBody.create(JSON_TYPE, json));
        if (cookie != null) builder.header("Cookie", cookie);
        return builder.build();
    }

    private static String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // The whole body is read into memory, then the try closes the response.
            return response.body().string();
        }
    }
}
