/*
 * Builds the account tab. It shows the stored name and phone, opens other screens from its rows,
 * and shows a membership status fetched from the server. onCreateView binds the views, and the
 * fragment lifecycle runs it before onStart, so onStart and the handler can use them. onStart
 * reads the user fields and, when the login flag is set, starts a thread running runnable. That
 * thread GETs /vips/info, writes vip and endTime, and messages mHandler, which reads those fields
 * on its looper to set vipInfo and vipLogo. Without the login flag, LoginActivity is started and
 * the host activity is finished.
 */
package com.solrivex.finder.ui.map.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.friend.FriendActivity;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.ui.team.TeamManageActivity;
import com.solrivex.finder.ui.qr.QrActivity;
import com.solrivex.finder.ui.remind.RemindAllActivity;
import com.solrivex.finder.ui.setting.ExtraPermissionActivity;
import com.solrivex.finder.ui.setting.InfoActivity;
import com.solrivex.finder.ui.setting.SettingActivity;
import com.solrivex.finder.ui.vip.PayActivity;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

public class NotificationsFragment extends Fragment {

    /**
     * Re-read from UserInfo on every onStart and shown in myName and myInfo.
     */
    private String name;
    private String phone;
    private TextView myInfo;
    private TextView myName;
    /**
     * The worker thread writes these and the handler's posted runnable reads them. vip is true
     * only when the last 200 reply had at least one data entry, and endTime then holds that
     * entry's endTime. An empty data array clears vip but leaves endTime unchanged.
     */
    private boolean vip=false;
    private String endTime = "";
    private ImageView vipLogo;
    private TextView vipInfo;
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    /**
     * The no-argument Handler constructor ties this handler to the looper of the thread that
     * constructs the fragment. The message payload is never read; the update is driven by the vip
     * and endTime fields.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    // The success branch only posts another runnable to this same handler, so the
                    // view update runs one queue step later on the same looper.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(vip){
                                // Only a member whose endTime passes DateUtils.compareTime gets
                                // the formatted date with the expiry suffix and the vip02 logo.
                                // Every other case shows the open-membership text.
                                if(DateUtils.compareTime(endTime)){
                                    vipInfo.setText(DateUtils.getDateFromString(endTime)+"到期");
                                    vipLogo.setImageResource(R.drawable.vip02);
                                }else{
                                    vipInfo.setText("开通会员");
                                }
                            }else{
                                vipInfo.setText("开通会员");
                            }

                        }
                    });
                    break;
                // A failure reply changes nothing on screen.
                case MSG_FAILURE:
                    break;
            }
        }
    };

    /**
     * Each getVipInfo call runs this on a new thread. A reply without a code key ends the run with
     * no message. A code other than 200 sends MSG_FAILURE, and an IOException is only printed, so
     * the status text keeps its previous value.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String jsonpost = null;
            try {
                jsonpost = OkHttpHelper.getCookieActivity("/vips/info");
                if(!JSON.parseObject(jsonpost).containsKey("code")){
                    return;
                }
                if(JSON.parseObject(jsonpost).getString("code").equals("200")){
                    JSONArray jsonArray= JSON.parseObject(jsonpost).getJSONArray("data");
                    if(jsonArray.size()>0){
                        // Only the first data entry is read. For example, with two entries the
                        // second entry's endTime is ignored.
                        JSONObject json = JSONObject.parseObject(jsonArray.getString(0));
                        endTime=json.getString("endTime");
                        vip=true;
                    }else{
                        vip=false;
                    }
                    if(mHandler!=null)
                        mHandler.obtainMessage(MSG_SUCCESS, endTime).sendToTarget();
                }else{
                    if(mHandler!=null)
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Each row below starts an activity. Only the QR row adds an extra: ftype set to the int
        // 1.
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);

        myName=root.findViewById(R.id.my_name);
        myInfo=root.findViewById(R.id.my_info);

        LinearLayout qrLayout=root.findViewById(R.id.qrcode_layout);
        LinearLayout permissionLayout=root.findViewById(R.id.permission_layout);
        LinearLayout moreSettingLayout=root.findViewById(R.id.more_setting_layout);

        LinearLayout friendLayout=root.findViewById(R.id.friend_layout);
        LinearLayout teamLayout=root.findViewById(R.id.team_layout);
        LinearLayout remindLayout=root.findViewById(R.id.remind_layout);

        ImageView itemImage=root.findViewById(R.id.item_image);
        vipLogo=root.findViewById(R.id.vip_logo);
        vipInfo=root.findViewById(R.id.vip_info);

        itemImage.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), InfoActivity.class);
            startActivity(intent);
        });
        vipLogo.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), PayActivity.class);
            startActivity(intent);
        });
        vipInfo.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), PayActivity.class);
            startActivity(intent);
        });

        friendLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), FriendActivity.class);
            startActivity(intent);
        });

        teamLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), TeamManageActivity.class);
            startActivity(intent);
        });

        remindLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), RemindAllActivity.class);
            startActivity(intent);
        });

        qrLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), QrActivity.class);
            intent.putExtra("ftype",1);
            startActivity(intent);
        });

        permissionLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ExtraPermissionActivity.class);
            startActivity(intent);
        });

        moreSettingLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SettingActivity.class);
            startActivity(intent);
        });

        // With MyConfig.openVip off, the VIP views become INVISIBLE, which keeps their layout
        // space. The worker thread still updates vipInfo's text.
        if(!MyConfig.openVip){
            vipLogo.setVisibility(View.INVISIBLE);
            vipInfo.setVisibility(View.INVISIBLE);
        }

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered with the fragment as lifecycle owner, so the dispatcher uses
        // it only while the fragment is at least started and drops it when the fragment is
        // destroyed. Back then finishes the whole host activity instead of popping the fragment.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Read again on each start rather than kept from creation.
        phone = UserInfo.getMyPhone(getContext());
        name = UserInfo.getMyName(getContext());
        // Without the login flag, the login screen opens and the host finishes, but the text views
        // are still filled below. The VIP request has its own login check, so it starts only when
        // logged in.
        if(!UserInfo.getMyLoginPass(getContext())){
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        myName.setText(name);
        myInfo.setText(phone);
        if(UserInfo.getMyLoginPass(getContext())){
            getVipInfo();
        }

    }

    /**
     * Each call starts a new thread, so every onStart sends one request. An earlier thread is not
     * stopped.
     */
    private void getVipInfo() {
        new Thread(runnable).start();
    }

}
