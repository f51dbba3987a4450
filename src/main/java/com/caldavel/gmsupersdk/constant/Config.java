/*
 * Keeps process-wide state in one instance: at most one loading dialog, and a flag that
 * GMStoreDialog raises on show and clears on dismiss.
 */
package com.caldavel.gmsupersdk.constant;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.caldavel.gmsupersdk.util.MResource;

/**
 * 全局状态：加载框与“有 GM 弹窗打开”的标记
 */
public class Config {
    private static final Config instance = new Config();

    private Dialog loading;
    private boolean dialogOpen;

    private Config() {
    }

    public static Config getInstance() {
        return instance;
    }

    public void showLoading(Activity activity) {
        // Skips a null or finishing activity and any loading dialog already on screen, so repeated
        // calls show only one spinner.
        if (activity == null || activity.isFinishing() || (loading != null && loading.isShowing())) {
            return;
        }
        loading = new Dialog(activity, MResource.getIdByName(activity, "style", "gm_mydialog"));
        // The window fills the screen (gm_mydialog is not floating); the spinner keeps its size.
        loading.setContentView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loading.show();
    }

    /**
     * Dismisses whatever dialog showLoading last created, on whichever activity it was, and clears
     * the field so the next showLoading builds a new one.
     */
    public void hideLoading(Activity activity) {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public boolean isDialogOpen() {
        return dialogOpen;
    }

    public void setDialogOpen(boolean dialogOpen) {
        this.dialogOpen = dialogOpen;
    }
}
