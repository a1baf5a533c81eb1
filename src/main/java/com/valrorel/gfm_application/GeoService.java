/*
 * Bound service that turns GPS fixes into decimal-string latitude and longitude held in two public
 * fields. An activity binds, gets the instance through MyBinder and reads the fields directly,
 * with no copy or callback. Updates are registered in onCreate and removed in onDestroy, so the
 * fields change only while the service exists.
 */
package com.valrorel.gfm_application;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Keeps the last known position in latitude and longitude (empty until the first fix);
 * MyTimerTaskGeo reads them once a second.
 */
public class GeoService extends Service implements LocationListener {

    public volatile String latitude = "";
    public volatile String longitude = "";

    LocationManager locationManager;

    MyBinder binder = new MyBinder();

    class MyBinder extends Binder {
        GeoService getService() {
            return GeoService.this;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for GPS fixes at least 1000 ms apart with no minimum distance; since onCreate
            // runs on the main thread, onLocationChanged is called there too.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // Without the permission or the GPS provider, both fields stay empty and the service
            // keeps running.
            Log.d("GeoService", "no location updates: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
