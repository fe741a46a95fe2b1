package com.plugin.cloudapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cx.again.R;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A click on the found view opens the dialog with the bean held statically in InIt.
        findViewById(R.id.activity_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InIt.showDialog(MainActivity.this, InIt.bmCloudBean);
            }
        });
    }
}
