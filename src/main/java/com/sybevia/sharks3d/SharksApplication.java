/*
 * Holds process-wide state: the application context saved in onCreate for static access, and a
 * weak reference to the activity most recently created, started or resumed. It registers itself
 * for activity lifecycle callbacks, and stopping or destroying an activity clears the reference
 * when it points at that activity. The first time a MainActivity becomes current, it registers the
 * products with Store and initializes it, once per application instance.
 */
package com.sybevia.sharks3d;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class SharksApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    private static Context mAppContext;
    /**
     * Weak, so tracking the current activity does not keep a finished one in memory; it starts
     * empty, so getCurrentActivity returns null until a callback arrives.
     */
    private static WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    protected boolean mInitStoreCalled = false;

    /**
     * Clears only when a is the current activity, so an old activity stopping after a newer one
     * has started does not wipe the newer one.
     */
    private void clearCurrentActivity(Activity a) {
        if (mCurrentActivity.get() == a)
            mCurrentActivity = new WeakReference<>(null);
    }

    public static Context getContext() {
        return mAppContext;
    }

    static Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    /**
     * Joins AppThread's log entries, each followed by a newline; no entries give an empty string.
     */
    private String getOgreLog() {
        String[] entries = AppThread.getInstance().getOgreLogEntries();
        StringBuilder builder = new StringBuilder();
        for (String e : entries) {
            builder.append(e).append("\n");
        }
        return builder.toString();
    }

    private void setCurrentActivity(Activity a) {
        mCurrentActivity = new WeakReference<>(a);
        if (a instanceof MainActivity)
            initStore();
    }

    /**
     * Guarded by mInitStoreCalled, so repeated MainActivity callbacks register products only once;
     * all products are added, each with version 1.0 and a localized name, before initialize is
     * called.
     */
    void initStore() {
        if (mInitStoreCalled)
            return;
        mInitStoreCalled = true;
        Store store = Store.getInstance();
        Resources res = getResources();
        store.addProduct("com.sybevia.sharks3d.blue_shark", "1.0", res.getString(R.string.shark_blue_name));
        store.addProduct("com.sybevia.sharks3d.great_white_shark", "1.0", res.getString(R.string.shark_great_white_name));
        store.addProduct("com.sybevia.sharks3d.hammerhead_shark", "1.0", res.getString(R.string.shark_hammerhead_name));
        store.addProduct("com.sybevia.sharks3d.sand_shark", "1.0", res.getString(R.string.shark_sand_name));
        store.addProduct("com.sybevia.sharks3d.tiger_shark", "1.0", res.getString(R.string.shark_tiger_name));
        store.addProduct("com.sybevia.sharks3d.scene_oldbomber", "1.0", res.getString(R.string.scene_old_bomber_name));
        store.addProduct("com.sybevia.sharks3d.scene_sandybottom", "1.0", res.getString( R.string.scene_sandy_bottom_name));
        store.addProduct("com.sybevia.sharks3d.scene_submarinewreckage", "1.0", res.getString(R.string.scene_submarine_wreckage_name));
        store.initialize();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Lock the screen orientation to portrait on phone devices.
        if (!getResources().getBoolean(R.bool.isTablet))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        clearCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        clearCurrentActivity(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // WARNING!
        // The application's context is initiated here.
        // Use the SharksApplication.getContext() function to get that context.
        mAppContext = getApplicationContext();
        // Registering here makes this object receive lifecycle events for every activity from the
        // first one onward.
        registerActivityLifecycleCallbacks(this);
    }
}
