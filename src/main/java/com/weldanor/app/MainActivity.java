/*
 * Shows the activity_main layout when created and holds no other logic of its own.
 */
package com.weldanor.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * 主页面，启动页之后打开
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
