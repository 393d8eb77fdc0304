package com.SymeVo.healty.uswa99dev;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen, sets its toolbar up as the action bar and
 * tells the screen the toolbar's colours once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // White stands for "no swatch": the screen takes its colours from the toolbar theme.
        onToolbarSwatchReady(Color.WHITE, Color.WHITE);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int color, int titleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether one of a screen's parent screens is an activity of this app other than the
     * screen itself, so that the toolbar offers the way up to it.
     */
    public static class ParentActivityChecker {
        public boolean isReachable(AndromoActivity activity, String theme) {
            try {
                ActivityInfo[] activities = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                for (String parent : activity.getParentClassNamesArray()) {
                    for (ActivityInfo info : activities) {
                        if (info.name.equals(parent) && !parent.equals(activity.getClass().getName())) {
                            return true;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
