/*
 * Runs as a foreground service that collects the latest GFM frame, laser frame and location from
 * local broadcasts, and appends one '#'-separated row to a daily text file under the app's
 * external files directory on each writeSdFull call. onCreate must run first: it reads the main
 * config from the user-picked folder and the laser and global configs from external storage, then
 * builds the two work-data holders that the receivers keep updated. A bound client reaches the
 * instance through MyBinder4, sets the activity, measurement type, comment and photo name with the
 * setters, and calls writeSdFull; each later row copies those values. Settings and filter
 * broadcasts change the holders in place, without restarting the service.
 */
package com.valrorel.gfm_application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class LaserWriteSdFullService extends Service
{
    /**
     * Every onBind call returns this one object, so all clients reach the same service instance.
     */
    MyBinder4 binder;
    /**
     * Latitude and longitude stay empty until a geo-data-event arrives, and are cleared again when
     * a message has no second part.
     */
    String latitude = "";
    String longitude = "";
    String operatorName;
    /**
     * These four status strings go unchanged into the Active, Measurement type, Photo name and
     * Comment columns of every row; only the setters below change them.
     */
    String active = "STOPPED";
    String typeMesuaring = "NONE";
    String comment = "";
    String photoName = "";
    ConfigFile_1 configFile_1;
    String[] wordsConfig;
    GFM_workData gfmWorkData;
    Config_Laser_2 config_laser_2;
    Config_Laser_3 config_laser_3;
    GlobalConfigFileLaser globalConfigFileLaser;
    /**
     * Patterns from the global config that SimpleDateFormat applies to the Date and Time columns;
     * the day folder name uses its own fixed pattern.
     */
    String datePattern;
    String timePattern;

    GFM_Laser_workData gfm_laser_workData;

    public LaserWriteSdFullService()
    {
        binder = new MyBinder4();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that the builder gets an empty
        // channel id.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel(mNotificationManager) : "";
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setContentTitle("Write SD Service")
                .setSmallIcon(R.drawable.ic_save_78935)
                .setPriority(5)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // From API 34 a foreground service has to name its type when it calls startForeground, so
        // the special-use type is passed; older versions use the two-argument form, and both use
        // notification id 1341.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            startForeground(1341, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else
        {
            startForeground(1341, notification);
        }

        // readConfig has to run first because the constructor parses wordsConfig. Index 3 must be
        // an integer coefficient, 4 a double density and 5 a boolean density-mode flag. Without
        // the main config in the picked folder there is no GFM work data; the rows do not need it.
        readConfig();
        if (wordsConfig != null)
            gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // The laser configs are read from <external files>/configs and not from the picked folder:
        // config_laser_2/config.txt, config_laser_tmp/config.txt and globalConfigLaser/config.txt.
        File externalDir = this.getExternalFilesDir(null);
        File configDir = new File(externalDir.getAbsolutePath() + "/configs");
        File configLaser2Dir = new File(configDir.getAbsolutePath() + "/config_laser_2");
        File configFile = new File(configLaser2Dir, "config.txt");
        config_laser_2 = new Config_Laser_2(configFile);
        config_laser_2.readConfigFile();

        File configTmpDir = new File(configDir.getAbsolutePath() + "/config_laser_tmp");
        File configTmpFile = new File(configTmpDir, "config.txt");
        config_laser_3 = new Config_Laser_3(configTmpFile);
        // The temporary laser config holds three integers at indices 0 to 2; writeSdFull reads
        // this same file again before every row.
        String[] configLaser = config_laser_3.readConfigFile();

        File globalConfigDir = new File(configDir.getAbsolutePath() + "/globalConfigLaser");
        File globalConfigFile = new File(globalConfigDir, "config.txt");
        globalConfigFileLaser = new GlobalConfigFileLaser(globalConfigFile);
        String[] globalConfig = globalConfigFileLaser.readConfigFile();
        // Index 0 is the date pattern and index 1 the time pattern, so the global config needs at
        // least two entries.
        datePattern = globalConfig[0];
        timePattern = globalConfig[1];
        // The operator name is optional in the global config
        if(globalConfig.length == 2)
        {
            operatorName = "";
        }
        else
        {
            operatorName = globalConfig[2];
        }

        gfm_laser_workData = new GFM_Laser_workData(Integer.parseInt(configLaser[0]), Integer.parseInt(configLaser[1]),
                Integer.parseInt(configLaser[2]), config_laser_3);


        // Each action string has to match the one its sender broadcasts, and onDestroy undoes
        // every registration made here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverLaserData, new IntentFilter("send-data-laser-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGeoData, new IntentFilter("geo-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverSettingsUpdate, new IntentFilter("settings-update-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverUpdateFilter, new IntentFilter("update-filter"));
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager){
        String channelId = "my_service_channel_id";
        String channelName = "Foreground Service";
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);

        // This importance is set before the channel is registered, so it replaces the
        // IMPORTANCE_HIGH given to the constructor and the channel is created with
        // IMPORTANCE_NONE.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the same five final receiver objects that onCreate registered, so the
        // references match.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverLaserData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGeoData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverSettingsUpdate);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverUpdateFilter);
    }

    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GFM_data gfmData = intent.getParcelableExtra("GFM_data");
            // One GFM reading updates both holders (the GFM one only when the main config was
            // found), so plain GFM values and combined laser values stay in step.
            if (gfmWorkData != null) gfmWorkData.setValue(gfmData.value);
            gfm_laser_workData.setValueGFM(gfmData.value);
        }
    };

    private final BroadcastReceiver mMessageReceiverLaserData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The raw byte array is logged and then passed unchanged to the laser holder.
            Laser_data laser_data = intent.getParcelableExtra("Laser_data");
            Log.d("Laser_data", Arrays.toString(laser_data.value));
            gfm_laser_workData.setValueLaser(laser_data.value);
        }
    };

    private final BroadcastReceiver mMessageReceiverGeoData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getStringExtra("geoData");
            // The extra is expected as latitude#longitude: "55.1#37.6" gives latitude "55.1" and
            // longitude "37.6", while "" splits into one empty part and clears both.
            String[] arr = s.split("#");
            Log.d("LOCATION DATA", String.valueOf(arr.length));
            if(arr.length > 1)
            {
                latitude = arr[0];
                longitude = arr[1];
            }
            else
            {
                latitude = "";
                longitude = "";
            }
        }
    };

    private final BroadcastReceiver mMessageReceiverSettingsUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra("update");
            Log.d("UPDATE SETTINGS", s);
            // The main config is read again and its three values go into the existing holder,
            // instead of a new holder being built.
            readConfig();
            gfmWorkData.setCoefficient(Integer.parseInt(wordsConfig[3]));
            gfmWorkData.setDensity(Double.parseDouble(wordsConfig[4]));
            gfmWorkData.setFlagDensityMode(Boolean.parseBoolean(wordsConfig[5]));
        }
    };

    private final BroadcastReceiver mMessageReceiverUpdateFilter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra("update");
            Log.d("UPDATE SETTINGS", s);
            // Zeroes the filtered CH4 concentration that writeSdFull prints, with two decimals, in
            // the PPM column.
            gfm_laser_workData.concentration_CH4_filter = 0.0f;
        }
    };

    /**
     * Looks up GFM 2.0/files/configs/configMainGFM/config.txt under the folder URI saved in the
     * app_data preferences; when that file is not found, configFile_1 and wordsConfig keep their
     * earlier values, which are null on the first call.
     */
    public void readConfig()
    {
        WorkWithFiles workWithFiles = new WorkWithFiles();
        SharedPreferences sharedPreferences= getSharedPreferences("app_data", Context.MODE_PRIVATE);
        String uriString = sharedPreferences.getString("selected_folder_uri", null);
        Uri uri = Uri.parse(uriString);
        DocumentFile rootFolder = DocumentFile.fromTreeUri(this, uri);
        ContentResolver contentResolver = getContentResolver();

        DocumentFile documentFile = workWithFiles.findFile(rootFolder, "GFM 2.0","files","configs", "configMainGFM", "config.txt");
        if(documentFile != null && documentFile.exists())
        {
            configFile_1 = new ConfigFile_1(documentFile, contentResolver);
            wordsConfig = configFile_1.readConfigFile();
        }
    }

    /**
     * Appends one row to data/Laser_data/<dd_MM_yyyy>/TextFiles/TextDataFullLaser.txt under the
     * external files directory, creating the folders and writing a header first when the file is
     * empty or absent.
     */
    public void writeSdFull()
    {
        // No row is written until both the laser receiver and the GFM receiver have stored a
        // value.
        if(gfm_laser_workData.valueLaser == null || gfm_laser_workData.valueGFM == null)
        {
            return;
        }

        // Because the tmp laser config is read again on every call, edits to its three integers
        // take effect on the next row, before update() runs.
        String[] configLaser = config_laser_3.readConfigFile();

        gfm_laser_workData.D_zero = Integer.parseInt(configLaser[0]);
        gfm_laser_workData.D_conc = Integer.parseInt(configLaser[1]);
        gfm_laser_workData.C_conc = Integer.parseInt(configLaser[2]);

        gfm_laser_workData.update();

        // The folder name uses a fixed day pattern, so all rows from one calendar day share a file
        // whatever datePattern holds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
        String s_date = sdf.format(new Date());

        File externalDir = this.getExternalFilesDir(null);
        File dataDir = new File(externalDir.getAbsolutePath() + "/data");
        File laserDir = new File(dataDir.getAbsolutePath() + "/Laser_data");
        File dataFileDir = new File(laserDir.getAbsolutePath() + "/" + s_date);
        File textFilesDir = new File(dataFileDir.getAbsolutePath() + "/TextFiles");
        textFilesDir.mkdirs();
        File textFile = new File(textFilesDir, "TextDataFullLaser.txt");

        boolean flag = false;
        // File.length() returns 0 both for a missing file and for an empty one, so the header is
        // written once, at the top of each new file.
        if(textFile.length() <= 0)
        {
            flag = true;
        }

        FileWriter textFileWriter;
        try
        {
            // The true argument opens the file in append mode, so earlier rows are kept.
            textFileWriter = new FileWriter(textFile, true);
            BufferedWriter bufferedWriter = new BufferedWriter(textFileWriter);

            if(flag)
            {
                // Шапка
                bufferedWriter.write("Date" + "#" + "Time" + "#" + "Latitude" +
                        "#" + "Longitude" + "#" + "Operator name" + "#" + "Battery" + "#" + "Measurement type" +
                        "#" + "Active" + "#" + "Photo name" + "#" + "Comment" + "#" + "Flow rate" +
                        "#" + "PPM" + "#" + "Leakage rate" + "\n");
            }

            SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat(datePattern);
            String date = simpleDateFormatDate.format(new Date());
            SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat(timePattern);
            String time = simpleDateFormatTime.format(new Date());

            // The thirteen fields follow the header order, with SOC in the Battery column; the two
            // %1$.2f values use the default locale, so the decimal separator can be a comma.
            String resultString = date + "#" + time + "#" + latitude + "#" + longitude + "#" + operatorName +
                    "#" + gfm_laser_workData.SOC + "#" + typeMesuaring + "#" + active + "#" + photoName +
                    "#" + comment + "#" + gfm_laser_workData.flowValue + "#" +
                    String.format("%1$.2f", gfm_laser_workData.concentration_CH4_filter) + "#" + String.format("%1$.2f", gfm_laser_workData.leak) + "\n";

            bufferedWriter.write(resultString);

            // Closing the buffered writer flushes the row into the file; without that step the row
            // could stay in the buffer.
            bufferedWriter.close();
            textFileWriter.close();
        }
        catch (IOException e)
        {
            // On an I/O failure the stack trace is printed and this row is lost; the next call
            // tries again.
            e.printStackTrace();
        }
    }

    public void setActive(String active)
    {
        this.active = active;
    }

    public void setTypeMesuaring(String typeMesuaring)
    {
        this.typeMesuaring = typeMesuaring;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setPhotoName(String photoName)
    {
        this.photoName = photoName;
    }

    /**
     * A local binder: a client in the same process casts the IBinder it gets in onServiceConnected
     * to this type, then calls getService to reach the instance directly.
     */
    class MyBinder4 extends Binder
    {
        LaserWriteSdFullService getService()
        {
            return LaserWriteSdFullService.this;
        }
    }
}
