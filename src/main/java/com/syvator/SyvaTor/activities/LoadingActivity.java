package com.syvator.SyvaTor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.syvator.SyvaTor.R;
import com.syvator.SyvaTor.utilities.AppManager;

/**
 * The launcher. With no car wash chosen yet it loads the network app content and opens the car
 * wash summary; otherwise it loads the chosen car wash's content and menu items and opens the tabs.
 */
public class LoadingActivity extends BaseActivity {

    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Registered before either load starts, so a reply that comes back at once is still heard;
        // onDestroy unregisters it.
        broadcastReceiver = new LoadingActivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.syvator.SyvaTor.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        registerReceiver(broadcastReceiver, intentFilter);

        // The network's car washes are loaded either way: Change Car Wash (More) shows them.
        getNetworkAppContent("com.syvator.SyvaTor.SOURCE_LOADING");
        if (carWashChosen()) {
            applicationDidBecomeActive("com.syvator.SyvaTor.SOURCE_LOADING");
        }
    }

    /**
     * Either stored id counts as a choice; an empty string for both means no car wash has been
     * chosen yet.
     */
    private boolean carWashChosen() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.syvator.SyvaTor.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return !sharedPreferences.getString("com.syvator.SyvaTor.KEY_APP_ID_SELECTED", "").isEmpty()
                || !sharedPreferences.getString("com.syvator.SyvaTor.KEY_LOCATION_ID_SELECTED", "").isEmpty();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void openScreen(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        // Clearing the task leaves the opened screen as the only one, so Back cannot return to
        // loading.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public class LoadingActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "]");

            // Once a screen has been opened this activity is finishing, so later broadcasts open
            // nothing more.
            if (isFinishing()) {
                return;
            }
            if (intent.getAction().equals("com.syvator.SyvaTor.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED")) {
                // With a car wash chosen, the network content alone opens nothing: the tabs wait
                // for that car wash's own content.
                if (!carWashChosen()) {
                    openScreen(NetworkAppSummaryActivity.class);
                }
            }
            // Content and menu items may come from the first load or, when the only location was
            // chosen for the user, from the reload that follows: wait on the data itself.
            else if (AppManager.getInstance().appContent != null && AppManager.getInstance().menuItems != null) {
                openScreen(TabsActivity.class);
            }
        }
    }
}
