/*
 * Shows a registration-success page whose next view opens LoginActivity through
 * CommonUtil.gotoActivity, passing false as the last argument; it keeps no state and makes no
 * request.
 */
package com.lorrolia.sushenBike.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrolia.sushenBike.R;
import com.lorrolia.sushenBike.utils.CommonUtil;

/*
* 注册成功提示页
* 点击下一步跳转至登录页
* */
public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener {
    private TextView next;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_success);
        next = (TextView)findViewById(R.id.tv_register_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.gotoActivity(RegisterSuccessActivity.this,LoginActivity.class,false);
            }
        });
    }
}
