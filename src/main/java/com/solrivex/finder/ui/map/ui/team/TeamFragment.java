/*
 * Shows the user's teams in a pull-to-refresh list and opens a team screen when a row is tapped.
 * onStart does one of three things: it follows a pending jump to the home tab, it sends a user
 * whose stored login check fails to the login screen, or it starts a background fetch. onRefresh
 * starts the same fetch. The worker thread parses the response and hands a fresh list to mHandler,
 * which copies it into userList and then builds or updates the adapter through showList. The
 * options menu starts either a QR scan or the team-creation screen.
 */
package com.solrivex.finder.ui.map.ui.team;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.add.AddTeamActivity;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.ui.dashboard.MyAdapter;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.ui.map.ui.dashboard.UserEntity;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.qr.QrScanActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The fragment is its own listener for both pull-to-refresh and item taps; showList registers it
 * on the list view.
 */
public class TeamFragment extends Fragment implements RefreshListView.IRefreshListener, AdapterView.OnItemClickListener {
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    private View root;
    private RefreshListView listview;
    private MyAdapter adapter;
    /**
     * Created once in onCreate and refilled in place on each successful fetch; showList hands this
     * same object to the adapter.
     */
    private ArrayList<UserEntity> userList;
    private SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_team, container, false);
        // A new view gets its own adapter from the next showList.
        adapter = null;
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        userList = new ArrayList<>();

        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        };
        // Added with this fragment as lifecycle owner, so Back finishes the whole activity only
        // while this fragment is at least started, and is unregistered when the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.team_menu,menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.team_add:
                // The scan is started from the hosting activity, so the scan result is delivered
                // to that activity rather than to this fragment.
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.setCaptureActivity(QrScanActivity.class);
                integrator.initiateScan();
                break;
            case R.id.team_create:
                Intent intent = new Intent(getContext(), AddTeamActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The first call after a view is created finds the list view, registers this fragment as its
     * listeners and builds the adapter. Later calls only pass the new data to the adapter. Without
     * a context no adapter is made, so the next call repeats the whole setup.
     */
    private void showList(ArrayList<UserEntity> userList) {

        if (adapter == null) {
            listview = root.findViewById(R.id.teamfragment_listview);
            listview.setOnItemClickListener(this);
            listview.setIRefreshListener(this);
            if (getContext() != null) {
                adapter = new MyAdapter(getContext(), userList);
                listview.setAdapter(adapter);
            }
        } else {
            adapter.onDataChange(userList);
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment. MSG_SUCCESS carries the fetched list in msg.obj; MSG_FAILURE carries nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    final ArrayList<UserEntity> list = (ArrayList<UserEntity>) msg.obj;
                    // The update is queued again on the same handler, so it runs after any
                    // messages already waiting on this looper.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The shown list changes only here, on the main thread.
                            userList.clear();
                            userList.addAll(list);
                            showList(userList);
                            // Ends the pull-to-refresh indicator. listview is never null here
                            // because showList assigns it before the context check.
                            listview.refreshComplete();
                        }
                    });
                    break;
                case MSG_FAILURE:
                    if(getContext()!=null) {
                        Toast.makeText(getContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    // listview is still null if no fetch has succeeded since the fragment was
                    // created, because only showList assigns it.
                    if(listview!=null) {
                        listview.refreshComplete();
                    }
                    break;
            }
        }
    };

    // Loads the team list in the background and reports the result to mHandler
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Only a JSON object whose code is "200" fills the list. A missing code, any other
                // code, an IOException, a body that is not JSON or a 200 without data reports
                // MSG_FAILURE.
                String str = OkHttpHelper.getCookieFragment(getContext(),"/team/teams");
                if(JSON.parseObject(str).containsKey("code")){
                    if(JSON.parseObject(str).getString("code").equals("200")){

                        // A new list is filled here and handed to mHandler, which puts it into
                        // the shown list on the main thread.
                        ArrayList<UserEntity> list = new ArrayList<>();
                        // A 200 body with no data array leaves jsonArray null, and the size() call
                        // below then throws the NullPointerException caught at the end.
                        JSONArray jsonArray = JSON.parseObject(str).getJSONArray("data");
                        for(int i=0;i<jsonArray.size();i++){

                            JSONObject jsonObject=jsonArray.getJSONObject(i);
                            UserEntity user = new UserEntity();
                            // Every team gets the same drawable. Only tuuid, name and the info
                            // text built from mname come from each entry.
                            user.setImage( R.drawable.person_2);
                            user.setUuid(jsonObject.getString("tuuid"));
                            user.setName(jsonObject.getString("name"));
                            user.setInfo("创建者:"+jsonObject.getString("mname"));
                            // i always equals the current size, so this appends.
                            list.add(i, user);
                        }

                        if(mHandler !=null) {
                            mHandler.obtainMessage(MSG_SUCCESS,list).sendToTarget();
                        }
                    }
                    else {
                        if(mHandler !=null) {
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }
                else {
                    if(mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                }

            } catch (IOException | JSONException | NullPointerException e) {
                if(mHandler != null) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    private void setRefreshData() {
        new Thread(runnable).start();
    }

    @Override
    public void onRefresh() {
        // Each call starts a new thread running the same runnable, so overlapping fetches can each
        // deliver a result. Because the handler replaces the whole list, the last result handled
        // is the one shown.
        new Thread(runnable).start();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A pending jump request sends the user back to the home tab
        if(MyLatLng.isJump==1){
            NavController navController = Navigation.findNavController(getView());
            navController.navigate(R.id.navigation_home);
            // Cleared after navigating, so the jump happens once and the next onStart checks login
            // and fetches again.
            MyLatLng.isJump=0;
        }
        else if(!UserInfo.getMyLoginPass(getContext())){
            // The dialog cannot be dismissed. Its only button opens the login screen and finishes
            // this activity, so no fetch runs for a user who fails the check.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.outtitle);
            builder.setMessage(R.string.outmessage);
            builder.setCancelable(false);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
            builder.show();
        }
        else {
            // Runs on every start, so returning from a team or creation screen reloads the list.
            setRefreshData();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped entry is read back through the list view, and its tuuid is the only extra
        // TeamActivity receives.
        UserEntity userEntity = (UserEntity) listview.getItemAtPosition(position);
        Intent intent = new Intent(getContext(), TeamActivity.class);
        intent.putExtra("tuuid",userEntity.getUuid());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Drops every pending message and post. The handler stays for the view that
        // onCreateView makes when the user comes back.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
}
