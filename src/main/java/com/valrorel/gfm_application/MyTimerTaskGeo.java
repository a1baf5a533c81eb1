/*
 * Each run reads the current latitude and longitude strings from the location service, joins them
 * as "lat#lng", broadcasts them under geo-data-event and logs both. Java string concatenation
 * turns a null coordinate into "null", so a receiver may see "null#null".
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TimerTask;

public class MyTimerTaskGeo extends TimerTask {
    GeoService geoService;
    Context context;

    public MyTimerTaskGeo(GeoService geoService, Context context){
        this.geoService = geoService;
        this.context = context;
    }

    @Override
    public void run() {
        String lat = geoService.latitude;
        String lng = geoService.longitude;

        String geoData = lat + "#" + lng;

        Intent intent = new Intent("geo-data-event");
        intent.putExtra("geoData", geoData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.d("LOCATION DATA", lat + "    " + lng);
    }
}
