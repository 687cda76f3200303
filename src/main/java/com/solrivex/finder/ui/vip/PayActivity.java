/*
 * Shows the user's membership status and yearly price, and lets them buy a year through one of two
 * payment SDKs. Each network call runs on its own new thread and reports back to mHandler by
 * message code, and mHandler updates the views on the main thread. The fields endTime, vip, price
 * and orderId are written by those worker threads and read by the handler and the purchase dialog.
 * A purchase goes from showMapDialog to payRunnable or wxPay, which store a fresh orderId. The
 * result then reaches updateVip, from the PayTask result or from onResume when Users.vip is set,
 * or reaches deleteOrder when the PayTask status is not success.
 */
package com.solrivex.finder.ui.vip;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.google.zxing.integration.android.IntentIntegrator;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.map.ui.home.Users;
import com.solrivex.finder.utils.AESEncrypt;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UUID;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;
import java.util.Map;

/**
 * 会员中心界面
 */
public class PayActivity extends AppCompatActivity {

    /**
     * These are message codes for mHandler. SDK_PAY_FLAG below is handled in the same switch, so
     * all four values must differ.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    private static final int MSG_PRICE = 2;

    private IWXAPI api;
    /**
     * This is the expiry string from the server. It is filled by vipRunnable or updateVip and
     * formatted by DateUtils in the MSG_SUCCESS branch.
     */
    private String endTime="";
    private boolean vip=false;
    /**
     * This value is shown and sent in orders until priceRunnable replaces it with the server
     * price. A purchase started before that finishes sends this default.
     */
    private String price="168.00";
    /**
     * Holds the order id of the latest payment attempt. payRunnable and wxPay overwrite it, and
     * onResume and a non-success PayTask result read it.
     */
    private String orderId="0";
    /**
     * Holds the last payment response object from /wxpay/orderinfo, which wxPay copies into its
     * PayReq.
     */
    private JSONObject data;
    private TextView vipInfo;
    private TextView productBuy;
    private TextView productPrice;
    /**
     * A new dialog is built on each tap of productBuy, so a submit button disabled in one dialog
     * starts enabled in the next.
     */
    private Dialog bgSetDialog;

    private static final int SDK_PAY_FLAG = 3;

    /**
     * Receives results from the worker threads. The handler is created during field initialization
     * on the main thread, so every branch runs there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS: {
                    // Posts the view update again as a Runnable to this same handler, so it runs
                    // on a later pass of the main loop. The text comes from the vip and endTime
                    // fields, not from msg.obj.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When vip is true, a true compareTime(endTime) shows the formatted
                            // date with the expiry suffix, otherwise the expired text, and the buy
                            // button switches to renewal. When vip is false, only the status text
                            // is set.
                            if (vip) {
                                if (DateUtils.compareTime(endTime)) {
                                    vipInfo.setText( DateUtils.getDateFromString(endTime)+"到期");
                                } else {
                                    vipInfo.setText("已过期");
                                }
                                productBuy.setText("立即续费");
                            } else {
                                vipInfo.setText("未开通");
                            }
                        }
                    });
                    break;
                }

                case MSG_PRICE:{
                    // For example, a price of "168.00" is shown as "¥168.00/年".
                    productPrice.setText("¥"+price+"/年");
                    break;
                }
                case MSG_FAILURE: {
                    Toast.makeText(getApplicationContext(), "开通会员失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                }
                case SDK_PAY_FLAG: {
                    // msg.obj is the Map returned by PayTask.payV2 in payRunnable, and PayResult
                    // reads the result text and status code from it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success, the result text is JSON whose nested response member is
                        // itself a JSON string holding out_trade_no. That order id is confirmed
                        // through updateVip. Any other status deletes the order held in the
                        // orderId field instead of a parsed one.
                        JSONObject jres=JSON.parseObject(resultInfo);
                        JSONObject results=JSON.parseObject(jres.getString("alipay_trade_app_pay_response"));
                        String orderId=results.getString("out_trade_no");
                        updateVip(orderId);
                    } else {
                        // 支付未成功，删除订单
                        deleteOrder(orderId);
                    }
                    break;
                }
            }
        }
    };

    /**
     * 用户信息以及用户权限数据,VIP数据更新
     */
    Runnable vipRunnable = new Runnable()  {
        @Override
        public void run() {
            // GETs /vips/info through OkHttpHelper. A 200 code with at least one record sets vip
            // and takes endTime from the first record, and an empty list clears vip. Any other
            // code sends MSG_FAILURE, and a body without a code key sends nothing.
            try {
                String result= OkHttpHelper.getCookieActivity("/vips/info");
                if(JSON.parseObject(result).containsKey("code")){
                    if(JSON.parseObject(result).getString("code").equals("200")){
                        JSONArray data= JSON.parseObject(result).getJSONArray("data");
                        if(data.size() > 0){
                            JSONObject obj=JSONObject.parseObject(data.getString(0));
                            endTime=obj.getString("endTime");
                            vip=true;
                        }else {
                            vip=false;
                        }
                        //更新界面
                        if(mHandler!=null){
                            // endTime goes along as msg.obj, but the MSG_SUCCESS branch reads the
                            // fields directly.
                            mHandler.obtainMessage(MSG_SUCCESS, endTime).sendToTarget();
                        }
                    }else {
                        if(mHandler!=null){
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }
            } catch (IOException e) {
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * 线程价格信息获取
     */
    Runnable priceRunnable=new Runnable()  {
        @Override
        public void run() {
            try {

                // Asks for product finder_001. The first record's price is formatted to two
                // decimals before it is stored and sent as MSG_PRICE; for example, 168.0 becomes
                // "168.00".
                String result= OkHttpHelper.postCookieActivity("/product/info","{\"pid\":\"finder_001\"}");
                if(JSON.parseObject(result).containsKey("code")){
                    if(JSON.parseObject(result).getString("code").equals("200")){
                        JSONArray data= JSON.parseObject(result).getJSONArray("data");
                        // An empty product list counts as a failure, the same as a non-200 code or
                        // an IOException.
                        if(data.size()>0){
                            JSONObject obj=JSONObject.parseObject(data.getString(0));
                            price=String.format("%.2f",obj.getFloatValue("price"));
                            if(mHandler!=null){
                                mHandler.obtainMessage(MSG_PRICE, price).sendToTarget();
                            }
                        }else {
                            if(mHandler!=null){
                                mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                            }
                        }
                    }else {
                        if(mHandler!=null){
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }
            } catch (IOException e) {
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * 支付宝下单
     */
    Runnable payRunnable=new Runnable()  {
        @Override
        public void run() {
            try {
                // Each attempt gets a new order id, kept in the field, so a later non-success
                // PayTask result deletes this order.
                orderId=UUID.generateOrderId();
                //加密后订单信息
                String encryptCryptPass = AESEncrypt.encrypt("order"+"|"+orderId+"|"+"1"+"|"+"年"+"|"+0);
                // The encrypted pipe-joined token goes in the encrypt member next to the order
                // fields. price is inserted unquoted as a JSON number, for example "price":168.00,
                // and the device value ZFB differs from the WX sent by wxPay.
                String result= OkHttpHelper.postCookieActivity("/alipay/orderinfo","{\"orderId\":\""+orderId+"\",\"title\":\"找你会员年费\",\"comment\":\"找你会员1年\",\"count\":1,\"unit\":\"年\",\"price\":"+price+",\"device\":\"ZFB\",\"encrypt\":\""+encryptCryptPass+"\"}");
                if(JSON.parseObject(result).containsKey("code")){
                    if(JSON.parseObject(result).getString("code").equals("200")){
                        // On a 200 code, data is the order string handed unchanged to
                        // PayTask.payV2.
                        String orderInfo= JSON.parseObject(result).getString("data");
                        // payV2 is a blocking call, so it runs on yet another thread. Its result
                        // Map comes back through mHandler as SDK_PAY_FLAG.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PayActivity.this);
                                Map<String, String> result = alipay.payV2(orderInfo, true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };

                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }else {
                        if(mHandler!=null){
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }
            } catch (IOException e) {
                if(mHandler!=null){
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        //初始化ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("会员中心");
        actionBar.setHomeButtonEnabled(true); //设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The static OkHttpHelper.mContext is assigned here, before getVipInfo and getPriceInfo
        // start their requests through OkHttpHelper.
        OkHttpHelper.mContext =this;

        //初始化控件
        TextView vipUser = findViewById(R.id.vip_name);
        vipInfo = findViewById(R.id.vip_info2);
        productBuy=findViewById(R.id.product_buy);
        productPrice=findViewById(R.id.product_price);
        TextView questionVip = findViewById(R.id.open_vip_question);

        vipUser.setText(UserInfo.getMyName(getApplicationContext()));
        // Both requests run at the same time on separate threads, so MSG_SUCCESS and MSG_PRICE can
        // arrive in either order.
        getVipInfo();
        getPriceInfo();

        productBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapDialog();
            }
        });
        questionVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToMail();
            }
        });

        // The IWXAPI is only used by the purchase dialog and wxPay, which a tap starts after
        // onCreate has set it.
        api = WXAPIFactory.createWXAPI(this, MyConfig.wxAppID);
        api.registerApp(MyConfig.wxAppID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The added item has no id, so onOptionsItemSelected matches it by its title text.
        menu.add("变更记录").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if((item.getTitle()!=null)){
            if(item.getTitle().equals("变更记录")){
                // IntentIntegrator.initiateScan launches the capture activity it is given, so this
                // opens RecordActivity.
                new IntentIntegrator(this)
                        .setCaptureActivity(RecordActivity.class) // 设置自定义的activity
                        .initiateScan(); // 初始化扫描
                return super.onOptionsItemSelected(item);
            }
        }
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes this screen.
        if(item.getItemId() == android.R.id.home){
            //处理导航栏按钮点击
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Users.vip is a static flag set outside this class. When it is true on resume, the
        // current orderId is confirmed with the server, and the flag is cleared so later resumes
        // do not repeat the call.
        if(Users.vip){
            updateVip(orderId);
            Users.vip=false;
        }
    }

    private void getVipInfo(){
        new Thread(vipRunnable).start();
    }

    private void getPriceInfo(){
        new Thread(priceRunnable).start();
    }

    /**
     * 后台更新会员信息
     * @param oId
     */
    private void updateVip(String oId){
        // Posts the order id to /alipay/update. A 200 code carries the new endTime in data, which
        // sets vip and refreshes the status view. Any other code, or an IOException, sends
        // MSG_FAILURE.
        Runnable updateRunnable=new Runnable()  {
            @Override
            public void run() {
                try {
                    String result= OkHttpHelper.postCookieActivity("/alipay/update","{\"orderId\":\""+oId+"\"}");
                    if(JSON.parseObject(result).containsKey("code")){
                        if(JSON.parseObject(result).getString("code").equals("200")){
                            JSONObject data=JSON.parseObject(result).getJSONObject("data");
                            endTime=data.getString("endTime");
                            vip=true;
                            if(mHandler!=null){
                                mHandler.obtainMessage(MSG_SUCCESS, endTime).sendToTarget();
                            }
                        }else {
                            if(mHandler!=null){
                                mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                            }
                        }
                    }
                } catch (IOException e) {
                    if(mHandler!=null){
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                    e.printStackTrace();
                }
            }
        };
        new Thread(updateRunnable).start();
    }

    private void deleteOrder(String oId){
        // Posts the order id to /orders/delete and ignores the reply. An IOException is only
        // printed, and nothing reaches the UI.
        Runnable deleteRunnable=new Runnable()  {
            @Override
            public void run() {
                try {
                    String result= OkHttpHelper.postCookieActivity("/orders/delete","{\"orderId\":\""+oId+"\"}");
                    if(JSON.parseObject(result).containsKey("code")){
                        if(JSON.parseObject(result).getString("code").equals("200")){

                        }else {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(deleteRunnable).start();
    }

    private void showMapDialog() {
            // Builds a bottom sheet with the current price and two payment choices.
            bgSetDialog = new Dialog(this, R.style.BottomDialogStyle);
            View viewDialog = LayoutInflater.from(this).inflate(R.layout.pay_method, null);
            TextView pay_method_price = (TextView)viewDialog.findViewById(R.id.pay_method_price);
            LinearLayout pay_group_zfb = (LinearLayout) viewDialog.findViewById(R.id.pay_group_zfb);
            LinearLayout pay_group_wx = (LinearLayout) viewDialog.findViewById(R.id.pay_group_wx);
            RadioButton pay_radioButton_zfb = (RadioButton) viewDialog.findViewById(R.id.pay_radioButton_zfb);
            RadioButton pay_radioButton_wx = (RadioButton) viewDialog.findViewById(R.id.pay_radioButton_wx);
            TextView pay_method_submit = (TextView)viewDialog.findViewById(R.id.pay_method_submit);

            // Shows the price without the "/年" suffix, using whatever value the field holds at
            // this moment.
            pay_method_price.setText("¥"+price);

            // Each row layout and each radio button checks its own option and unchecks the other,
            // so at most one option is checked.
            pay_group_zfb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay_radioButton_zfb.setChecked(true);
                    pay_radioButton_wx.setChecked(false);
                }
            });

            pay_radioButton_zfb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay_radioButton_zfb.setChecked(true);
                    pay_radioButton_wx.setChecked(false);
                }
            });

            pay_group_wx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay_radioButton_zfb.setChecked(false);
                    pay_radioButton_wx.setChecked(true);
                }
            });
            pay_radioButton_wx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay_radioButton_zfb.setChecked(false);
                    pay_radioButton_wx.setChecked(true);
                }
            });

        pay_method_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止快速连续点击下单
                pay_method_submit.setEnabled(false);
                // If neither option is checked, the else branch runs, so the WeChat route is what
                // happens by default.
                if(pay_radioButton_zfb.isChecked()){
                    new Thread(payRunnable).start();
                }else {
                    // The value from getWXAppSupportAPI is compared with the fixed threshold
                    // below.
                    int wxSdkVersion = api.getWXAppSupportAPI();
                    // 微信支持的SDK版本过低或未安装时提示使用支付宝
                    if (wxSdkVersion >= 620823808) {
                        wxPay();
                    } else {
                        Toast.makeText(PayActivity.this,"未安装微信，请使用支付宝支付", Toast.LENGTH_LONG).show();
                    }
                }
                // The dialog closes right after the order thread starts, whatever the outcome.
                // Results arrive later through mHandler or onResume.
                bgSetDialog.dismiss();
            }
        });

        bgSetDialog.setContentView(viewDialog);
            Window dialogWindow = bgSetDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.BottomDialogAnimation);
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bgSetDialog.show();
    }

    /**
     * 微信支付
     */
    private void wxPay(){
        // Follows the same order flow as payRunnable, but uses device WX and the /wxpay/orderinfo
        // endpoint. The order id is also copied into the static Users.orderId.
        Runnable wxRunnable=new Runnable()  {
            @Override
            public void run() {
                try {
                    //订单号
                    orderId= UUID.generateOrderId();
                    Users.orderId=orderId;
                    //加密后订单信息
                    String encryptCryptPass = AESEncrypt.encrypt("order"+"|"+orderId+"|"+"1"+"|"+"年"+"|"+0);
                    // For example, with price "168.00" the body contains "price":168.00 and
                    // "device":"WX", next to the new orderId and the encrypted token.
                    String orderJson="{\"orderId\":\""+orderId+"\",\"title\":\"找你会员年费\",\"comment\":\"找你会员1年\",\"count\":1,\"unit\":\"年\",\"price\":"+price+",\"device\":\"WX\",\"encrypt\":\""+encryptCryptPass+"\"}";
                    Log.i("runcare",orderJson);
                    String result= OkHttpHelper.postCookieActivity("/wxpay/orderinfo",orderJson);
                    Log.i("runcare",result);
                    if(JSON.parseObject(result).containsKey("code")){
                        if(JSON.parseObject(result).getString("code").equals("200")){
                            data= JSON.parseObject(result).getJSONObject("data");
                            // The PayReq fields are copied one for one from the server's data
                            // object. sendReq returns without the payment outcome, and this class
                            // only learns of it through Users.vip in onResume.
                            PayReq request = new PayReq();
                            request.appId = data.getString("appId");
                            request.partnerId = data.getString("partnerId");
                            request.prepayId= data.getString("prepayId");
                            request.packageValue = data.getString("packageValue");
                            request.nonceStr= data.getString("nonceStr");
                            request.timeStamp= data.getString("timeStamp");
                            request.sign= data.getString("sign");
                            api.sendReq(request);

                        }else {
                            if(mHandler!=null){
                                mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                            }
                        }
                    }
                } catch (IOException e) {
                    if(mHandler!=null){
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(wxRunnable).start();
    }

    private void sendToMail(){
        Intent it=new Intent(Intent.ACTION_SENDTO);
        it.setData(Uri.parse("mailto:"+"feedback@mail.example"));
        it.putExtra(Intent.EXTRA_SUBJECT,"找你开通会员问题反馈");
        it.putExtra(Intent.EXTRA_TEXT,"请描述您的问题并提供登陆账号，如果付款成功请提供付款记录截图");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no app handles the mailto intent, and then a toast is
        // shown instead of starting it.
        if(it.resolveActivity(getPackageManager())!=null){
            startActivity(it);
        }else {
            Toast.makeText(getApplicationContext(),"未找到邮箱类APP",Toast.LENGTH_SHORT).show();
        }
    }
}
