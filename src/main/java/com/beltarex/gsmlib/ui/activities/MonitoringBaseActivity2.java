package com.beltarex.gsmlib.ui.activities;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

@SuppressLint("Registered")
public class MonitoringBaseActivity2 extends AppCompatActivity {

    /**
     * Hook for subclasses to bind views into the content parent. It does nothing by default.
     */
    protected void onBindContent(ViewGroup contentParent) {
        // no implementation
    }
}
