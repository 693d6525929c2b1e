package com.ixlerel.dev5820.app775610;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar title, offers Up to the parent
 * screens that {@link #getParentClassNamesArray()} names, and calls the colour and ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called by {@link #onCreate(Bundle)}. */
    protected abstract void setContentView();

    /** The parent screens' class names, the first that exists being the Up target. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Whether the screen shows the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the screen shows one item of a list. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen offers Up to a parent screen. */
    protected boolean isParentReachable() {
        return true;
    }

    /** Whether the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar's colours are known; -1 for a colour means there is no swatch and
     * the toolbar theme's colours hold.
     */
    protected void onToolbarSwatchReady(int titleTextColor, int statusBarColor) {
    }

    /** Called once the screen has been laid out, for ads that wait for it. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the toolbar's title. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends the options menu set-up of a screen that has inflated its menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<? extends Activity> parent = new ActivityHelper().findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds a screen's parent screens.
     */
    public static class ActivityHelper {

        /** Whether a parent screen of {@code activity} exists for the given navigation style. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first activity class named by the screen's parent class names, or null. */
        Class<? extends Activity> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> type = Class.forName(name);
                    if (Activity.class.isAssignableFrom(type)) {
                        return type.asSubclass(Activity.class);
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app: try the next name.
                }
            }
            return null;
        }
    }
}
