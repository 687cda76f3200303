/*
 * Shows the user's order change records from /orders/info in a pull-to-refresh list. loadRunnable
 * fetches and maps the records on a worker thread, and mHandler then copies them into recordList
 * on the main thread and calls refreshComplete. The list view and adapter are set up only on the
 * first successful load. Later loads, including each pull through onRefresh, reuse the same
 * runnable and only pass new data to the adapter.
 */
package com.solrivex.finder.ui.vip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class RecordActivity extends AppCompatActivity implements RefreshListView.IRefreshListener {

    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    private RefreshListView listview;
    private RecordAdapter adapter;
    /**
     * Only the handler's main-thread code changes this list. Worker threads build a separate list
     * and pass it in msg.obj.
     */
    private ArrayList<RecordEntity> recordList;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS: {
                    // The fetched list replaces the old contents, so entries missing from the
                    // server reply disappear on the next load.
                    final ArrayList<RecordEntity> list = (ArrayList<RecordEntity>) msg.obj;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //更新到列表（只在主线程里改列表）
                            recordList.clear();
                            recordList.addAll(list);
                            showList(recordList);
                            listview.refreshComplete();
                        }
                    });
                    break;
                }
                // listview is assigned only in showList, so before the first successful load it is
                // still null, which this check covers.
                case MSG_FAILURE: {
                    if(getApplicationContext()!=null){
                        Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    if(listview!=null){
                        listview.refreshComplete();
                    }
                    break;
                }
            }
        }
    };

    /**
     * 加载变更记录
     */
    Runnable loadRunnable = new Runnable()  {
        @Override
        public void run() {
            // A JSONException from bad JSON is caught together with IOException, so both lead to
            // MSG_FAILURE.
            try {
                runListTask();
            } catch (IOException | JSONException e) {
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    private void runListTask() throws IOException {
        String result= OkHttpHelper.getCookieActivity("/orders/info");
        // A body without a code key sends no message at all.
        if(JSON.parseObject(result).containsKey("code")){
            if(JSON.parseObject(result).getString("code").equals("200")){
                ArrayList<RecordEntity> list = new ArrayList<>();
                JSONArray data= JSON.parseObject(result).getJSONArray("data");
                for(int i=0;i<data.size();i++){
                    JSONObject obj=JSONObject.parseObject(data.getString(i));
                    String name=obj.getString("title");
                    int count=obj.getInteger("count");
                    String unit=obj.getString("unit");
                    String endTime=obj.getString("endTime");
                    Date createTime=obj.getDate("createTime");
                    int type=obj.getInteger("type");
                    RecordEntity recordEntity=new RecordEntity();
                    // A positive type shows its own expiry date and a plus sign on the count; for
                    // example, count 1 with unit "年" gives "+1年". A type of zero or below shows
                    // the shared membership expiry text and "1年".
                    if(type>0){
                        recordEntity.setName(name);
                        recordEntity.setEndTime("有效期至："+DateUtils.getDateFromString(endTime));
                        recordEntity.setCreateTime("购买日期："+DateUtils.dateToString(createTime));
                        recordEntity.setCount("+"+count+unit);
                    }else {
                        recordEntity.setName(name);
                        recordEntity.setEndTime("有效期至：同会员有效期");
                        recordEntity.setCreateTime("购买日期："+DateUtils.dateToString(createTime));
                        recordEntity.setCount(count+unit);
                    }
                    list.add(recordEntity);
                }
                //更新界面
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();
                }
            }else {
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        //初始化ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("变更记录");
        actionBar.setHomeButtonEnabled(true); //设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The list is created before the load thread starts, so the handler always finds it set.
        recordList=new ArrayList<>();
        // Unlike PayActivity, this screen gives OkHttpHelper the application context.
        OkHttpHelper.mContext =getApplicationContext();
        new Thread(loadRunnable).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            //处理导航栏按钮点击
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showList(ArrayList<RecordEntity> recordList){
        if (adapter==null){
            // The list view is looked up here rather than in onCreate, so it and its refresh
            // listener exist only after the first successful load.
            listview = (RefreshListView) findViewById(R.id.recordactivity_listview);
            listview.setIRefreshListener(RecordActivity.this);
            adapter = new RecordAdapter(this, recordList);
            listview.setAdapter(adapter);
        }else {
            // Later loads pass the same recordList, already refilled, to the adapter.
            adapter.onDataChange(recordList);
        }
    }

    @Override
    public void onRefresh() {
        // Each pull starts a new thread with the same runnable, and the handler ends the refresh
        // on success or failure.
        new Thread(loadRunnable).start();
    }
}
