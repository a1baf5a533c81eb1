/*
 * Runs as a foreground service that appends one '#'-separated row of gas-flow measurement data to
 * a daily text file inside the storage tree the user picked. onCreate loads the main config into
 * wordsConfig, builds gfmWorkData from it, reads the global config for date and time patterns and
 * names, and registers three local broadcast receivers. Those receivers keep gfmWorkData, the
 * coordinates and the calibration settings current. Bound clients reach the service through
 * MyBinder3 to set the measurement labels and call writeSdFull, which reads all of that shared
 * state and writes a single row per call.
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

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GFMWriteSdFullService extends Service {

    /**
     * Created in onCreate only when the main config exists; updated by the data and settings
     * receivers and read by writeSdFull.
     */
    GFM_workData gfmWorkData;

    ConfigFile_1 configFile_1;
    GlobalConfigFileGFM globalConfigFileGFM;

    String datePattern, timePattern, objectName, operatorName;

    /**
     * Empty until a geo broadcast with at least two parts arrives, and reset to empty by one with
     * fewer parts, so rows then carry blank coordinate columns.
     */
    String latitude = "", longitude = "";

    String deviceSerialNumber;

    /**
     * These five labels go into every row unchanged until a client replaces them through the
     * setters below, so rows written before that show STOPPED, NONE and empty strings.
     */
    String active = "STOPPED";
    String typeMesuaring = "NONE";
    String comment = "";
    String photoName = "";
    String barcode = "";

    /**
     * Entries from the main config file: index 0 selects the flow unit branch in writeSdFull, the
     * first word of index 2 fills the Selected flow rate column, and indexes 3 to 5 feed
     * gfmWorkData.
     */
    String [] wordsConfig;

    public GFMWriteSdFullService() {}


    /**
     * Lets a client bound in the same process call getService and then use the setters and
     * writeSdFull directly on this instance.
     */
    class MyBinder3 extends Binder{
        GFMWriteSdFullService getService(){
            return GFMWriteSdFullService.this;
        }
    }

    MyBinder3 binder = new MyBinder3();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Stays empty below Android O, where notifications have no channel and NotificationCompat
        // ignores the id.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(manager);
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setContentTitle("Write SD Service")
                .setSmallIcon(R.drawable.ic_save_78935)
                .setPriority(5)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // On Android 14 and later the special-use foreground type is passed explicitly; earlier
        // versions take the two-argument form with the same notification id 1340.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1340, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else{
            startForeground(1340, notification);
        }


        // readConfig must run first because it fills wordsConfig. Indexes 3, 4 and 5 are parsed as
        // int, double and boolean for GFM_workData. wordsConfig is filled only when the main
        // config file exists; without it the service stays up but listens to nothing, and
        // writeSdFull writes no row because gfmWorkData stays null.
        readConfig();
        if (wordsConfig == null) return;
        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]), Double.parseDouble(wordsConfig[4]), Boolean.parseBoolean(wordsConfig[5]));

        // Registered only after gfmWorkData exists, because the data and settings receivers call
        // into it without a null check; onDestroy unregisters all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData, new IntentFilter("send-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGeoData, new IntentFilter("geo-data-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverSettingsUpdate, new IntentFilter("settings-update-event"));

        WorkWithFiles workWithFiles = new WorkWithFiles();

        // The picked tree is stored in shared preferences as a URI string under
        // selected_folder_uri; readConfig and writeSdFull read it the same way.
        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String selectedRootFolder = sharedPreferences.getString("selected_folder_uri", null);
        DocumentFile root = DocumentFile.fromTreeUri(this, Uri.parse(selectedRootFolder));

        ContentResolver contentResolver = getContentResolver();

        // The global config supplies the date and time patterns and the object and operator names
        // used in every row. These fields are set only when that file exists, and writeSdFull
        // writes no row without them.
        DocumentFile configGlobalGFM_file = workWithFiles.findFile(root, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        if (configGlobalGFM_file != null && configGlobalGFM_file.exists()) {
            globalConfigFileGFM = new GlobalConfigFileGFM(configGlobalGFM_file, contentResolver);
            // Entries 0 to 3 of the global config are taken in that order, so the file has to
            // yield at least four.
            String[] globalConfig = globalConfigFileGFM.readConfigFile();
            datePattern = globalConfig[0];
            timePattern = globalConfig[1];
            objectName = globalConfig[2];
            operatorName = globalConfig[3];
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager manager){
        // The channel is built with high importance but lowered to none before it is registered,
        // so the registered channel has importance none.
        NotificationChannel chan = new NotificationChannel("my_service_channel_id",
                "Foreground Service", NotificationManager.IMPORTANCE_HIGH);
        chan.setImportance(NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        manager.createNotificationChannel(chan);
        return "my_service_channel_id";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGeoData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverSettingsUpdate);

    }

    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the value of the parcel is kept; gfmWorkData takes it through setValue, and the
            // fields writeSdFull reads come from that object.
            GFM_data gfm_data = intent.getParcelableExtra("GFM_data");
            gfmWorkData.setValue(gfm_data.value);

        }
    };

    private final BroadcastReceiver mMessageReceiverGeoData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String geo_data  = intent.getStringExtra("geoData");
            // The extra is expected as latitude#longitude, e.g. "55.75#37.61" gives latitude 55.75
            // and longitude 37.61; parts after the second are ignored, and a string with no '#'
            // clears both.
            String geo_data_arr[] = geo_data.split("#");
            Log.d("LOCATION DATA", String.valueOf(geo_data_arr.length));
            if(geo_data_arr.length > 1){
                latitude = geo_data_arr[0];
                longitude = geo_data_arr[1];

            }
            else{
                latitude  = "";
                longitude = "";
            }
        }
    };

    private final BroadcastReceiver mMessageReceiverSettingsUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String update  = intent.getStringExtra("update");
            Log.d("UPDATE SETTINGS", update);

            // readConfig replaces wordsConfig only when the main config file is found; otherwise
            // the previous entries are applied again, so the setters receive either the new or the
            // last known coefficient, density and flag.
            readConfig();

            gfmWorkData.setCoefficient(Integer.parseInt(wordsConfig[3]));
            gfmWorkData.setDensity(Double.parseDouble(wordsConfig[4]));
            gfmWorkData.setFlagDensityMode(Boolean.parseBoolean(wordsConfig[5]));

        }
    };

    /**
     * Looks up GFM 2.0/files/configs/configMainGFM/config.txt under the picked tree and, if
     * present, replaces configFile_1 and wordsConfig with a fresh read; if it is absent both keep
     * their earlier values.
     */
    public void readConfig(){
        // Читаем настройки из файла конфигурации
        WorkWithFiles workWithFiles = new WorkWithFiles();

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String selectedRootFolder = sharedPreferences.getString("selected_folder_uri", null);
        DocumentFile root = DocumentFile.fromTreeUri(this, Uri.parse(selectedRootFolder));

        ContentResolver contentResolver = getContentResolver();

        DocumentFile configMainGFM_file = workWithFiles.findFile(root, "GFM 2.0", "files", "configs", "configMainGFM", "config.txt");
        if (configMainGFM_file != null && configMainGFM_file.exists()) {
            configFile_1 = new ConfigFile_1(configMainGFM_file, contentResolver);
            wordsConfig = configFile_1.readConfigFile();
        }
    }

    public void writeSdFull(){
        // Rows are written only when gfmWorkData and the global config exist and SOC_battery is
        // nonzero.
        if(gfmWorkData == null || globalConfigFileGFM == null || gfmWorkData.SOC_battery == 0) return;

        // The folder name uses a fixed day_month_year pattern so each calendar day gets its own
        // directory and file, while the Date column in the row uses the configured datePattern.
        String actualDate = new SimpleDateFormat("dd_MM_yyyy").format(new Date());

        SharedPreferences sharedPreferences = getSharedPreferences("app_data", MODE_PRIVATE);
        String selectedRootFolder = sharedPreferences.getString("selected_folder_uri", null);
        DocumentFile root =  DocumentFile.fromTreeUri(this, Uri.parse(selectedRootFolder));

        DocumentFile file = null;
        if (root != null && root.exists()) {

            WorkWithFiles workWithFiles = new WorkWithFiles();
            // An empty object name only changes the folder name; the Asset location column still
            // gets the empty string.
            String objectFolderName = objectName.equals("") ? "unknown_object" : objectName;

            // Path under the picked tree is GFM
            // 2.0/files/<serial>/data/GFM_data/<date>/<object>/TextFiles, where the serial comes
            // from setDeviceSerialNumber.
            DocumentFile textFilesDirectory = workWithFiles.createDirectories(root, "GFM 2.0", "files", deviceSerialNumber, "data", "GFM_data", actualDate, objectFolderName,"TextFiles");

            // An existing file for the day is reused as is and gets no header; only a file created
            // just below gets one.
            file = workWithFiles.findChildDocument(textFilesDirectory, "TextDataFull.txt");

            if (file == null) {

                file = textFilesDirectory.createFile("text/plain", "TextDataFull.txt");

                // A freshly created document has length zero, so in the normal case this is true
                // and the header line is written.
                boolean isNewFile = file.length() <= 0;

                // Opened in the default write mode, which only writes the header into the new
                // file; rows are appended through a second stream below.
                try (OutputStream outputStream = getContentResolver().openOutputStream(file.getUri())) {

                    // The 28 header names must stay in the same order and number as the fields
                    // joined into WorkData, since rows carry no column names and are matched to
                    // these headers by position.
                    String headers = "" +
                            "Date#" +
                            "Time#" +
                            "Latitude#" +
                            "Longitude#" +
                            "Asset location#" +
                            "Operator name#" +
                            "Battery#" +
                            "Measurement type#" +
                            "Active#" +
                            "Photo name#" +
                            "Barcode data#" +
                            "Comment#" +
                            "Leak rate units#" +
                            "Flow rate#" +
                            "Selected flow rate#" +
                            "Selected density value#" +
                            "Recalculated density value#" +
                            "Recalculated flow rate#" +
                            "Flag O2/CH4#" +
                            "Recalculated concentration CH4 leak#" +
                            "Recalculated concentration CH4 back#" +
                            "Leakage rate#" +
                            "Concentration CH4 leak#" +
                            "Concentration O2 leak#" +
                            "MCPL#" +
                            "Concentration CH4 back#" +
                            "Concentration O2 back#" +
                            "BCPL" +
                            "\n";


                    // Записываем заголовки, если файл только что создан
                    if (isNewFile) {
                        outputStream.write(headers.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // With the picked tree gone or its access revoked there is no file, and no row.
        if (file == null) return;
        // Mode "wa" opens for write-append, so each call adds one row after the header and any
        // earlier rows.
        try (OutputStream outputStream = getContentResolver().openOutputStream(file.getUri(), "wa")) {
            String date = new SimpleDateFormat(datePattern).format(new Date());
            String time = new SimpleDateFormat(timePattern).format(new Date());
            String flowMODE = "", speedFlowWithoutCorrection = "", speedFlow = "";
            // wordsConfig[0] is compared with the unit strings in the resources; an unmatched
            // value leaves the unit and both flow columns empty.
            if(wordsConfig[0].equals(getString(R.string.cfm_str))){
                flowMODE = getString(R.string.cfm_short_str);
                // 0.035315 converts litres to cubic feet, e.g. a flow of 10.0 becomes 0.35315 and
                // is written as 0.353; the format follows the default locale, so the decimal
                // separator may be a comma.
                speedFlowWithoutCorrection = String.format("%1$.3f", gfmWorkData.speedOfFlowWithoutCorrection * 0.035315);
                speedFlow = String.format("%1$.3f", gfmWorkData.speedOfFlow * 0.035315);

            }
            else if(wordsConfig[0].equals(getString(R.string.lpm_str))){
                flowMODE = getString(R.string.lpm_short_str);
                speedFlowWithoutCorrection = String.valueOf(gfmWorkData.speedOfFlowWithoutCorrection);
                speedFlow = String.valueOf(gfmWorkData.speedOfFlow);
            }
            else if(wordsConfig[0].equals(getString(R.string.gph_str))){
                flowMODE = getString(R.string.gph_short_str);
                speedFlowWithoutCorrection = String.valueOf(gfmWorkData.speedOfFlowWithoutCorrection);
                speedFlow = String.valueOf(gfmWorkData.speedOfFlow);
            }
            String leakRate = "", recalculatedCH4Leak = "", recalculatedCH4Back = "", concentrationCH4Leak = "", concentrationCH4Back = "", concentrationO2Leak = "", concentrationO2Back = "";


            // Leak and concentration columns are filled only when bits 0x08 and 0x40 of
            // flag_Error_State are both clear and bit 0x01 of modbusData_0B_0100_0Byte is set;
            // otherwise they stay empty strings in the row.
            if((gfmWorkData.flag_Error_State & (0x08 | 0x40)) == 0 && (gfmWorkData.modbusData_0B_0100_0Byte & 0x01) != 0){

                // Leak rate is the leak-minus-background concentration difference times flow over
                // 100, e.g. in litres per minute a difference of 1.5 at flow 20 gives 1.5 * 20 /
                // 100 = 0.30.
                if(wordsConfig[0].equals(getString(R.string.cfm_str))) leakRate = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow * 0.035315 / 100);
                else if(wordsConfig[0].equals(getString(R.string.lpm_str))) leakRate = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow / 100);
                else if(wordsConfig[0].equals(getString(R.string.gph_str))){
                    // Rounded to one decimal first, then reformatted to two; the comma is replaced
                    // because a decimal comma would make parseDouble throw. A difference of 2.0 at
                    // flow 10 gives 2 * 10 * 0.035315 / 100 * 1000 = 7.063, then 7.1, then 7.10.
                    String leak = String.format("%.1f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow * 0.035315/ 100 * 1000).replace(",", ".");
                    leakRate = String.format("%.2f",Double.parseDouble(leak));
                }

                recalculatedCH4Leak = gfmWorkData.recalculatedConcentrationCH4_0BDouble1Izm;
                recalculatedCH4Back = gfmWorkData.recalculatedConcentrationCH4_2BDouble1Izm;

                String concentrationO2Leak_0Byte = gfmWorkData.concentrationO2_0BDouble1Izm;
                String concentrationO2Back_2Byte = gfmWorkData.concentrationO2_2BDouble1Izm;

                String concentrationCH4_0Byte =  gfmWorkData.concentrationCH4_0BDouble1Izm;
                String concentrationCH4_2Byte =  gfmWorkData.concentrationCH4_2BDouble1Izm;

                // These strings must hold parseable numbers, or parseDouble throws a
                // NumberFormatException that the IOException handler below does not catch.
                double newConcentrationCH4Leak = Double.parseDouble(concentrationCH4_0Byte);
                double newConcentrationCH4Back = Double.parseDouble(concentrationCH4_2Byte);

                concentrationCH4Leak = String.format("%.2f", newConcentrationCH4Leak);
                concentrationCH4Back = String.format("%.2f", newConcentrationCH4Back);

                double newConcentrationO2Leak = Double.parseDouble(concentrationO2Leak_0Byte);
                double newConcentrationO2Back = Double.parseDouble(concentrationO2Back_2Byte);

                concentrationO2Leak = String.format("%.2f", newConcentrationO2Leak);
                concentrationO2Back = String.format("%.2f", newConcentrationO2Back);

            }

            // Мощность насосов в процентах (0..255 -> 0..100)
            long MCPLNew = Math.round(gfmWorkData.leakPump/2.55);
            // Both pumps use the same scaling, e.g. a value of 128 gives 128 / 2.55 = 50.2,
            // rounded to 50.
            long BCPLNew = Math.round(gfmWorkData.backPump/2.55);

            // Field order matches the header; only the first space-separated word of
            // wordsConfig[2] is written, and any value holding '#' or a line break, such as a
            // comment or barcode, would split into extra columns or rows.
            String WorkData = date + "#" +
                    time + "#" +
                    latitude + "#" +
                    longitude + "#" +
                    objectName + "#" +
                    operatorName + "#" +
                    gfmWorkData.SOC_battery + "#" +
                    typeMesuaring + "#" +
                    active + "#" +
                    photoName + "#" +
                    barcode + "#" +
                    comment + "#" +
                    flowMODE + "#" +
                    speedFlowWithoutCorrection + "#" +
                    wordsConfig[2].split(" ")[0] + "#" +
                    gfmWorkData.density + "#" +
                    String.format("%1$.2f", gfmWorkData.Plotn) + "#" +
                    speedFlow + "#" +
                    gfmWorkData.flag_O2_CH4 + "#" +
                    recalculatedCH4Leak + "#" +
                    recalculatedCH4Back + "#" +
                    leakRate + "#" +

                    concentrationCH4Leak + "#" +
                    concentrationO2Leak + "#" +
                    MCPLNew + "#" +

                    concentrationCH4Back + "#" +
                    concentrationO2Back + "#" +
                    BCPLNew + "\n";




            outputStream.write(WorkData.getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTypeMesuaring(String typeMesuaring) {
        this.typeMesuaring = typeMesuaring;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * The serial becomes a folder name in the path writeSdFull builds, so it needs to be set
     * before the first row is written.
     */
    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }
}
