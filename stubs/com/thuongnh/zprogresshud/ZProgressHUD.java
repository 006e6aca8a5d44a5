package com.thuongnh.zprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import cn.net.calmerio.mcip.R;

/**
 * Stand-in for the ZProgressHUD library (com.thuongnh.zprogresshud): a dialog holding a spinner.
 * getInstance keeps the last one and makes a new one when asked for another context.
 */
public class ZProgressHUD extends Dialog {
    private static ZProgressHUD instance;
    private final Context owner;

    private ZProgressHUD(Context context) {
        super(context, R.style.DialogTheme);
        owner = context;
        setContentView(new ProgressBar(context));
    }

    public static ZProgressHUD getInstance(Context context) {
        if (instance == null || instance.owner != context) {
            instance = new ZProgressHUD(context);
        }
        return instance;
    }
}
