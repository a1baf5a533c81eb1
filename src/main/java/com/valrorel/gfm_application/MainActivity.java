/*
 * Main activity that sets up storage, Bluetooth links and location for the rest of the app.
 * onCreate asks for permissions, writes a default laser config, reuses or asks for the data folder
 * and makes sure the GFM config exists there, then wires taps on both device lists. onResume
 * starts and binds BluetoothService and binds GeoService once their permissions exist, and fills
 * both lists with the same bonded devices. A tap goes to connect or disconnect, which drive the
 * service; the service reports back through mainHandler, which updates the connection flags, row
 * colours and both menu buttons. onDestroy closes live links and releases both services.
 */
package com.valrorel.gfm_application;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

/**
 * The main screen: picks the data folder, writes the default global configs, lists the bonded devices
 * (GFM in listView1, laser in listView2), connects them through BluetoothService and opens the
 * GFM menu or the GFM+laser menu. It also runs the location timer for every screen.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "DEBUG_LIST_VIEW";
    /**
     * Request code for the folder picker, matched in onActivityResult.
     */
    private static final int REQUEST_FOLDER = 21;

    ListView listView1, listView2;
    Button btnGoToGfm, btnGoToGfmAndLaser;
    /**
     * Parallel lists: one index names the same bonded device in both, and both list views read
     * them.
     */
    ArrayList<String> deviceNames = new ArrayList<>();
    ArrayList<String> deviceAddresses = new ArrayList<>();

    BluetoothAdapter bluetoothAdapter;
    BluetoothService bluetoothService;
    ServiceConnection serviceConnectionBluetooth;
    /**
     * Set only by mainHandler from the service's status messages; they enable the menu buttons and
     * decide whether disconnect and onDestroy call stopConnection.
     */
    boolean gfmConnected = false;
    boolean laserConnected = false;
    /**
     * Filled by connect from the chosen GFM row and passed to Menu_GFM; empty until a GFM is
     * tapped.
     */
    String deviceSerialNumber = "";

    GeoService geoService;
    ServiceConnection serviceConnectionGeo;
    /**
     * Created once GeoService is bound and cancelled in onDestroy.
     */
    Timer timerGeo;

    // Status messages of BluetoothService and its threads: what = status, arg1 = device, obj = row.
    final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            View row = (View) msg.obj;
            // Any status other than STATUS_CONNECTED clears the flag for that device, including
            // statuses not handled by the switch.
            boolean connected = msg.what == ThreadConnectBluetoothDevice.STATUS_CONNECTED;
            // arg1 is the slot given to connect: 1 for the GFM, any other value for the laser.
            if (msg.arg1 == 1) {
                gfmConnected = connected;
            } else {
                laserConnected = connected;
            }
            switch (msg.what) {
                case ThreadConnectBluetoothDevice.STATUS_NO_CONNECTION:
                    // Clearing the service's device field lets the same slot be tapped again to
                    // reconnect.
                    clearDevice(msg.arg1);
                    markRow(row, Color.TRANSPARENT);
                    Toast.makeText(MainActivity.this, R.string.no_connection_check_the_bluetooth_device_you_want_to_connect_to, Toast.LENGTH_SHORT).show();
                    break;
                case ThreadConnectBluetoothDevice.STATUS_CONNECTED:
                    markRow(row, getColor(R.color.green));
                    break;
                case ThreadConnectBluetoothDevice.STATUS_CLOSE:
                    // The service reconnects by itself, so the device stays set.
                    markRow(row, getColor(R.color.yellow));
                    Toast.makeText(MainActivity.this, R.string.connection_terminated, Toast.LENGTH_SHORT).show();
                    // Open menus depend on the link, so they are told to finish.
                    closeScreens();
                    break;
                case BluetoothService.STATUS_CLOSE_BUTTON:
                    clearDevice(msg.arg1);
                    markRow(row, Color.TRANSPARENT);
                    Toast.makeText(MainActivity.this, R.string.closing_the_bluetooth_socket, Toast.LENGTH_SHORT).show();
                    closeScreens();
                    break;
                case ThreadConnectBluetoothDevice.STATUS_CLOSE_LASER_BATTERY:
                    clearDevice(msg.arg1);
                    markRow(row, Color.TRANSPARENT);
                    Toast.makeText(MainActivity.this, R.string.closing_battery, Toast.LENGTH_SHORT).show();
                    closeScreens();
                    break;
            }
            // Recomputed after every message; the GFM+laser menu needs both links up.
            btnGoToGfm.setEnabled(gfmConnected);
            btnGoToGfmAndLaser.setEnabled(gfmConnected && laserConnected);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        listView1 = findViewById(R.id.listView1);
        listView2 = findViewById(R.id.listView2);
        btnGoToGfm = findViewById(R.id.buttonGoToGfm);
        btnGoToGfmAndLaser = findViewById(R.id.buttonGoToGfmAndLaser);

        // Results are not handled in a callback; onResume checks the granted permissions instead.
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.CAMERA);
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12, and POST_NOTIFICATIONS
        // only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        requestPermissions(permissions.toArray(new String[0]), 1);

        // The laser settings live in the app's own files, the GFM settings in the picked folder.
        File laserConfig = new File(getExternalFilesDir(null), "configs/globalConfigLaser/config.txt");
        // An existing file is left alone, so saved laser settings survive restarts; the default
        // has the first formats and an empty operator name.
        if (!laserConfig.exists()) {
            new GlobalConfigFileLaser(laserConfig).writeConfigFile(getResources().getStringArray(R.array.config_date_format_str)[0],
                    getResources().getStringArray(R.array.config_time_format_str)[0], "");
        }
        String uriString = getSharedPreferences("app_data", Context.MODE_PRIVATE).getString("selected_folder_uri", null);
        // A folder whose permission is gone no longer exists for the app: it is asked for again.
        if (uriString == null || !DocumentFile.fromTreeUri(this, Uri.parse(uriString)).exists()) {
            // The picked folder is stored and given its GFM config in onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
        } else {
            createGlobalConfigGFM(Uri.parse(uriString));
        }

        // getDefaultAdapter returns null on a device without Bluetooth, which onResume checks
        // before listing devices.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_is_not_supported, Toast.LENGTH_LONG).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            // The list is filled in onResume once Bluetooth is on.
            Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_LONG).show();
        }

        // listView1 drives slot 1, the GFM, and listView2 drives slot 2, the laser; both show the
        // same devices.
        listView1.setOnItemClickListener((parent, view, position, id) -> connect(1, view, position));
        listView2.setOnItemClickListener((parent, view, position, id) -> connect(2, view, position));
        // disconnect returns true, which consumes the long press so no ordinary click follows it.
        listView1.setOnItemLongClickListener((parent, view, position, id) -> disconnect(1, position));
        listView2.setOnItemLongClickListener((parent, view, position, id) -> disconnect(2, position));
    }

    /**
     * The Bluetooth service, the device list and the location need permissions the user may grant
     * only after onCreate, so each is set up here once they are granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Below Android 12 no runtime Bluetooth permission exists, so the check passes.
        boolean bluetoothAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        // A connected-device foreground service may start only with the Bluetooth permission.
        if (serviceConnectionBluetooth == null && bluetoothAllowed) {
            serviceConnectionBluetooth = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "MainActivity onServiceBluetoothConnected");
                    bluetoothService = ((BluetoothService.MyBinder) service).getService();
                    // The handler must be set before any connect, since status messages return
                    // through it; connect does nothing while bluetoothService is still null.
                    bluetoothService.setContext(getApplicationContext());
                    bluetoothService.setMainHandler(mainHandler);
                    bluetoothService.setBluetoothService(bluetoothService);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "MainActivity onServiceBluetoothDisconnected");
                }
            };
            Intent intentBluetooth = new Intent(this, BluetoothService.class);
            // Started as well as bound, so the service keeps running until stopService in
            // onDestroy.
            startForegroundService(intentBluetooth);
            bindService(intentBluetooth, serviceConnectionBluetooth, Context.BIND_AUTO_CREATE);
        }
        // The lists are filled once; with no bonded devices they stay empty and are tried again on
        // each resume.
        if (deviceNames.isEmpty() && bluetoothAllowed && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                deviceNames.add(device.getName());
                deviceAddresses.add(device.getAddress());
            }
            listView1.setAdapter(new MyListAdapter(this, deviceNames, deviceAddresses));
            listView2.setAdapter(new MyListAdapter(this, deviceNames, deviceAddresses));
        }
        // GeoService is only bound, not started, so it lives while this binding lasts.
        if (serviceConnectionGeo == null
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            serviceConnectionGeo = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "MainActivity onServiceGeoConnected");
                    geoService = ((GeoService.MyBinder) service).getService();
                    timerGeo = new Timer();
                    // Runs MyTimerTaskGeo every 1000 ms, starting at once, on the Timer's own
                    // thread, matching GeoService's 1000 ms update interval.
                    timerGeo.schedule(new MyTimerTaskGeo(geoService, getApplicationContext()), 0, 1000);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "MainActivity onServiceGeoDisconnected");
                }
            };
            bindService(new Intent(this, GeoService.class), serviceConnectionGeo, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FOLDER) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                // A persistable grant keeps read and write access after restart, which the stored
                // URI relies on.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                SharedPreferences.Editor editor = getSharedPreferences("app_data", Context.MODE_PRIVATE).edit();
                editor.putString("selected_folder_uri", uri.toString());
                editor.apply();
                createGlobalConfigGFM(uri);
            } else {
                // With no folder, GFM settings close themselves and the picker opens again on the
                // next launch.
                Toast.makeText(this, R.string.no_access, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every GFM screen reads GFM 2.0/files/configs/globalConfigGFM/config.txt and closes without it.
     */
    void createGlobalConfigGFM(Uri uri) {
        WorkWithFiles workWithFiles = new WorkWithFiles();
        // The GFM config lives under GFM 2.0/files/configs/globalConfigGFM of the picked tree.
        DocumentFile directory = workWithFiles.createDirectories(DocumentFile.fromTreeUri(this, uri), "GFM 2.0", "files", "configs", "globalConfigGFM");
        // An existing config.txt is kept, so saved GFM settings survive; a null directory skips
        // creation.
        if (directory != null && workWithFiles.findChildDocument(directory, "config.txt") == null) {
            DocumentFile file = directory.createFile("text/plain", "config.txt");
            // Defaults are the first formats, empty names and no purge; the empty names fail
            // isValidName, so GFM settings cannot be saved until both are filled.
            new GlobalConfigFileGFM(file, getContentResolver()).writeConfigFile(getResources().getStringArray(R.array.config_date_format_str)[0],
                    getResources().getStringArray(R.array.config_time_format_str)[0], "", "", false);
        }
    }

    /**
     * BluetoothService keeps the row and copies it into the connection thread, so the row is set
     * before the service is started with the device.
     */
    void connect(int deviceNumber, View row, int position) {
        // Taps before the service is bound are ignored.
        if (bluetoothService == null) {
            return;
        }
        // A device already set for the slot blocks a second connect until clearDevice resets it
        // after a failure or closing.
        if ((deviceNumber == 1 ? bluetoothService.device_1 : bluetoothService.device_2) != null) {
            Toast.makeText(this, deviceNumber == 1 ? R.string.cannot_connect_to_gfm_twice : R.string.cannot_connect_to_laser_twice,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (deviceNumber == 1) {
            // The GFM's Bluetooth name is its serial number: it names the GFM's data folders.
            deviceSerialNumber = deviceNames.get(position);
            bluetoothService.setView_1(row);
        } else {
            bluetoothService.setView_2(row);
        }
        Intent intent = new Intent(this, BluetoothService.class);
        // The slot number and the tapped row's address go to the running service.
        intent.putExtra("ID_device", deviceNumber);
        intent.putExtra("MAC_address", deviceAddresses.get(position));
        startForegroundService(intent);
    }

    /**
     * A long tap on the connected row closes that link; the service then reports status 3.
     */
    boolean disconnect(int deviceNumber, int position) {
        // Acts only while the slot is connected and only when the long-pressed row holds the
        // connected device's address, so a long press on another row does nothing.
        if (deviceNumber == 1 ? gfmConnected : laserConnected) {
            BluetoothDevice device = deviceNumber == 1 ? bluetoothService.device_1 : bluetoothService.device_2;
            if (device.getAddress().equals(deviceAddresses.get(position))) {
                bluetoothService.stopConnection(deviceNumber);
            }
        }
        return true;
    }

    // A new connect to this device is allowed again.
    void clearDevice(int deviceNumber) {
        if (deviceNumber == 1) {
            bluetoothService.setDevice_1(null);
        } else {
            bluetoothService.setDevice_2(null);
        }
    }

    void markRow(View row, int color) {
        // msg.obj is cast without a check, so a message with no row reaches here as null.
        if (row != null) {
            row.setBackgroundColor(color);
        }
    }

    // Every screen listens to event-close-activity and finishes on it.
    void closeScreens() {
        Intent intent = new Intent("event-close-activity");
        intent.putExtra("FINISH", "FINISH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onClickGoToGfm(View view) {
        Intent intent = new Intent(this, Menu_GFM.class);
        // Serial of the last GFM tapped; the button is enabled only while the GFM is connected.
        intent.putExtra("deviceSerialNumber", deviceSerialNumber);

        startActivity(intent);
    }

    public void onClickGoToGfmAndLaser(View view) {
        Intent intent = new Intent(this, Menu_GFM_Laser.class);

        startActivity(intent);
    }

    public void onClickGoToGfmSettings(View view) {
        Intent intent = new Intent(this, GlobalSettings_GFM.class);

        startActivity(intent);
    }

    public void onClickGoToLaserSettings(View view) {
        Intent intent = new Intent(this, GlobalSettings_Laser.class);

        startActivity(intent);
    }

    /**
     * Closes the live links and stops both services; the connection threads hold this screen's
     * handler and rows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops MyTimerTaskGeo before GeoService is unbound.
        if (timerGeo != null) {
            timerGeo.cancel();
        }
        if (serviceConnectionGeo != null) {
            unbindService(serviceConnectionGeo);
        }
        // Only links reported as connected are closed, each by its slot number.
        if (gfmConnected) {
            bluetoothService.stopConnection(1);
        }
        if (laserConnected) {
            bluetoothService.stopConnection(2);
        }
        if (serviceConnectionBluetooth != null) {
            unbindService(serviceConnectionBluetooth);
            // Unbinding alone would not end a started service, so it is stopped too.
            stopService(new Intent(this, BluetoothService.class));
        }
    }
}
