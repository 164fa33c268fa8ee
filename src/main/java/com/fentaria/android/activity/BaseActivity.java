/*
 * Base for the app's screens. onCreate turns on the action bar's home-as-up button and creates the
 * DataPreference and LayoutInflater that subclasses use, so subclasses must call super.onCreate
 * before touching those fields. Every forward start through startActivity or
 * startActivityForResult gets the push-left animation. Every back step, from the back key or the
 * up button, gets the slide-right animation. onResume and onPause call com.c.a.c with this
 * activity and its simple class name, with a and b swapped between the two.
 */
package com.fentaria.android.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.fentaria.android.R;
import com.fentaria.android.data.DataPreference;
import com.fentaria.android.util.ToastUtils;

/**
 * Activity父类
 */
public class BaseActivity extends FragmentActivity {
     protected DataPreference preference;
     /**
      * This activity's own inflater, set in onCreate.
      */
     protected LayoutInflater inflater;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        preference = new DataPreference(this);
        inflater = LayoutInflater.from(this);
        // This spinner, also toggled by showLoading and hideLoading, appears only if the subclass
        // requested Window.FEATURE_INDETERMINATE_PROGRESS before setting its content view.
        setProgressBarIndeterminateVisibility(false);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public void showLoading(){
        setProgressBarIndeterminateVisibility(true);
    }

    public void hideLoading(){
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        // The up button goes through onBackPressed so it behaves like the back key. Returning true
        // marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
            ret = true;
        } else
            ret = super.onOptionsItemSelected(item);
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        com.c.a.c.b(this);
        com.c.a.c.a(getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();

        com.c.a.c.a(this);
        com.c.a.c.b(getClass().getSimpleName());
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    /**
     * Keeping the super call lets FragmentActivity pass results on to fragments that started an
     * activity for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void showToast(String content) {
        ToastUtils.showToast(content);
    }

    protected void showToastRes(int resId){
        ToastUtils.showToastRes(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);

    }
}
