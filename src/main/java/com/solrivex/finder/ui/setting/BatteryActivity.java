/*
 * Lets the user choose a battery-saving option from a RadioGroup and stores the choice as a child
 * position through UserInfo. When the screen opens, the stored position decides which child is
 * checked, so the stored value is an index into the group's children and not a view id. On save,
 * the handler scans the children for the checked one and writes its index. It then shows a dialog
 * whose positive button closes the screen and whose negative button only dismisses it. The dialog
 * says a restart is needed for the change to take effect.
 */
package com.solrivex.finder.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solrivex.finder.R;
import com.solrivex.finder.utils.UserInfo;

public class BatteryActivity extends AppCompatActivity {
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("节能设置");
        ab.setHomeButtonEnabled(true); //设置返回键可用
        ab.setDisplayHomeAsUpEnabled(true);

        radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
        Button changeBattery = (Button)findViewById(R.id.changge_battery_button);
        //选中已选择的节能方案
        int myBattery = UserInfo.getBattery(this);
        // getChildAt returns null when the index is not below the child count, so the stored value
        // must stay within the number of radio buttons in the layout. The cast also requires every
        // child to be a RadioButton.
        RadioButton rb = (RadioButton)radioGroup.getChildAt(myBattery);
        rb.setChecked(true);

        changeBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取选中的节能方案id
                int count = radioGroup.getChildCount();
                // The loop index is what gets saved, so the order of the children in the layout
                // defines each option's stored number. If nothing is checked, nothing is written,
                // but the dialog still appears.
                for (int i = 0; i < count; i++) {
                    RadioButton rb1 = (RadioButton)radioGroup.getChildAt(i);
                    //通过判断选中的状态，得到对应的position
                    if (rb1.isChecked()) {
                        //存储节能方案id到用户设置中
                        UserInfo.setBattery(getApplicationContext(), i);
                        break;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BatteryActivity.this);
                builder.setTitle("节能方案修改成功");
                builder.setMessage("需要重新启动软件生效");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //关闭当前页面
                        finish();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow closes the screen the same way the back key does.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
