/*
 * Lets the user pick a share duration on a 24-hour picker, create a location share on the server,
 * cancel it, and send a link to it. Each server call (shareInfo, createShare, cancelShareLocation)
 * runs on a new thread through OkHttpHelper. Only when the JSON reply has code "200" does it post
 * a message to mHandler, which on the main thread starts or stops a CountDownTimer. The handler
 * also switches the screen between the idle view (start button) and the active view (countdown,
 * cancel and share-with-friend). Worker threads write sid and the two time fields, which the
 * handler and the share link then read. onCreate ends by asking /share/info, so a share that is
 * still running resumes with its remaining time.
 */
package com.solrivex.finder.ui.map.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.R;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UUID;

import java.io.IOException;

public class ShareActivity extends AppCompatActivity {

    private TimePicker timepicker;
    private TextView shareTime;
    private TextView shareTimeLabel;
    private ImageButton shareFriend;
    private TextView shareFriendLabel;
    private ImageButton cancelShare;
    private TextView cancelShareLabel;
    private ImageButton startShare;
    private TextView startShareLabel;
    /**
     * Codes for Message.what that the worker threads post to mHandler; each success code selects
     * one branch of handleMessage.
     */
    private static final int MSG_FAILURE = 0;
    private static final int CREATE_MSG_SUCCESS = 1;
    private static final int CANCEL_MSG_SUCCESS = 2;
    private static final int INFO_MSG_SUCCESS = 3;
    /**
     * The one live countdown, replaced by the create and info branches and cancelled on cancel and
     * in onDestroy; null until one of those branches runs.
     */
    private CountDownTimer timer = null;
    /**
     * Id of the current share, "0" until /share/info or createShare sets it; it goes into the
     * friend link and the MQTT topic.
     */
    private String sid = "0";
    /**
     * Chosen duration in seconds, written on the main thread by the start button just before
     * createShare reads it on its worker thread.
     */
    private int localShareTime = 1;
    /**
     * Seconds left on an existing share as reported by /share/info, written by the worker before
     * it posts INFO_MSG_SUCCESS.
     */
    private int remainShareTime = 1;

    /**
     * Built with the constructing thread's Looper while the activity is created, so handleMessage
     * runs on the main thread and can touch the views that worker threads must not.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // An answer that arrives after the screen is gone starts no countdown.
            if(isDestroyed()) return;
            switch (msg.what) {
                case MSG_FAILURE:
                    break;
                case CREATE_MSG_SUCCESS:{
                    // Converts seconds to milliseconds and ticks once a second. The picker limits
                    // localShareTime to at most 23*3600+59*60 = 86340 s, which is 86,340,000 ms.
                    // A second tap on start before the first answer replaces the earlier countdown.
                    if(timer != null){
                        timer.cancel();
                    }
                    timer = new CountDownTimer(localShareTime*1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The cast binds before the division, so milliseconds become whole
                            // seconds, e.g. 7,230,500 ms gives 7230 s.
                            shareTime.setText(DateUtils.shareTime((int) millisUntilFinished /1000));
                            // setHour and setMinute exist from API 23 (M); older devices use
                            // setCurrentHour and setCurrentMinute, a split repeated wherever the
                            // picker is read or set.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                // Mirrors the remaining time on the picker, e.g. 7230 s gives hour
                                // 7230/3600 = 2 and minute 7230/60 = 120, 120 % 60 = 0.
                                timepicker.setHour(((int)Math.floor((int)millisUntilFinished /1000))/3600);
                                timepicker.setMinute(((int)Math.floor((int)millisUntilFinished /1000/60))%60);
                            }else{
                                timepicker.setCurrentHour(((int)Math.floor((int)millisUntilFinished /1000))/3600);
                                timepicker.setCurrentMinute(((int)Math.floor((int)millisUntilFinished /1000/60))%60);
                            }
                            // Kept disabled on every tick so the picker only displays the
                            // countdown while a share runs.
                            timepicker.setEnabled(false);
                        }
                        @Override
                        public void onFinish() {
                            // When time runs out, restores the idle view and the same 2:00 default
                            // that onCreate sets, then re-enables the picker.
                            startShareLabel.setVisibility(View.VISIBLE);
                            startShare.setVisibility(View.VISIBLE);
                            shareTimeLabel.setVisibility(View.INVISIBLE);
                            shareTime.setVisibility(View.INVISIBLE);
                            cancelShareLabel.setVisibility(View.INVISIBLE);
                            cancelShare.setVisibility(View.INVISIBLE);
                            shareFriendLabel.setVisibility(View.INVISIBLE);
                            shareFriend.setVisibility(View.INVISIBLE);
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                timepicker.setHour(2);
                                timepicker.setMinute(0);
                            }else{
                                timepicker.setCurrentHour(2);
                                timepicker.setCurrentMinute(0);
                            }
                            timepicker.setEnabled(true);
                        }
                    };
                    timer.start();
                    // Switches to the active view: start hidden; countdown, cancel and
                    // share-with-friend shown.
                    startShareLabel.setVisibility(View.INVISIBLE);
                    startShare.setVisibility(View.INVISIBLE);
                    shareTimeLabel.setVisibility(View.VISIBLE);
                    shareTime.setVisibility(View.VISIBLE);
                    cancelShareLabel.setVisibility(View.VISIBLE);
                    cancelShare.setVisibility(View.VISIBLE);
                    shareFriendLabel.setVisibility(View.VISIBLE);
                    shareFriend.setVisibility(View.VISIBLE);
                }break;
                case CANCEL_MSG_SUCCESS:{
                    // Stops the countdown, then restores the same idle view and 2:00 default as
                    // onFinish.
                    timer.cancel();
                    startShareLabel.setVisibility(View.VISIBLE);
                    startShare.setVisibility(View.VISIBLE);
                    shareTimeLabel.setVisibility(View.INVISIBLE);
                    shareTime.setVisibility(View.INVISIBLE);
                    cancelShareLabel.setVisibility(View.INVISIBLE);
                    cancelShare.setVisibility(View.INVISIBLE);
                    shareFriendLabel.setVisibility(View.INVISIBLE);
                    shareFriend.setVisibility(View.INVISIBLE);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        timepicker.setHour(2);
                        timepicker.setMinute(0);
                    }else{
                        timepicker.setCurrentHour(2);
                        timepicker.setCurrentMinute(0);
                    }
                    timepicker.setEnabled(true);
                }break;
                case INFO_MSG_SUCCESS:{
                    // Resumes a share the server still holds, counting from remainShareTime, e.g.
                    // 5400 s gives 5,400,000 ms and the picker shows hour 1, minute 30.
                    timer = new CountDownTimer(remainShareTime*1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            shareTime.setText(DateUtils.shareTime((int) millisUntilFinished /1000));
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                timepicker.setHour(((int)Math.floor((int)millisUntilFinished /1000))/3600);
                                timepicker.setMinute(((int)Math.floor((int)millisUntilFinished /1000/60))%60);
                            }else{
                                timepicker.setCurrentHour(((int)Math.floor((int)millisUntilFinished /1000))/3600);
                                timepicker.setCurrentMinute(((int)Math.floor((int)millisUntilFinished /1000/60))%60);
                            }
                            timepicker.setEnabled(false);
                        }
                        @Override
                        public void onFinish() {
                            startShareLabel.setVisibility(View.VISIBLE);
                            startShare.setVisibility(View.VISIBLE);
                            shareTimeLabel.setVisibility(View.INVISIBLE);
                            shareTime.setVisibility(View.INVISIBLE);
                            cancelShareLabel.setVisibility(View.INVISIBLE);
                            cancelShare.setVisibility(View.INVISIBLE);
                            shareFriendLabel.setVisibility(View.INVISIBLE);
                            shareFriend.setVisibility(View.INVISIBLE);
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                timepicker.setHour(2);
                                timepicker.setMinute(0);
                            }else{
                                timepicker.setCurrentHour(2);
                                timepicker.setCurrentMinute(0);
                            }
                            timepicker.setEnabled(true);
                        }
                    };
                    timer.start();
                    // Same switch to the active view as after creating a share.
                    startShareLabel.setVisibility(View.INVISIBLE);
                    startShare.setVisibility(View.INVISIBLE);
                    shareTimeLabel.setVisibility(View.VISIBLE);
                    shareTime.setVisibility(View.VISIBLE);
                    cancelShareLabel.setVisibility(View.VISIBLE);
                    cancelShare.setVisibility(View.VISIBLE);
                    shareFriendLabel.setVisibility(View.VISIBLE);
                    shareFriend.setVisibility(View.VISIBLE);
                }break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("位置分享");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Hands the static helper a context before shareInfo and the button handlers issue
        // requests.
        OkHttpHelper.mContext = getApplicationContext();

        timepicker = (TimePicker)findViewById(R.id.timepicker);
        // In 24-hour mode the hour field runs 0 to 23, so the picker can express durations up to
        // 23 h 59 min.
        timepicker.setIs24HourView(true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Default duration of 2 h 0 min.
            timepicker.setHour(2);
            timepicker.setMinute(0);
        }else{
            timepicker.setCurrentHour(2);
            timepicker.setCurrentMinute(0);
        }

        shareTimeLabel = (TextView) findViewById(R.id.share_textView5);
        shareTime = (TextView) findViewById(R.id.share_time);
        shareFriendLabel = (TextView) findViewById(R.id.share_textView7);
        shareFriend = (ImageButton) findViewById(R.id.share_imageButton);
        startShareLabel = (TextView) findViewById(R.id.share_textView8);
        startShare = (ImageButton) findViewById(R.id.share_imageButton3);
        cancelShareLabel = (TextView)findViewById(R.id.sahre_textView9);
        cancelShare = (ImageButton)findViewById(R.id.share_imageButton2);

        timepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // A 0:00 duration is pushed to 0:01, so the shortest share a user can pick is 60
                // s.
                if(hourOfDay==0 && minute==0){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        timepicker.setMinute(1);
                    }else{
                        timepicker.setCurrentMinute(1);
                    }
                }
            }
        });
        startShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour,minute;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    hour = timepicker.getHour();
                    minute = timepicker.getMinute();
                }else{
                    hour = timepicker.getCurrentHour();
                    minute = timepicker.getCurrentMinute();
                }
                // Turns the picked hours and minutes into seconds, e.g. 2:00 gives 7200 and 23:59
                // gives 86340.
                localShareTime = hour*3600+minute*60;
                createShare();
            }
        });
        cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling asks for confirmation first; only the positive button calls
                // cancelShareLocation, and the negative button just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(ShareActivity.this);
                dialog.setTitle("确定取消位置分享吗");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelShareLocation();
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }
        });
        shareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFriend();
            }
        });

        // Runs after all views and listeners are set, so a share still active on the server can
        // immediately start its countdown through the handler.
        shareInfo();
    }

    private void shareInfo() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks the server whether a share is running; the reply is expected to carry a
                    // code and, on success, a data object.
                    String result = OkHttpHelper.getCookieActivity("/share/info");
                    // Only a response whose code is "200" changes any state. Anything else leaves
                    // the screen idle, and an IOException or a body that is not JSON is only printed.
                    if(JSON.parseObject(result).containsKey("code")){
                        String ret = JSON.parseObject(result).getString("code");
                        if(ret.equals("200")){
                            // Stores the share's sid and remaining seconds before posting, so the
                            // handler's INFO branch counts from the server's value.
                            JSONObject jsonObject = JSONObject.parseObject(result).getJSONObject("data");
                            sid = jsonObject.getString("sid");
                            remainShareTime = jsonObject.getIntValue("shareTime");
                            if(mHandler!=null){
                                Message msg = mHandler.obtainMessage(INFO_MSG_SUCCESS, ret);
                                msg.sendToTarget();
                            }
                        }
                    }
                } catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void createShare(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh sid is generated on the device for every create and stored even if
                    // the request then fails.
                    sid = UUID.generateUUID();
                    // Body is built by string concatenation, with shareTime sent as a quoted
                    // number of seconds, e.g. {"sid":"<sid>","shareTime":"7200","count":1}.
                    String inputString = "{\"sid\":\""+sid+"\",\"shareTime\":\""+localShareTime+"\",\"count\":1}";
                    // The create branch starts the countdown only after this POST returns code
                    // "200"; until then the screen stays idle.
                    String result = OkHttpHelper.postCookieActivity("/share/add", inputString);
                    if(JSON.parseObject(result).containsKey("code")){
                        String ret = JSON.parseObject(result).getString("code");
                        if(ret.equals("200")){
                            if(mHandler!=null){
                                Message msg = mHandler.obtainMessage(CREATE_MSG_SUCCESS, ret);
                                msg.sendToTarget();
                            }
                        }
                    }
                } catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void cancelShareLocation(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request carries no sid in its path or body.
                    String result = OkHttpHelper.getCookieActivity("/share/cancel");
                    if(JSON.parseObject(result).containsKey("code")){
                        String ret = JSON.parseObject(result).getString("code");
                        if(ret.equals("200")){
                            // After the server confirms, publishes the sid on the MQTT topic
                            // "share/<sid>" through MapService's static publisher, before the
                            // screen goes back to idle.
                            MapService.myMqttPublish.publishMsg("share/"+sid,"{\"sid\":\""+sid+"\"}");
                            if(mHandler!=null){
                                //向主线程发送消息
                                Message msg = mHandler.obtainMessage(CANCEL_MSG_SUCCESS, ret);
                                msg.sendToTarget();
                            }
                        }
                    }
                } catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void shareFriend(){
        // Sends the link as plain text through the system chooser, so the user picks the app that
        // delivers it.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The link carries whatever sid holds at tap time, the server's or the one createShare
        // generated.
        String shareURL = "https://m.share-locator.example/location/?shareid="+sid;
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
        startActivity(Intent.createChooser(shareIntent, "找你-定位查找"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //保证结束时定时器全部结束。
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // The action-bar home arrow closes this screen; every item still reaches the superclass
        // afterwards.
        switch (menuItem.getItemId()){
            case android.R.id.home:{
                finish();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
