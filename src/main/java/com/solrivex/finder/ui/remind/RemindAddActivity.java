/*
 * Lets the user pick a point on a map for an enter-and-leave area reminder, then sends it to the
 * server. The point can come from intent extras, from a single location fix, from a map tap, from
 * a keyword POI search result or from the camera target after a pan. Each of these writes poitLat,
 * poitLng and poitName and moves one shared marker. Reverse geocoding fills in the name when only
 * coordinates are known. mHandler brings search results and the server reply back to the main
 * thread, where results fill the list and a successful save closes the screen.
 */
package com.solrivex.finder.ui.remind;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.utils.MyBitmap;
import com.solrivex.finder.utils.OkHttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RemindAddActivity extends AppCompatActivity implements PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener, RefreshListView.IRefreshListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener {

    /**
     * Message codes read by mHandler: MSG_SUCCESS carries fresh search results, MSG_FAILURE shows
     * the failure toast and MSG_REMIND closes the activity after a successful save.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    private static final int MSG_REMIND = 2;
    private String keyWord = "";
    private String poitName;
    private String fName;
    private String fUuid;

    /**
     * Boxed so that null means no point has been chosen yet; onLocationChanged checks poitLat for
     * null to decide whether the location fix may set the point.
     */
    private Double poitLng;
    private Double poitLat;

    private EditText mSearchText;// 输入搜索关键字
    private MapView mapView;
    private RefreshListView listview;
    private UiSettings mUiSettings;//定义一个UiSettings对象
    private PoiSearch poiSearch;// POI搜索
    private PoiResult poiResult; // poi返回的结果
    private PoiSearch.Query query;// Poi查询条件类
    private LatLonPoint lp = new LatLonPoint(39.993743,116.472995);
    private GeocodeSearch geocoderSearch;
    private List<PoiItem> poiItems;// poi数据
    private TextView btn_search;
    private RelativeLayout poi_detail;
    private AMap aMap;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    /**
     * The single marker for the chosen point; it is created once by addMark and then only moved
     * and retitled.
     */
    private Marker marker;
    /**
     * The last marker the user tapped, kept so a later map tap can hide its info window.
     */
    private Marker clickedMarker;

    private ArrayList<RemindEntity> remindList;
    private RemindAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_add);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("返回");
        actionBar.setHomeButtonEnabled(true);//可点击
        actionBar.setDisplayHomeAsUpEnabled(true);//设置返回箭头

        remindList = new ArrayList<>();
        OkHttpHelper.mContext = this;

        Intent intent = getIntent();
        fUuid = intent.getStringExtra("uuid");
        fName = intent.getStringExtra("name");
        poitName =  intent.getStringExtra("poi");
        // Coordinates arrive as strings; when both are present, the marker is placed right away
        // and the location fix below is ignored.
        String lat = intent.getStringExtra("lat");
        if (lat !=  null) {
            poitLat = Double.valueOf(lat);
        }
        String lng = intent.getStringExtra("lng");
        if (lng !=  null) {
            poitLng = Double.valueOf(lng);
        }

        btn_search = (TextView)findViewById(R.id.btn_search);
        mSearchText = (EditText) findViewById(R.id.input_edittext);
        poi_detail = (RelativeLayout)findViewById(R.id.poi_detail);
        listview = findViewById(R.id.poi_listview);
        mapView = (MapView) findViewById(R.id.mapRemind);
        mapView.onCreate(savedInstanceState);

        // initLocation must run before addMark, because it creates aMap and geocoderSearch, which
        // addMark uses.
        initLocation();
        locationClient.startLocation();

        if (poitLat != null) {
            addMark();
        }

        // The button only acts while it reads 取消: it hides the result panel and restores the 搜索
        // label.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        if ("取消".equals(btn_search.getText().toString())) {
                            poi_detail.setVisibility(View.GONE);
                            btn_search.setText("搜索");
                        }
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // On the first edit the result panel opens and the button turns into a cancel
                // button.
                if (poi_detail.getVisibility() != View.VISIBLE) {
                    btn_search.setText("取消");
                    poi_detail.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A new search starts after every change to the text.
                doSearchQuery();
            }
        });
    }

    /**
     * The first call creates the adapter and wires item clicks and pull-to-refresh; later calls
     * only hand the adapter the list again.
     */
    private void showList(ArrayList<RemindEntity> remindList) {
        if (adapter == null) {
            listview = (RefreshListView) findViewById(R.id.poi_listview);
            listview.setOnItemClickListener(this);
            listview.setIRefreshListener(this);

            adapter = new RemindAdapter(this, remindList);
            listview.setAdapter(adapter);
        } else {
            adapter.onDataChange(remindList);
        }
    }

    @Override
    public void onResume() {//调用MapView的onResume()方法
        super.onResume();
        mapView.onResume();

    }
    private void addMark(){
        // poitName must be non-null here; an empty name means only coordinates are known, so a
        // reverse geocode within 200 metres fetches a name that onRegeocodeSearched writes onto
        // the marker.
        if (poitName.isEmpty()) {
            LatLonPoint latLonPoint = new LatLonPoint(poitLat, poitLng);
            // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
        }
        // 添加标
        LatLng markerPosition = new LatLng(poitLat, poitLng);

        // The marker is assigned before any geocode reply can arrive, because that reply comes
        // through a callback and onRegeocodeSearched uses marker.
        marker = aMap.addMarker(new MarkerOptions().position(markerPosition).title(poitName));
        marker.setFlat(true);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                .decodeResource(getResources(), R.drawable.poit)));
        marker.showInfoWindow();
        // The zoom is three steps below the map maximum; with a maximum of 19, for example, the
        // camera ends at zoom 16.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, aMap.getMaxZoomLevel() - 3));
    }

    //定位客户端
    public AMapLocationClient locationClient = null;
    //声明定位回调监听器
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // The fix only sets the point while none is chosen, so a point from the intent or from
            // an earlier tap is kept.
            if (location != null) {
                if (location.getErrorCode() == 0) {
                    if (poitLat == null) {
                        poitLat = location.getLatitude(); // 获取纬度
                        poitLng = location.getLongitude(); // 获取经度
                        // The option asks for an address, so the point gets a name at once and
                        // addMark skips the reverse geocode whenever that address is non-empty.
                        poitName = location.getAddress();
                        addMark();

                        LatLng latLng = new LatLng(poitLat,poitLng);
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getMaxZoomLevel() - 3));
                    }
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("AmapError", "location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }
            }
        }
    };

    //声明AMapLocationClientOption对象
    public AMapLocationClientOption locationOption = null;

    private void initLocation() {

        // The map is fetched only once; the same aMap is used by every later call in this
        // activity.
        if (aMap == null) {
            aMap = mapView.getMap();

        }
        aMap.setTrafficEnabled(true);// 显示实时交通状况
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);

        mUiSettings = aMap.getUiSettings();//实例化UiSettings类对象
        mUiSettings.setZoomControlsEnabled(false);//隐藏缩放按钮
        mUiSettings.setMyLocationButtonEnabled(false); //隐藏默认的定位按钮

        aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
        aMap.setTrafficEnabled(true);// 显示实时交通状况

        myLocationStyle = new MyLocationStyle();
        // Shows the device position without moving the camera to it, so the camera keeps following
        // the chosen marker.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        myLocationStyle.showMyLocation(true);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(MyBitmap.getBitmap(getApplicationContext(), R.drawable.ic_my_local_24)));

        myLocationStyle.strokeColor(Color.argb(180, 3, 145, 255));
        myLocationStyle.strokeWidth(5);
        myLocationStyle.radiusFillColor(Color.argb(10, 0, 0, 180));

        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);

        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
        aMap.setOnCameraChangeListener(this);

        // The client is only set up here; onCreate starts it right after this method returns.
        locationClient = new AMapLocationClient(getApplicationContext());//初始化定位
        locationOption = getDefaultOption();
        locationClient.setLocationOption(locationOption);

        locationClient.setLocationListener(locationListener);
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * Builds a one-shot, high-accuracy request that returns an address and waits up to 30 seconds
     * for the network.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        mOption.setGpsFirst(false);//设置不优先使用gps
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间为30秒
        mOption.setInterval(2000);//设置定位间隔为2秒
        mOption.setNeedAddress(true);//设置返回逆地理地址信息
        mOption.setOnceLocation(true);//设置单次定位
        mOption.setOnceLocationLatest(false);//设置不等待wifi刷新
        // This setter is static, so the protocol is set on the class and not on mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议为HTTP
        mOption.setSensorEnable(false);//设置不使用传感器
        mOption.setWifiScan(true); //设置开启wifi扫描
        mOption.setLocationCacheEnable(true); //设置使用缓存定位
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);//设置逆地理信息的语言为默认语言
        return mOption;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("确定").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Confirming does not finish at once: the save runs on a background thread, and the
        // activity closes only when mHandler receives MSG_REMIND.
        if (item.getTitle() != null && item.getTitle().equals("确定")) {
            Thread newThread = new Thread(runnable);
            newThread.start();//启动线程
            return super.onOptionsItemSelected(item);
        }
        // The action bar arrow, enabled in onCreate, closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {//点击了返回按钮
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Location updates stop while the screen is hidden.
        if (locationClient != null)
            locationClient.stopLocation();//停止定位

        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //销毁定位客户端
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
        aMap.clear();
        mapView.onDestroy();
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // Each call builds a new query object, and onPoiSearched only accepts a result whose query
        // equals this latest one, so replies to older keystrokes are dropped.
        keyWord = mSearchText.getText().toString().trim();

        query = new PoiSearch.Query(keyWord, "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域
        // At most 10 POIs from the first page reach the list; no further pages are requested.
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页

        // lp is set when it is declared and nothing in this class clears it, so the search always
        // runs.
        if (lp != null ) {
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();// 异步搜索
        }
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    // 取得第一页的poiitem数据，页数从数字0开始
                    poiItems = poiResult.getPois();
                    //获取搜索后POI集合

                    remindList.clear();
                    if (poiItems != null && poiItems.size()>0){

                        for (PoiItem poi : poiItems) {
                            RemindEntity remind = new RemindEntity();

                            remind.setTitle(poi.getTitle());
                            remind.setSubTitle(poi.getAdName());
                            // Each entry keeps its coordinates so that a tap on the row can move
                            // the marker without another lookup.
                            remind.setLat(poi.getLatLonPoint().getLatitude());
                            remind.setLng(poi.getLatLonPoint().getLongitude());
                            remindList.add(remind);
                        }
                    }

                    if (mHandler != null){
                        // The search callback hands the list to mHandler, which calls showList on
                        // the main thread.
                        mHandler.obtainMessage(MSG_SUCCESS, remindList).sendToTarget();
                    }
                }
            }
        }

    }


    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When no marker exists yet, the item is placed with its title as the name, so addMark
        // starts no reverse geocode.
        RemindEntity rmd = (RemindEntity) listview.getItemAtPosition(position);
        if ( marker == null) {
            poitLat = rmd.getLat();
            poitLng = rmd.getLng();
            poitName = rmd.getTitle();
            addMark();
        }else {
            poitLat = rmd.getLat();
            poitLng = rmd.getLng();
            poitName = rmd.getTitle();
            LatLng markerPosition = new LatLng(poitLat, poitLng);
            marker.setPosition(markerPosition);
            marker.setTitle(rmd.getTitle());
            marker.setSnippet(rmd.getSubTitle());
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, aMap.getMaxZoomLevel() - 3));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Hides the info window opened by the last marker tap and closes the search panel before
        // the point moves.
        if (clickedMarker != null && clickedMarker.isInfoWindowShown()) {
            clickedMarker.hideInfoWindow();
        }
        if ( poi_detail.getVisibility() == View.VISIBLE) {
            poi_detail.setVisibility(View.GONE);
        }

        poitLat = latLng.latitude;
        poitLng = latLng.longitude;
        // The first tap creates the marker with an empty name, which makes addMark look up the
        // address for the tapped spot.
        if (marker == null) {
            poitName = "";
            addMark();
            return;
        }

        // For later taps the name is refreshed through a reverse geocode, and the marker moves to
        // the tap at once while the reply is pending.
        LatLonPoint latLonPoint = new LatLonPoint(poitLat, poitLng);
        // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求

        marker.setPosition(latLng);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getMaxZoomLevel() - 3));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true marks the tap as handled here; the tapped marker is remembered so
        // onMapClick can hide its window.
        clickedMarker = marker;
        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh loads nothing new and only ends the refreshing state.
        listview.refreshComplete();
    }

    /**
     * 处理poi搜索结果和添加提醒结果的消息。
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SUCCESS:
                    // The list is updated through a second post, so the adapter change runs after
                    // the current message has been handled.
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Reads the remindList field, which is the same list the message
                            // carries as its object.
                            showList(remindList);
                            listview.refreshComplete();
                        }
                    });
                    break;
                case MSG_FAILURE:
                    Toast.makeText(getApplicationContext(), "添加位置提醒失败", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_REMIND:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // A reply replaces both the saved name and the marker title, so the name that gets posted
        // is the last address received.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                poitName = result.getRegeocodeAddress().getFormatAddress();
                marker.setTitle(result.getRegeocodeAddress().getFormatAddress());
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // 当地图在拖动的时候 回调这个方法
    }

    /**
     * At the end of every camera move the marker, once placed, snaps to the camera target, which
     * becomes the chosen point, and a reverse geocode renames it.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (marker == null) {
            return;
        }
        marker.setPosition(cameraPosition.target);
        poitLat = marker.getPosition().latitude;
        poitLng = marker.getPosition().longitude;

        LatLonPoint latLonPoint = new LatLonPoint(poitLat, poitLng);
        // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * Runs off the main thread because the HTTP call blocks, and reports only through mHandler
     * messages.
     */
    final Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // 字符串字段经过JSON转义，避免引号等字符破坏请求体
            String postBody = "{\"fuuid\":" + JSON.toJSONString(String.valueOf(fUuid)) + ",\"fname\":" + JSON.toJSONString(String.valueOf(fName)) + ",\"title\":\"进入和离开区域提醒\",\"type\":1,"+
                    "\"poitName\":" + JSON.toJSONString(String.valueOf(poitName)) + ",\"poitLat\":" + String.valueOf(poitLat) + ",\"poitLng\":" + String.valueOf(poitLng) + ",\"radius\":500}";

            try {
                String retString = OkHttpHelper.postCookieActivity("/remind/add",postBody);
                // Only a code of "200" counts as success; a reply without a code or with any other
                // code sends MSG_FAILURE.
                if (JSON.parseObject(retString).containsKey("code")) {
                    String code = JSON.parseObject(retString).getString("code");
                    if(code.equals("200")){
                        mHandler.obtainMessage(MSG_REMIND).sendToTarget();
                    }else {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();

                    }
                }else
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
            } catch (IOException | JSONException | NullPointerException e) {
                // A network error or a reply that is not JSON shows the same failure toast as a
                // rejected request.
                mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                e.printStackTrace();
            }
        }
    };
}
