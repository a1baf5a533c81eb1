/*
 * Full-screen viewer that pages through one document whose Uri arrives as the launching intent's
 * data, using a ViewPager2 backed by MyFragmentAdapter with a zoom-out page transition. Previous
 * and next buttons vibrate briefly and move the pager one page. A local broadcast named
 * event-close-activity, registered in onCreate and unregistered in onDestroy, finishes the
 * activity.
 */
package com.valrorel.gfm_application;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

public class Viewer_GFM extends AppCompatActivity {
    ViewPager2 pager;
    Vibrator vibrator; //for action vibrate

    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast whose FINISH extra equals "FINISH" closes the activity. The extra
            // must be present, since equals is called on the returned string.
            if(intent.getStringExtra("FINISH").equals("FINISH")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewer_gfm);

        //on - disable the screensaver
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //close this activity on "event-close-activity"
        IntentFilter filterCloseActivity = new IntentFilter("event-close-activity");
        // Registered here and removed in onDestroy, so the receiver lives exactly as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity, filterCloseActivity);

        Uri fileUri = getIntent().getData();
        Log.d("FRAGMENT", "received fileUri --- " + fileUri);

        // Without a data Uri the pager is given no adapter, and the buttons leave it where it is.
        pager = findViewById(R.id.pager);
        if(fileUri != null) {
            DocumentFile file = DocumentFile.fromSingleUri(this, fileUri);

            // Get the ContentResolver instance for this context
            ContentResolver resolver = getContentResolver();

            // Instantiate a ViewPager2 and a PagerAdapter
            pager.setPageTransformer(new ZoomOutPageTransformer());
            MyFragmentAdapter pagerAdapter = new MyFragmentAdapter(this, file, resolver);
            pager.setAdapter(pagerAdapter);
        }

        // Both button handlers use this, so it must be set before any click.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        //off - BroadcastReceiver of class to close this Activity
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
    }

    //------------------------------------------------------------------------------
    //------------------------------- block fragments ------------------------------
    public void onClickPreviousButton(View view){
        // vibrate
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        int index = pager.getCurrentItem();

        // ViewPager2 clamps the target to the adapter's range, so pressing previous on the first
        // page, or next on the last, leaves the page unchanged.
        pager.setCurrentItem(index - 1);
    }

    public void onClickNextButton(View view){
        // vibrate
        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));

        int index = pager.getCurrentItem();

        pager.setCurrentItem(index + 1);
    }

}
