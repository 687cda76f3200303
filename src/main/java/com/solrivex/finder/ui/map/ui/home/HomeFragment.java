/*
 * Shows the signed-in user's own position and the last known positions of their friends on an AMap
 * map, refreshing the friend list and markers each time the fragment starts. After the login check
 * in onStart, location updates begin and fetchFriends runs on a worker thread. Its result reaches
 * mHandler as MSG_SUCCESS, which fills userList, builds one "finder/<uuid>" topic per friend for
 * myMqttSubscribe and starts fetchMarkers, which adds one marker per matching friend to the map
 * and to Users.markerList. Tapping a marker shows a shared info window; render starts
 * fetchFriendLocation, whose MSG_LOCATION fills in the time and distance, and the window's go
 * button passes the position to an installed navigation app. The static MyLatLng fields carry the
 * own position, a focus point and the selected uuid between these steps, and onStop clears the map
 * so the next onStart rebuilds it.
 */
package com.solrivex.finder.ui.map.ui.home;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.ui.dashboard.UserEntity;
import com.solrivex.finder.ui.message.MessageActivity;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.MyBitmap;
import com.solrivex.finder.utils.MyMqttSubscribe;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.PoitDistance;
import com.solrivex.finder.utils.UserInfo;
import com.solrivex.finder.utils.ViewUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the map's marker-click listener, info-window adapter and map-click listener;
 * initLocation registers this fragment for all three.
 */
public class HomeFragment extends Fragment implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener{

    /**
     * Created in initLocation, started in onStart, stopped in onStop, then destroyed and set to
     * null in onDestroyView.
     */
    public AMapLocationClient locationClient = null;
    private MapView mapView = null;
    private AMap aMap;
    private UiSettings mUiSettings;
    private View root;
    private View markerView;//自定义点标记View
    /**
     * createIcon reuses markerView and icoView for every marker, so each icon is drawn into a
     * bitmap before the next call overwrites the text.
     */
    private View icoView;//自定义头像View
    private TextView speed;
    /**
     * Created once per view in onCreateView and set to null in onDestroyView; locationListener
     * uses it without a null check, so location updates must stop before it is cleared.
     */
    private MyMqttSubscribe myMqttSubscribe=null;
    /**
     * When true, the next successful fix moves the camera to the own position and the flag is then
     * cleared; onStart sets it false when it has a focus point, so that fix does not pull the
     * camera away.
     */
    private boolean firstMove = true;

    /**
     * Both values are replaced from UserInfo in onCreate; telephone is passed as the first
     * argument of myMqttSubscribe.initClient.
     */
    private String uid = "110";
    private String telephone="66666666666";

    private MyLocationStyle myLocationStyle=new MyLocationStyle();
    /**
     * Holds the friends from the last successful fetchFriends; it is only changed inside mHandler,
     * and fetchMarkers reads it from a posted runnable on that same handler.
     */
    private ArrayList<UserEntity> userList;

    /**
     * Values of Message.what that the worker threads send to mHandler.
     */
    private static final int MSG_SUCCESS = 0;// 获取成功的标志
    private static final int MSG_FAILURE = 1;// 获取失败的标志
    private static final int MSG_LOCATION = 2;// 获取位置的标志
    private static final int MSG_REVIEW = 3;// 获取审批的标志

    /**
     * Set by getInfoWindow on the main thread and read by the fetchFriendLocation thread when it
     * builds its request body.
     */
    private String fuuid;//点击好友用户uuid
    /**
     * Turns the epoch-millisecond "time" from the server into text before DateUtils.timeCalculate
     * receives it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//时间格式化

    /**
     * Written by the fetchFriendLocation thread and shown by the MSG_LOCATION branch of mHandler.
     */
    private String distance=null;
    private String timeStr=null;
    private String friendCity=null;

    /**
     * Re-bound by render to views inside the shared infoWindow, so MSG_LOCATION always updates the
     * window that was shown last.
     */
    private TextView friend_info__info;//好友位置时间消息
    private TextView friend_info_distance;//好友距离消息

    /**
     * Inflated on first use and then returned for every marker, so only one info window's contents
     * exist at a time.
     */
    View infoWindow=null;

    /**
     * Remembers the last tapped marker so that onMapClick can hide its window.
     */
    private Marker clickedMarker;

    //主题及主题所用的qos
    private String[] topics;
    /**
     * Parallel to topics: entry i is the QoS for topics[i], and both arrays have the same length
     * as userList.
     */
    private int[] qoss;

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment, so every
     * branch below runs there and may touch views and the map.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case MSG_FAILURE:
                    if(getContext()!=null){
                        Toast.makeText(getContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_SUCCESS:
                    // Example: three friends with uuids a, b and c give topics finder/a, finder/b
                    // and finder/c, each with QoS 0. An empty list leaves userList empty, and then
                    // no markers are fetched and no subscription is made.
                    userList.clear();
                    userList.addAll((ArrayList<UserEntity>) msg.obj);
                    topics = new String[userList.size()];
                    qoss = new int[userList.size()];
                    if(userList.size()>0){
                        for(int i=0;i<userList.size();i++){
                            topics[i]="finder/"+userList.get(i).getUuid();
                            qoss[i]=0;
                        }
                        // Started only after userList is filled, because fetchMarkers keeps only
                        // server entries whose uid matches a friend in userList.
                        new Thread(fetchMarkers).start();
                        // The worker that sent this message can outlive the view, and
                        // onDestroyView sets myMqttSubscribe to null.
                        if (myMqttSubscribe != null) {
                            myMqttSubscribe.initClient(telephone,topics,qoss);
                        }
                    }
                    break;
                case MSG_LOCATION:
                    // Reads the fields that fetchFriendLocation set before posting, not msg.obj.
                    if(timeStr!=null){
                        friend_info__info.setText(friendCity+ " " +timeStr);
                    }else {
                        friend_info__info.setText("位置未知");
                    }
                    if(distance!=null){
                        friend_info_distance.setText(distance);
                    }else {
                        friend_info_distance.setText("距离未知");
                    }
                    break;
                case MSG_REVIEW:
                    openMessageCenter();
                    break;
            }
        }
    };

    /**
     * Loads each friend's most recent location from the server and turns it into map markers.
     */
    Runnable fetchMarkers = new Runnable() {
        @Override
        public void run() {
            try {
                String markersStr = OkHttpHelper.getCookieFragment(getContext(),"/relation/recentlocation");
                // Nothing happens and no message is posted unless code is the string "200". Only
                // IOException and a body that is not JSON are caught.
                if(JSON.parseObject(markersStr).containsKey("code")){
                    if(JSON.parseObject(markersStr).getString("code").equals("200")){
                        JSONArray data = JSON.parseObject(markersStr).getJSONArray("data");
                        // The markers and the map are rebuilt on the main thread, where they are
                        // also read and moved.
                        mHandler.post(() -> {
                            // The list is rebuilt from scratch; each entry ties a friend's uid and
                            // name to the marker drawn for them, and onStart looks entries up by
                            // uid.
                            Users.markerList.clear();
                            for(int i=0;i<data.size();i++){
                                JSONObject markerObject = JSONObject.parseObject(data.getString(i));
                                // Example: server entries for uids a and x with userList [a, b]
                                // give one marker, for a; the break stops at the first matching
                                // friend.
                                for(UserEntity user:userList){
                                    if(markerObject.getString("uid").equals(user.getUuid())){
                                        LatLng latLng = new LatLng(Double.parseDouble(markerObject.getString("lat")), Double.parseDouble(markerObject.getString("lng")));
                                        // The title carries the friend's name and the snippet
                                        // carries their uuid; getInfoWindow and onMarkerClick read
                                        // the snippet back as the uuid.
                                        final Marker marker = aMap.addMarker(new MarkerOptions().position(latLng).title(user.getName()).snippet(user.getUuid()));
                                        marker.setFlat(true);
                                        marker.setIcon(createIcon(user.getName()));
                                        MarkerEntity markerEntity = new MarkerEntity();
                                        markerEntity.setUid(user.getUuid());
                                        markerEntity.setMarker(marker);
                                        markerEntity.setName(user.getName());
                                        Users.markerList.add(markerEntity);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (IOException | JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu below to be called and add the message item.
        setHasOptionsMenu(true);
        uid = UserInfo.getMyUid(getContext());
        telephone = UserInfo.getMyPhone(getContext());
        //验证后台服务是否开启
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(uid!=null){
                    ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    boolean isServiceRunning = false;
                    // Integer.MAX_VALUE puts no limit on how many running services are returned,
                    // so the scan covers all of them.
                    for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if ("com.solrivex.finder.service.MapService".equals(serviceInfo.service.getClassName())) {
                            isServiceRunning = true;
                        }
                    }
                    if (!isServiceRunning) {
                        Intent map_intent = new Intent(getContext(),MapService.class);
                        // From API 26 the service is started as a foreground service; older
                        // versions use a plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            //android8.0以上通过startForegroundService启动service
                            getContext().startForegroundService(map_intent);
                        }else{
                            getContext().startService(map_intent);
                        }
                    }
                }
            }
        }).start();

        // Stores the context in a static field of OkHttpHelper; the request calls in this fragment
        // also pass getContext() directly.
        OkHttpHelper.mContext=getContext();
        userList=new ArrayList<>();
        //监听返回键
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        //初始化自定义点标记和头像
        markerView = inflater.inflate(R.layout.marker_bg, container, false);
        icoView = inflater.inflate(R.layout.layout_name, container, false);
        mapView = root.findViewById(R.id.map);
        // The MapView has to receive onCreate before initLocation calls getMap, and initLocation
        // has to run before MyMqttSubscribe is built, because that constructor receives aMap.
        mapView.onCreate(savedInstanceState);
        Button location_bt = root.findViewById(R.id.location_bt);
        speed = root.findViewById(R.id.speed_textView);
        Button location_share = root.findViewById(R.id.location_share);
        initLocation();
        //订阅消息
        if(myMqttSubscribe==null){
            myMqttSubscribe = new MyMqttSubscribe(getContext(),aMap);
        }
        //回到原点
        location_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the camera to the last own fix at zoom max-3 and clears the focus point
                // and selected uuid ("0"), so the next onStart does not move back to a shared
                // user.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MyLatLng.latLng,aMap.getMaxZoomLevel() - 3));
                MyLatLng.FocusLatLng=null;
                MyLatLng.uuid="0";
            }
        });
        //地图分享
        location_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),ShareActivity.class);
                startActivity(intent);
            }
        });
        return root;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // onOptionsItemSelected finds this item by comparing the same title text, so both strings
        // must stay equal.
        menu.add("消息").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getTitle().equals("消息")){
            Intent intent = new Intent(getContext(), MessageActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 登录失效时提示重新登录，否则开始定位并加载好友
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start, since the stored login data can change while the fragment is
        // stopped.
        uid = UserInfo.getMyUid(getContext());
        // When the login is no longer valid, a dialog that cannot be dismissed leads to
        // LoginActivity; location updates and the friend fetch are not started in that case.
        if(!UserInfo.getMyLoginPass(getContext())){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.outtitle);
            builder.setMessage(R.string.outmessage);
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //创建跳转到下一个页面的intent
                    Intent intent = new Intent(getContext(),LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
            builder.show();
        }else {
            // Paired with stopLocation in onStop, so fixes only arrive while the fragment is
            // visible.
            locationClient.startLocation();
            //判断是否从分享中心返回
            if(MyLatLng.FocusLatLng!=null){
                firstMove=false;
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MyLatLng.FocusLatLng,aMap.getMaxZoomLevel() - 3));//返回后聚焦到分享用户
                if(Users.markerList.size()>0){
                    for (MarkerEntity markerEntity:Users.markerList){
                        if(markerEntity.getUid().equals(MyLatLng.uuid)){
                            markerEntity.getMarker().setPosition(MyLatLng.FocusLatLng);
                            break;
                        }
                    }
                }
            }else {
                firstMove=true;
            }
            // Friends are reloaded on every start. onStop clears all markers, and this chain
            // (MSG_SUCCESS, then fetchMarkers) re-adds them.
            new Thread(fetchFriends).start();
        }
        // Runs whether or not the login is valid; a non-empty result shows the approval dialog.
        if(MyConfig.review){
            reviewMembers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // AMap's MapView must receive the host's lifecycle calls; onPause, onSaveInstanceState and
        // onDestroyView forward the others.
        mapView.onResume();
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // Reuses the existing map object when there is one; otherwise it is taken from mapView.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.setTrafficEnabled(true); // 显示实时路况图层
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 设置地图模式为普通模式
        mUiSettings = aMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false); //不显示默认缩放以及缩放按钮
        mUiSettings.setMyLocationButtonEnabled(false);//不显示默认回到地图位置按钮
        aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
        aMap.setTrafficEnabled(true);// 显示实时路况图层
        myLocationStyle=new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);//定位点随设备方向旋转，视角不跟随
        myLocationStyle.showMyLocation(true);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(MyBitmap.getBitmap(getContext(),R.drawable.ic_my_local_24)));
        myLocationStyle.strokeColor(Color.argb(180, 3, 145, 255));// 设置圆形的边框颜色
        myLocationStyle.strokeWidth(5);// 设置圆形的边框粗细
        myLocationStyle.radiusFillColor(Color.argb(10, 0, 0, 180));// 设置圆形的填充颜色
        aMap.setMyLocationStyle(myLocationStyle);
        // The style must be set before this call so that the own position is drawn with the custom
        // icon and circle colours above.
        aMap.setMyLocationEnabled(true);//启用定位图层
        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapClickListener(this);
        // Starts the camera at a fixed point until the first successful fix moves it, because
        // firstMove is still true at that time.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.904030, 116.407526),aMap.getMaxZoomLevel() - 3));//改变地图状态
        // A new client is made each time the view is created, matching the onDestroy call in
        // onDestroyView.
        locationClient = new AMapLocationClient(getContext());
        AMapLocationClientOption locationOption = getDefaultOption();              //设置定位参数
        locationClient.setLocationOption(locationOption);//给定位客户端对象设置定位参数
        //给定位客户端对象设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    /**
     * 定位监听
     */
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (myMqttSubscribe.reSubscribeMsg) {
                myMqttSubscribe.doClientConnection();
            }
            if (null != location) {
                if (location.getErrorCode() == 0) {
                    LatLng cLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // Only fixes with error code 0 are stored; MyLatLng.latLng is later used by
                    // the location button and by fetchFriendLocation to compute distance.
                    MyLatLng.latLng=cLatLng;
                    MyLatLng.city= location.getCity();
                    if(firstMove){
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cLatLng, aMap.getMaxZoomLevel() - 3));//改变地图状态
                        firstMove=false;
                    }
                    // The speed from the fix is shown as is, in metres per second.
                    speed.setText("速度："+location.getSpeed()+" m/s");
                }else {
                    //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息，详见错误码表。
                    Log.e("AmapError","location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }
            }
        }
    };

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption(){
        // Builds the options for continuous high-accuracy location with address lookup, which
        // supplies MyLatLng.city.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
        mOption.setGpsFirst(false);//可选，设置是否gps优先，只在高精度模式下有效。默认关闭
        mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
        mOption.setInterval(2000);//可选，设置定位间隔。默认为2秒
        mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息。默认是true
        mOption.setOnceLocation(false);//可选，设置是否单次定位。默认是false
        mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
        // This setter is static, so the protocol applies to every location client in the process,
        // not only to mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//可选， 设置网络请求的协议。可选HTTP或者HTTPS。默认为HTTP
        mOption.setSensorEnable(false);//可选，设置是否使用传感器。默认是false
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差
        mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位，默认为true
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);//可选，设置逆地理信息的语言，默认值为默认语言（根据所在地区选择语言）
        return mOption;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }


    @Override
    public void onStop() {
        // MQTT is disconnected and location stopped before the map is cleared; aMap.clear removes
        // every marker, and the next onStart adds them again through fetchFriends and
        // fetchMarkers.
        super.onStop();
        myMqttSubscribe.disconnect();//断开mqtt连接
        if (locationClient != null) {
            locationClient.stopLocation();
        }
        aMap.clear();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView!=null){
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The client is destroyed and the field set to null, so onStop's null check skips it after
        // the view is gone.
        if(null != locationClient){
            locationClient.onDestroy();
            locationClient = null;
        }
        if(myMqttSubscribe!=null){
            //mqtt消息销毁
            myMqttSubscribe = null;
        }
        mapView.onDestroy();
    }
    /**
     * 通过定位的姓名，生成头像
     * @param name 定位的姓名
     * @return 返回生成的头像
     */
    private BitmapDescriptor createIcon(String name) {
        CircleImageView markerImage = markerView.findViewById(R.id.marker_item_icon);
        TextView textView = icoView.findViewById(R.id.ico_name);
        name = name.length() > 1?name.substring(name.length() - 1):name;
        String ico_name = MyBitmap.inputJudge(name)?"某":name;
        textView.setText(ico_name);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        markerImage.setImageBitmap(ViewUtil.convertViewToBitmap(textView));
        return BitmapDescriptorFactory.fromBitmap(ViewUtil.convertViewToBitmap(markerView));
    }

    /**
     * 判断是否安装目标应用程序
     * @param packageName 应用程序包名
     * @return 安装返回true 否者false
     */
    private boolean isInstalled(String packageName) {
        boolean hasInstalled = false;
        List<PackageInfo> packageInfos = getContext().getPackageManager().getInstalledPackages(0);
        if(packageInfos != null) {
            for (PackageInfo packageInfo : packageInfos) {
                if(packageInfo.packageName.equals(packageName)) {
                    hasInstalled = true;
                    break;
                }
            }
        }
        return hasInstalled;
    }

    /**
     * 使用高德地图
     * @param latLng 要跳转到的用户当前定位位置
     */
    private void gotoGaoDeMap(LatLng latLng){
        StringBuffer stringBuffer = new StringBuffer()
                .append("androidamap://route")
                .append("?sourceApplication=applicationName")
                .append("&dlat=").append(latLng.latitude)
                .append("&dlon=").append(latLng.longitude)
                .append("&dname=").append("好友位置")
                .append("&dev=").append(0)
                .append("&m=").append(0)
                .append("&t=").append(0);
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage("com.autonavi.minimap");
        intent.setData(Uri.parse(stringBuffer.toString()));
        startActivity(intent);
    }

    /**
     * 使用百度地图
     * @param latLng 要跳转到的用户当前定位位置
     */
    private void gotoBaiDuMap(LatLng latLng){
        Intent intent = null;
        try {
            // Intent.getIntent parses the whole intent: URI, including scheme and package; a
            // URISyntaxException is only printed. render converts the coordinates with GCJ2BD
            // before calling this.
            intent = Intent.getIntent("intent://map/direction?" +
                    "destination=" + "latlng:" + latLng.latitude +","+latLng.longitude +"|name:" + "好友位置" +        //终点
                    "&mode=driving" +          //导航路线方式
                    "&src=#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");

            getContext().startActivity(intent); //启动调用
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     *使用腾讯地图
     */
    private void gotoTencentMap(LatLng latLng){
        // ACTION_VIEW with no package set, so any app that handles the qqmap scheme can open the
        // route.
        StringBuffer stringBuffer = new StringBuffer()
                .append("qqmap://map/routeplan")
                .append("?type=drive")
                .append("&to=").append("好友位置")
                .append("&tocoord=").append(latLng.latitude)
                .append(",").append(latLng.longitude);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(stringBuffer.toString()));
        startActivity(intent);
    }


    // BD-09 的扰动项用 π*3000/180 作角度系数
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    //百度坐标系 (BD-09) 与 火星坐标系 (GCJ-02)的转换
    //即 百度 转 谷歌、高德
    public static LatLng BD2GCJ(LatLng bd) {
        double x = bd.longitude - 0.0065, y = bd.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double tempLon = z * Math.cos(theta);
        double tempLat = z * Math.sin(theta);
        return new LatLng(tempLat, tempLon);
    }

    //火星坐标系 (GCJ-02) 与百度坐标系 (BD-09) 的转换算法 将 火星坐标系 (GCJ-02) 与百度坐标系 (BD-09) 的转换
    //即谷歌、高德 转 百度
    public static LatLng GCJ2BD(LatLng gj) {
        // Reverses BD2GCJ: adds the perturbation terms in polar form and then the fixed offsets.
        // Example: (0, 0) gives z = 0, so the result is latitude 0.006 and longitude 0.0065.
        double x = gj.longitude, y = gj.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        double tempLon = z * Math.cos(theta) + 0.0065;
        double tempLat = z * Math.sin(theta) + 0.006;
        return new LatLng(tempLat, tempLon);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The layout is inflated once and filled again for every marker by render.
        if(infoWindow==null){
            infoWindow = LayoutInflater.from(getContext()).inflate(R.layout.friend_info,null);
        }
        // fuuid must be set before render, because render starts fetchFriendLocation, which
        // reads fuuid to build its request.
        fuuid=marker.getSnippet();//点击好友用户uuid
        render(marker, infoWindow);
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null here is fine because getInfoWindow already supplies the complete window.
        return null;
    }

    /**
     * 自定义click_info 布局
     * @param marker 自定义的marker
     * @param view click_info的View布局
     */
    private void render(Marker marker, View view) {
        // The field views are re-bound on every render so that the MSG_LOCATION handler writes
        // into this window.
        TextView userName=(TextView) view.findViewById(R.id.friend_info_name);
        friend_info__info=(TextView) view.findViewById(R.id.friend_info__info);
        friend_info_distance=(TextView) view.findViewById(R.id.friend_info_distance);
        LinearLayout goLocation=(LinearLayout) view.findViewById(R.id.friend_info_go);
        userName.setText(marker.getTitle());
        // A new request starts each time the window is drawn, using the fuuid that getInfoWindow
        // has just set.
        new Thread(fetchFriendLocation).start();
        // The listener is replaced on each render and captures this marker. Apps are tried in a
        // fixed order and the first one installed is used; only the second is given converted
        // coordinates.
        goLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInstalled("com.autonavi.minimap")) {     //高德地图
                    gotoGaoDeMap(marker.getPosition());
                } else if (isInstalled("com.baidu.BaiduMap")) {    //百度地图
                    gotoBaiDuMap(GCJ2BD(marker.getPosition()));
                } else if (isInstalled("com.tencent.map")) {   //腾讯地图
                    gotoTencentMap(marker.getPosition());
                } else {
                    Toast.makeText(getContext(),"未找到内置导航软件",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 获取用户最近一次定位信息
     */
    Runnable fetchFriendLocation = new Runnable() {
        @Override
        public void run() {
            String result;
            // The body is built by string concatenation, e.g. {"uuid":"abc"} for fuuid abc.
            String relation = "{\"uuid\":\"" + fuuid + "\"}";
            try {
                result = OkHttpHelper.postCookieFragment(getContext(),"/relation/userlocation",relation);
                if(JSON.parseObject(result).containsKey("code")){
                    if(JSON.parseObject(result).getString("code").equals("200")){
                        JSONObject data = JSON.parseObject(result).getJSONObject("data");
                        if(data!=null){
                            friendCity=data.getString("address");
                            // "time" is parsed as epoch milliseconds, formatted with sdf, and the
                            // result goes to DateUtils.timeCalculate, which can throw
                            // ParseException.
                            timeStr = DateUtils.timeCalculate(sdf.format(Long.parseLong(data.getString("time"))));
                            // Distance is only computed after the device has had at least one
                            // successful fix.
                            if(MyLatLng.latLng!=null){
                                LatLng latLng = new LatLng(Double.parseDouble(data.getString("lat")), Double.parseDouble(data.getString("lng")));
                                distance = PoitDistance.getDistance(MyLatLng.latLng,latLng);
                            }
                        }
                        // MSG_LOCATION is also posted when data is null; the handler then shows
                        // whatever values the fields hold at that moment.
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_LOCATION, data).sendToTarget();
                        }
                    }else {
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }else {
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                }
            } catch (IOException | ParseException | JSONException | NumberFormatException e) {
                if (mHandler != null) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * 将点击消息框隐藏
     * @param latLng 点击的经纬度位置
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // Only the window of the last tapped marker is hidden, and only when it is showing.
        if(clickedMarker!=null&&clickedMarker.isInfoWindowShown()){
            clickedMarker.hideInfoWindow();
        }
    }

    /**
     * 显示对应marker消息
     * @param marker 要点击的marker
     * @return
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // MyLatLng.uuid records the tapped friend's uuid, which onStart uses to find the marker to
        // move to a focus point. Returning true reports the click as handled.
        clickedMarker=marker;
        marker.showInfoWindow();
        MyLatLng.uuid=marker.getSnippet();
        return true;
    }

    /**
     * 获取所有好友列表
     */
    Runnable fetchFriends = new Runnable() {
        @Override
        public void run() {
            String result;
            try {
                if(MyConfig.review){
                    result = OkHttpHelper.getCookieFragment(getContext(),"/relation/allmembersv2");
                }else {
                    result = OkHttpHelper.getCookieFragment(getContext(),"/relation/allmembers");
                }
                if(JSON.parseObject(result).containsKey("code")){
                    if(JSON.parseObject(result).getString("code").equals("200")){
                        // The friends are collected here; the handler puts them in userList when
                        // MSG_SUCCESS arrives, so userList changes only on the main thread.
                        ArrayList<UserEntity> users = new ArrayList<>();
                        JSONArray data = JSON.parseObject(result).getJSONArray("data");
                        for(int i=0;i<data.size();i++){
                            JSONObject friendObject = data.getJSONObject(i);
                            UserEntity user = new UserEntity();
                            user.setUuid(friendObject.getString("fuuid"));
                            user.setName(friendObject.getString("remark"));
                            users.add(user);
                        }
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_SUCCESS, users).sendToTarget();
                        }
                    }else {
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }else {
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                }
            } catch (IOException | JSONException | NullPointerException e) {
                if (mHandler != null) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }

        }
    };

    /**
     * 获取所有加入请求消息
     */
    private void reviewMembers(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = OkHttpHelper.getCookieFragment(getContext(),"/relation/reviewmembers");
                    if(JSON.parseObject(result).containsKey("code")){
                        if(JSON.parseObject(result).getString("code").equals("200")){
                            JSONArray data = JSON.parseObject(result).getJSONArray("data");
                            if(data.size()>0){
                                if (mHandler != null) {
                                    mHandler.obtainMessage(MSG_REVIEW,null).sendToTarget();
                                }
                            }
                        }
                    }
                } catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 新增通知框，提醒有好友申请需要审批
     */
    private void openMessageCenter(){
        // Built from getContext, so it needs the fragment to still be attached when MSG_REVIEW
        // arrives.
        AlertDialog.Builder normalDia = new AlertDialog.Builder(getContext());
        normalDia.setTitle("好友申请通知");
        normalDia.setMessage("您有好友申请待审批，请前往消息中心处理！");
        normalDia.setPositiveButton("去审批", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), MessageActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        // The negative button does nothing extra, and the dialog cannot be cancelled, so one of
        // the two buttons must be pressed to close it.
        normalDia.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        normalDia.setCancelable(false);
        normalDia.show();
    }

}
