package com.beltarex.gsmlib.ui.dialog;

import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;

public class BaseDialog extends AppCompatDialogFragment {

    // Dismisses the dialog 100 ms after the given view was clicked
    void dismissDelayed(View view) {

        // The Runnable runs on the UI thread; the delay is 100 milliseconds.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 100);
    }
}
