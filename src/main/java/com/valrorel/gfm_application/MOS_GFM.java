/*
 * Shows a manual single-stage flow measurement. It loads two config files from the user-chosen
 * document tree and binds the recording service. For each frame on the "send-data-event"
 * broadcast, it updates GFM_workData, three rolling 150-sample graphs and the readouts. Start runs
 * the photo, barcode and comment dialogs into startDimension, which broadcasts 16-byte command
 * frames, marks the service RUNNING and starts a timer; stop or back sends the stop frames, resets
 * the service and cancels the timer. The write button appends one '#'-separated row to
 * TextData.txt, built from gfmWorkData and the text on screen.
 */
package com.valrorel.gfm_application;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * All state lives in this one Activity; the receivers, dialog callbacks and the timer below are
 * inner objects that read and write its fields directly.
 */
public class MOS_GFM extends AppCompatActivity {
    // for Debugging
    private static final String TAG = "DEBUG_LIST_VIEW";

    /**
     * Readouts filled by setData and the graph methods; writeSD copies the barcode, battery,
     * leak-rate, leak-units and flow text straight from these views, so a saved row holds exactly
     * what is on screen, formatting included.
     */
    TextView tvBatteryManualOneStage, tvFlowManualOneStage, tvBackManualOneStage, tvLeakManualOneStage,
            tvBarcodeManualOneStage, tvLatitudeManualOneStage, tvLongitudeManualOneStage,
            tvFlowUnitsManualOneStage, tvBackUnitsManualOneStage, tvLeakUnitsManualOneStage,
            tvTimePassedManualOneStage, tvLeak1ManualOneStage, tvLeak1UnitsManualOneStage;
    /**
     * startDimension enables it and onClickStopManualOneStage disables it; its state before the
     * first start comes from the layout.
     */
    Button btnWriteSDManualOneStage;
    /**
     * Each graph has one series whose points are rebuilt from the matching y array on every
     * update.
     */
    GraphView graphSpeedOfFlowManualOneStage, graphBackManualOneStage, graphLeakManualOneStage;
    LineGraphSeries<DataPoint> seriesSpeedOfFlowManualOneStage, seriesBackManualOneStage,
            seriesLeakManualOneStage;
    Vibrator vibrator;

    /**
     * The x arrays hold the fixed positions 0..149. The y arrays are rolling windows: each
     * accepted sample shifts every value one slot left and is stored at index 149, so a graph
     * shows the latest 150 samples with the newest on the right. All six arrays must keep the same
     * length because the loops index them together.
     */
    double[] xArrFlowManualOneStage = new double[150];
    double[] yArrFlowManualOneStage = new double[150];
    double[] xArrBackManualOneStage = new double[150];
    double[] yArrBackManualOneStage = new double[150];
    double[] xArrLeakManualOneStage = new double[150];
    double[] yArrLeakManualOneStage = new double[150];
    /**
     * Rebuilt element by element on every update and passed to resetData; their length follows the
     * x arrays.
     */
    DataPoint[] valuesSpeedOfFlowManualOneStage, valuesBackManualOneStage, valuesLeakManualOneStage;

    /**
     * Each counts error frames for one panel; the error sound plays when a count reaches 5 and the
     * count restarts at 0. A count is not reset when the error clears, so 3 earlier error frames
     * plus 2 later ones also trigger the sound.
     */
    int soundCounterFlow = 0;
    int soundCounterLeak = 0;
    int soundCounterBack = 0;

    /**
     * Created once in onCreate from a raw sound resource, started by playErrorMusic and released
     * in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Non-null while a measurement runs: startDimension assigns it, and the stop button and back
     * press cancel it and set it to null, which onClickStartManualOneStage checks to refuse a
     * second start.
     */
    CountUpTimer timer;

    ConfigFile_1 configFile_1;
    /**
     * Index 0 selects the flow unit, index 2 the flow range, and indices 3 to 5 feed the
     * GFM_workData constructor.
     */
    String[] wordsConfig;              // массив из flash по пути  /configs/configMainGFM/config.txt
    GlobalConfigFileGFM globalConfigFileGFM;
    /**
     * Index 0 and 1 are the SimpleDateFormat patterns for the saved row, 2 the object folder name,
     * 3 the operator name and 4 the automatic purge flag.
     */
    String[] globalConfigArr;         // массив из flash по пути  /configs/globalConfigGFM/config.txt

    String datePattern, timePattern, objectName, operatorName;

    private static final int CREATE_FILE_REQUEST_CODE = 42;

    GFMWriteSdFullService gfmWriteSdFullService;

    private static final int IMAGE_REQUEST = 55;

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private Bitmap cameraBitmap;
    private File currentPhotoFile;
    private Uri photoURI;
    String photoPath;
    /**
     * Name of the JPEG copied into the document tree for the current start, or "" when the photo
     * was skipped or cancelled; handed to the service in startDimension.
     */
    String photoName;
    /**
     * Set from the scanner result in onActivityResult and cleared when a scan returns no content.
     */
    String barcode = "";
    String comment = "";
    /**
     * Read from global config index 4. When true, startDimension sends the purge frame before the
     * measuring frame, and stop sends a second frame after the purge frame.
     */
    boolean flagAutomaticPurge = false;
    /**
     * Taken from the launching intent and used as a folder level in every saved path.
     */
    String deviceSerialNumber = "";

    /**
     * Built in onCreate from main config indices 3 to 5; setValue fills it from each received
     * frame, and setData, the graph methods, writeSD and the command builders read it.
     */
    GFM_workData gfmWorkData;

/**
 * Created in onCreate just before the bind call and kept for unbindService in onDestroy.
 */
ServiceConnection  serviceConnectionWriteSd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mos_gfm);

        // Keeps the display on so the live graphs stay visible during a long measurement.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // Read before the crash handler is installed so that the handler receives the serial
        // number.
        deviceSerialNumber = intent.getStringExtra("deviceSerialNumber");

// Catching the uncaught Exception
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, deviceSerialNumber));

        WorkWithFiles workWithFiles = new WorkWithFiles();

        // The tree URI stored under "selected_folder_uri" is the root for configs, photos and data
        // files; getSavedFolderDocumentFile and writeSD read the same preference again.
        SharedPreferences prefs = getSharedPreferences("app_data", MODE_PRIVATE);

        Uri selectedFolder = Uri.parse(prefs.getString("selected_folder_uri", null));
        DocumentFile rootFolder = DocumentFile.fromTreeUri(this, selectedFolder);

        ContentResolver contentResolver = getContentResolver();

        // findFile walks the given folder names in order below the root, reaching GFM
        // 2.0/files/configs/configMainGFM/config.txt.
        DocumentFile fileConfig = workWithFiles.findFile(rootFolder, "GFM 2.0", "files", "configs",
                "configMainGFM", "config.txt");


        // Если есть config файл - чтение файла + парсинг
        if (fileConfig != null && fileConfig.exists()) {
            configFile_1 = new ConfigFile_1(fileConfig, contentResolver);

            wordsConfig = configFile_1.readConfigFile();

        } else {
            // Without the main config the screen cannot choose units or ranges, so it closes
            // before views, receivers or the service binding are set up.
            finish();
            return;
        }

        DocumentFile fileGlobalConfig = workWithFiles.findFile(rootFolder, "GFM 2.0", "files", "configs",
                "globalConfigGFM", "config.txt");

        if (fileGlobalConfig != null && fileGlobalConfig.exists()) {
            globalConfigFileGFM = new GlobalConfigFileGFM(fileGlobalConfig, contentResolver);

            globalConfigArr = globalConfigFileGFM.readConfigFile();

            // The global config supplies the date and time patterns for writeSD rows, the object
            // name used as a folder level, the operator name and the purge flag;
            // Boolean.parseBoolean yields false for anything other than "true", ignoring case.
            datePattern = globalConfigArr[0];
            timePattern = globalConfigArr[1];

            objectName = globalConfigArr[2];
            operatorName = globalConfigArr[3];
            flagAutomaticPurge = Boolean.parseBoolean(globalConfigArr[4]);

        } else {
            finish();
            return;
        }


        // Prepared here once so every error beep reuses the same player.
        mediaPlayer = MediaPlayer.create(this, R.raw.sound2);

        tvBatteryManualOneStage = findViewById(R.id.textViewBatteryManualOneStage);
        tvFlowManualOneStage = findViewById(R.id.textViewFlowManualOneStage);
        tvBackManualOneStage = findViewById(R.id.textViewBackManualOneStage);
        tvLeakManualOneStage = findViewById(R.id.textViewLeakManualOneStage);
        tvLeak1ManualOneStage = findViewById(R.id.textViewLeak1ManualOneStage);

        tvBarcodeManualOneStage = findViewById(R.id.textViewBarcodeManualOneStage);
        tvLatitudeManualOneStage = findViewById(R.id.textViewLatitudeManualOneStage);
        tvLongitudeManualOneStage = findViewById(R.id.textViewLongitudeManualOneStage);

        tvFlowUnitsManualOneStage = findViewById(R.id.textViewFlowUnitsManualOneStage);
        tvBackUnitsManualOneStage = findViewById(R.id.textViewBackUnitsManualOneStage);
        tvLeakUnitsManualOneStage = findViewById(R.id.textViewLeakUnitsManualOneStage);
        tvLeak1UnitsManualOneStage = findViewById(R.id.textViewLeak1UnitsManualOneStage);

        tvTimePassedManualOneStage = findViewById(R.id.textViewTimePassedManualOneStage);

        btnWriteSDManualOneStage = findViewById(R.id.buttonWriteSDManualOneStage);

        // The leak-rate unit label is set once here from wordsConfig[0]; if no unit string
        // matches, the layout's text is left.
        if (wordsConfig[0].equals(getString(R.string.cfm_str))) // если выбрали cfm
        {
            tvLeak1UnitsManualOneStage.setText(getString(R.string.cfm_short_str));

        } else if (wordsConfig[0].equals(getString(R.string.lpm_str))) // если выбрали lpm
        {
            tvLeak1UnitsManualOneStage.setText(getString(R.string.lpm_short_str));
        } else if (wordsConfig[0].equals(getString(R.string.gph_str))) // если выбрали g/h
        {
            tvLeak1UnitsManualOneStage.setText(getString(R.string.gph_short_str));
        }
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);        // вибратор

// Manual One Stage Graphs Part start
        graphSpeedOfFlowManualOneStage = findViewById(R.id.graphSpeedOfFlowManualOneStage);
        graphBackManualOneStage = findViewById(R.id.graphBackManualOneStage);
        graphLeakManualOneStage = findViewById(R.id.graphLeakManualOneStage);

        // Every x array holds 0..149 so the points line up with the fixed 0..149 x axis set below.
        for (int i = 0; i < xArrFlowManualOneStage.length; i++) {
            xArrFlowManualOneStage[i] = i;
            xArrBackManualOneStage[i] = i;
            xArrLeakManualOneStage[i] = i;
        }

        // All windows start at zero, so the graphs begin flat and the back and leak graphs use
        // their 0..100 fallback range until a non-zero sample arrives.
        Arrays.fill(yArrFlowManualOneStage, 0);
        Arrays.fill(yArrBackManualOneStage, 0);
        Arrays.fill(yArrLeakManualOneStage, 0);

        Log.d("yArrBackManualOneStage", Arrays.toString(yArrBackManualOneStage));
        valuesSpeedOfFlowManualOneStage = new DataPoint[xArrFlowManualOneStage.length];
        valuesBackManualOneStage = new DataPoint[xArrBackManualOneStage.length];
        valuesLeakManualOneStage = new DataPoint[xArrLeakManualOneStage.length];

        // The same initial point objects are shared by the three arrays; each later update
        // replaces them with new DataPoint objects before resetData.
        for (int i = 0; i < xArrBackManualOneStage.length; i++) {
            DataPoint v = new DataPoint(i, yArrBackManualOneStage[i]);
            valuesSpeedOfFlowManualOneStage[i] = v;
            valuesBackManualOneStage[i] = v;
            valuesLeakManualOneStage[i] = v;
        }

// Speed of flow --------------------------------------------------------
        seriesSpeedOfFlowManualOneStage = new LineGraphSeries<>(valuesSpeedOfFlowManualOneStage);
        graphSpeedOfFlowManualOneStage.addSeries(seriesSpeedOfFlowManualOneStage);
        // The flow graph starts at 0..250; setManualOneStageGraph later picks the upper bound from
        // the configured range and the largest sample.
        graphSpeedOfFlowManualOneStage.getViewport().setYAxisBoundsManual(true);
        graphSpeedOfFlowManualOneStage.getViewport().setMinY(0);
        graphSpeedOfFlowManualOneStage.getViewport().setMaxY(250);

        // The x axis is pinned to 0..149, one unit per array slot, so the window fills the width
        // and does not scroll.
        graphSpeedOfFlowManualOneStage.getViewport().setXAxisBoundsManual(true);
        graphSpeedOfFlowManualOneStage.getViewport().setMinX(0);
        graphSpeedOfFlowManualOneStage.getViewport().setMaxX(149);

        graphSpeedOfFlowManualOneStage.getGridLabelRenderer().setHorizontalLabelsVisible(false);

// Back of flow ---------------------------------------------------------
        seriesBackManualOneStage = new LineGraphSeries<>(valuesBackManualOneStage);
        // Back and leak graphs start at 0..100 and are refitted to their data by
        // setGraphBackLeakYAxisManualOneStageMethod after each sample.
        graphBackManualOneStage.addSeries(seriesBackManualOneStage);
        graphBackManualOneStage.getViewport().setYAxisBoundsManual(true);
        graphBackManualOneStage.getViewport().setMinY(0);
        graphBackManualOneStage.getViewport().setMaxY(100);

        graphBackManualOneStage.getViewport().setXAxisBoundsManual(true);
        graphBackManualOneStage.getViewport().setMinX(0);
        graphBackManualOneStage.getViewport().setMaxX(149);

        graphBackManualOneStage.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphBackManualOneStage.getGridLabelRenderer().setVerticalLabelsVisible(false);

// Leak of flow ----------------------------------------------------------
        seriesLeakManualOneStage = new LineGraphSeries<>(valuesLeakManualOneStage);
        graphLeakManualOneStage.addSeries(seriesLeakManualOneStage);
        graphLeakManualOneStage.getViewport().setYAxisBoundsManual(true);
        graphLeakManualOneStage.getViewport().setMinY(0);
        graphLeakManualOneStage.getViewport().setMaxY(100);

        graphLeakManualOneStage.getViewport().setXAxisBoundsManual(true);
        graphLeakManualOneStage.getViewport().setMinX(0);
        graphLeakManualOneStage.getViewport().setMaxX(149);

        graphLeakManualOneStage.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphLeakManualOneStage.getGridLabelRenderer().setVerticalLabelsVisible(false);

// Manual One Stage Graphs Part end

        gfmWorkData = new GFM_workData(Integer.parseInt(wordsConfig[3]),
                Double.parseDouble(wordsConfig[4]),
                Boolean.parseBoolean(wordsConfig[5]));


// Регистрируем BroadCast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity,
                new IntentFilter("event-close-activity"));

        // This receiver calls setData at once, which needs gfmWorkData, wordsConfig and the graph
        // series, so it is registered only after all of them exist.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGFMData,
                new IntentFilter("send-data-event"));

        // Geo frames fill the latitude and longitude views that buildGeo later reads.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverGeoData,
                new IntentFilter("geo-data-event"));

        // On connect the service is told the measurement type "MOS" and state STOPPED;
        // gfmWriteSdFullService stays null until this callback runs, and onServiceDisconnected
        // keeps the old reference.
        serviceConnectionWriteSd = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {

            Log.d(TAG, "MainActivity onServiceGeoConnected");

            GFMWriteSdFullService.MyBinder3 binder = (GFMWriteSdFullService.MyBinder3) iBinder;
            gfmWriteSdFullService = binder.getService();

            gfmWriteSdFullService.setTypeMesuaring("MOS");
            gfmWriteSdFullService.setActive("STOPPED");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Log.d(TAG, "MainActivity onServiceGeoDisconnected");
        }
    };

// Связываемся с сервисом записи
        bindService(new Intent(this, GFMWriteSdFullService.class), serviceConnectionWriteSd
                , 0);


    }


    /**
     * Returning to this screen, including from the camera or the scanner, sets the service to MOS
     * and STOPPED again. During the start dialogs, startDimension still sets RUNNING afterwards
     * because it runs after the last dialog closes.
     */
    protected void onResume() {
        super.onResume();

            if(gfmWriteSdFullService != null)
            {
                gfmWriteSdFullService.setTypeMesuaring("MOS");
                gfmWriteSdFullService.setActive("STOPPED");
            }

    }

    @Override
    protected void onDestroy() {
        // The player and timer are checked for null because onCreate can finish, or a measurement
        // can end, before they exist.
        super.onDestroy();

        // Pairs with bindService in onCreate, which returns before it when a config file is missing.
        if (serviceConnectionWriteSd != null) {
            unbindService(serviceConnectionWriteSd);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (timer != null) {
            timer.cancel();
        }

// Отменяем регистрацию BroadCast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);

        // Unregistering keeps broadcasts from reaching a destroyed activity whose views and graphs
        // would otherwise still be updated.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGFMData);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverGeoData);
    }

    /**
     * Called for every received frame after gfmWorkData.setValue. Each panel has its own error
     * mask on flag_Error_State: 0x90 for flow, 0x48 for leak and 0x24 for back, so one frame can
     * show some panels as ERROR and others normally. For example, flag_Error_State 0x10 gives 0x10
     * & 0x90 = 0x10, so flow shows ERROR. Meanwhile 0x10 & 0x48 and 0x10 & 0x24 are both 0, so
     * leak and back display normally. The leak-rate line at the end is recomputed whatever the
     * error state.
     */
    public void setData() {

        // Processing Battery
        tvBatteryManualOneStage.setText(String.valueOf(gfmWorkData.SOC_battery));

        // Processing Flow Data
        if ((gfmWorkData.flag_Error_State & 0x90) == 0) {
            // Bit 0x01 of flags01 only decides the text and unit label: both branches call
            // setManualOneStageGraph, so the graphs advance whether flow is on or off. In the off
            // branch the OFF text is written after that call so it replaces the number the graph
            // method just set.
            if ((gfmWorkData.flags01 & 0x01) != 0)  // если поток включен
            {
                setManualOneStageGraph();   // Функция записи данных в графики при наличии потока
                // The flow unit label is reapplied on every flow-on frame because the off and
                // error branches blank it.
                if (wordsConfig[0].equals(getString(R.string.cfm_str))) // если выбрали cfm
                {
                    tvFlowUnitsManualOneStage.setText(getString(R.string.cfm_short_str));
                } else if (wordsConfig[0].equals(getString(R.string.lpm_str))) // если выбрали lpm
                {
                    tvFlowUnitsManualOneStage.setText(getString(R.string.lpm_short_str));
                } else if (wordsConfig[0].equals(getString(R.string.gph_str))) // если выбрали g/h
                {
                    tvFlowUnitsManualOneStage.setText(getString(R.string.lpm_short_str));
                }
            }
            else //если поток выключен
            {
                setManualOneStageGraph();   // Обновляем графики
                tvFlowManualOneStage.setText(getString(R.string.OFF_str));   // Вставляем надпись OFF поверх графика
                tvFlowUnitsManualOneStage.setText(""); // Ед.изм. потока в нулю
            }
        } else {
            // In the error branch no graph method runs, so all three windows pause. The red
            // background stays until the next non-error frame, when setManualOneStageGraph resets
            // it to white.
            tvFlowManualOneStage.setText(getString(R.string.error_str));  // вставляем слово "ERROR" поверх графика потока
            tvFlowManualOneStage.setBackgroundColor(getColor(R.color.red)); // закрашиваем всю зону под графиком красным цветом
            tvFlowUnitsManualOneStage.setText("");  // Ед.изм. потока в null
            soundCounterFlow++; // включаем счетчик на повторное включение звука ошибки
            if (soundCounterFlow == 5) {
                playErrorMusic();
                soundCounterFlow = 0;
            }
        }

        //..Processing utechki data
        if ((gfmWorkData.flag_Error_State & 0x48) == 0)     // ошибок нет
        {
            // Bit 0x01 of the leak status byte means the reading is active and bit 0x02 turns the
            // panel yellow; until bit 0x01 is set the panel shows the initialization text with no
            // unit.
            if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x01) != 0) //  если утечка активирована
            {
                if ((gfmWorkData.modbusData_0B_0100_0Byte & 0x02) != 0) // проверка на руст
                    tvLeakManualOneStage.setBackgroundColor(getColor(R.color.yellow));
                else
                    tvLeakManualOneStage.setBackgroundColor(getColor(R.color.white));

                // String.format uses the default locale, so the decimal separator can be a comma;
                // this view's text is not written to the file.
                tvLeakManualOneStage.setText(String.format("%1$.2f", gfmWorkData.concUtechkiManual));

                tvLeakUnitsManualOneStage.setText(getString(R.string.percent));
            }
            else
            {   tvLeakManualOneStage.setText(getString(R.string.initialization_str));
                tvLeakManualOneStage.setBackgroundColor(getColor(R.color.white)); // закрашиваем всю зону под графиком белым цветом
                tvLeakUnitsManualOneStage.setText("");
            }
        } else {
            tvLeakManualOneStage.setText(getString(R.string.error_str));  // вставляем слово "ERROR" поверх графика утечки
            tvLeakManualOneStage.setBackgroundColor(getColor(R.color.red)); // закрашиваем всю зону под графиком красным цветом
            tvLeakUnitsManualOneStage.setText("");
            soundCounterLeak++; // включаем счетчик на повторное включение звука ошибки
            if (soundCounterLeak == 5) {
                playErrorMusic();
                soundCounterLeak = 0;
            }
        }
        //..Processing fona data
        if ((gfmWorkData.flag_Error_State & 0x24) == 0)      // ошибок нет
        {
            // The back panel follows the same rules as the leak panel, using its own status byte
            // and the 0x24 error mask.
            if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x01) != 0)    // если фона акцтиваирована
            {
                if ((gfmWorkData.modbusData_2B_0100_0Byte & 0x02) != 0) // проверка на руст
                    tvBackManualOneStage.setBackgroundColor(getColor(R.color.yellow));
                else
                    tvBackManualOneStage.setBackgroundColor(getColor(R.color.white));

                tvBackManualOneStage.setText(String.format("%1$.2f", gfmWorkData.concFonaManual));

                tvBackUnitsManualOneStage.setText(getString(R.string.percent));
            }
            else
            {   tvBackManualOneStage.setText(getString(R.string.initialization_str));
                tvBackManualOneStage.setBackgroundColor(getColor(R.color.white)); // закрашиваем всю зону под графиком белым цветом
                tvBackUnitsManualOneStage.setText("");
            }
        } else {
            tvBackManualOneStage.setText(getString(R.string.error_str));  // вставляем слово "ERROR" поверх графика фона
            tvBackManualOneStage.setBackgroundColor(getColor(R.color.red)); // закрашиваем всю зону под графиком красным цветом
            tvBackUnitsManualOneStage.setText("");
            soundCounterBack++; // включаем счетчик на повторное включение звука ошибки
            if (soundCounterBack == 5) {
                playErrorMusic();
                soundCounterBack = 0;
            }
        }
        // Setting Leak Flow rate
        if (wordsConfig[0].contains("lpm")) // если выбрали lpm
        {
            // The leak rate is the leak-minus-back concentration taken as a percentage of the
            // flow. Example: leak 2.5, back 0.5 and flow 100 give 2.0 × 100 / 100 = 2.00.
            String speedOfLeak = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) * gfmWorkData.speedOfFlow / 100);
            tvLeak1ManualOneStage.setText(speedOfLeak);
        } else if (wordsConfig[0].contains("cfm")) // если выбрали cfm
        {
            // For cfm the same value is also multiplied by 0.035315, so the example above gives
            // 0.07063, shown as 0.07.
            String speedOfLeak = String.format("%.2f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) *
                    gfmWorkData.speedOfFlow * 0.035315 / 100);
            tvLeak1ManualOneStage.setText(speedOfLeak);
        } else if (wordsConfig[0].contains("g/h")) // если выбрали g/h
        {
            // For g/h the value is scaled by 0.035315 × 1000 and rounded to one decimal. Commas
            // are replaced so Double.parseDouble accepts text from a decimal-comma locale, and the
            // result is shown with two decimals. Example: 2.0 × 100 × 0.035315 / 100 × 1000 =
            // 70.63, rounded to "70.6", shown as "70.60".
            String speedOfLeak1 = String.format("%.1f", (gfmWorkData.concUtechkiManual - gfmWorkData.concFonaManual) *
                    gfmWorkData.speedOfFlow * 0.035315 / 100 * 1000).replace(",", ".");
            double speedOfLeakDouble = Double.parseDouble(speedOfLeak1); // округлённое до 1 знака значение
            String speedOfLeak = String.format("%.2f", speedOfLeakDouble);
            tvLeak1ManualOneStage.setText(speedOfLeak);

        }
    }


    /**
     * Adds the current frame to all three windows and rescales the axes. The branch is chosen by
     * wordsConfig[0]. Each branch shows the flow, calls flagManualOneStageMethod to advance the
     * back and leak windows, shifts the flow window, sets the flow graph's upper bound, then
     * refits back and leak. If wordsConfig[0] matches none of the three unit strings, no window
     * advances and only the white background is applied.
     */
    public void setManualOneStageGraph() {
        tvFlowManualOneStage.setBackgroundColor(getColor(R.color.white)); // убираем краску с фона под графиком потока

        if (wordsConfig[0].equals(getString(R.string.lpm_str))) // если выбрали lpm
        {
            // For lpm the raw speedOfFlow is shown through String.valueOf, so it appears with
            // however many digits the double has.
            tvFlowManualOneStage.setText(String.valueOf(gfmWorkData.speedOfFlow));     // устанавливаем унификационное значение

            flagManualOneStageMethod();

            // The shift copies slots 1..149 onto 0..148, dropping the oldest sample; with [a, b,
            // c] and a new d the window becomes [b, c, d].
            if (yArrFlowManualOneStage.length - 1 >= 0)
                System.arraycopy(yArrFlowManualOneStage, 1, yArrFlowManualOneStage, 0, yArrFlowManualOneStage.length - 1);   // сдвигаем данные массива влево (удаляем самый левый элемент и освобождаем место для нового элемента)

            yArrFlowManualOneStage[yArrFlowManualOneStage.length - 1] = gfmWorkData.speedOfFlow;

            for (int i = 0; i < xArrFlowManualOneStage.length; i++) {
                valuesSpeedOfFlowManualOneStage[i] = new DataPoint(i, yArrFlowManualOneStage[i]);
            }
            seriesSpeedOfFlowManualOneStage.resetData(valuesSpeedOfFlowManualOneStage); // обновляем данные графика потока

            // The maximum starts at -100 and is truncated to int, so a window whose largest sample
            // is 351.7 gives 351.
            int maxSpeedOfFlowYAxis = -100;

            for (double speedOfFlow : yArrFlowManualOneStage) {
                if (maxSpeedOfFlowYAxis < speedOfFlow) maxSpeedOfFlowYAxis = (int) speedOfFlow;
            }

            // The range in wordsConfig[2] is tested for "350" first, then "250", then "150", and
            // the bound is raised when a sample exceeds the range. Example with the 250 range: a
            // maximum of 251 sets 400, otherwise 300. With no match the previous bound is kept.
            if (wordsConfig[2].contains("350")) {
                if (maxSpeedOfFlowYAxis > 350) graphSpeedOfFlowManualOneStage.getViewport().setMaxY(550);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(400);
            } else if (wordsConfig[2].contains("250")) {
                if (maxSpeedOfFlowYAxis > 250) graphSpeedOfFlowManualOneStage.getViewport().setMaxY(400);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(300);
            } else if (wordsConfig[2].contains("150")) {
                if (maxSpeedOfFlowYAxis > 150) graphSpeedOfFlowManualOneStage.getViewport().setMaxY(300);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(200);
            }
            setGraphBackLeakYAxisManualOneStageMethod();
        } else if (wordsConfig[0].equals(getString(R.string.cfm_str))) // если выбрали cfm
        {
            // In cfm the flow is converted before display and before it enters the window, so the
            // flow window and its bounds are in cfm while the back and leak windows are unchanged.
            double speedOfFlow = gfmWorkData.speedOfFlow * 0.035315;
            Log.d("speedOfFlow: ", String.valueOf(gfmWorkData.speedOfFlow));
            Log.d("speedOfFlowDoubl: ", String.valueOf(speedOfFlow));
            tvFlowManualOneStage.setText(String.format("%1$.2f", speedOfFlow));

            flagManualOneStageMethod();

            if (yArrFlowManualOneStage.length - 1 >= 0)
                System.arraycopy(yArrFlowManualOneStage, 1, yArrFlowManualOneStage, 0, yArrFlowManualOneStage.length - 1);   // сдвигаем данные массива влево (удаляем самый левый элемент и освобождаем место для нового элемента)

            yArrFlowManualOneStage[yArrFlowManualOneStage.length - 1] = speedOfFlow;

            for (int i = 0; i < xArrFlowManualOneStage.length; i++) {
                valuesSpeedOfFlowManualOneStage[i] = new DataPoint(i, yArrFlowManualOneStage[i]);
            }
            seriesSpeedOfFlowManualOneStage.resetData(valuesSpeedOfFlowManualOneStage); // обновляем данные графика потока

            int maxSpeedOfFlowYAxis = -100;

            for (double speedOfFlowArr : yArrFlowManualOneStage) {
                if (maxSpeedOfFlowYAxis < speedOfFlowArr)
                    maxSpeedOfFlowYAxis = (int) speedOfFlowArr;
            }

            // The cfm bounds are chosen by matching the cfm range text in wordsConfig[2], with
            // larger bounds when a sample exceeds the range.
            if (wordsConfig[2].contains("12.360")) {
                if (maxSpeedOfFlowYAxis > 12.360)
                    graphSpeedOfFlowManualOneStage.getViewport().setMaxY(19.5);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(14.2);
            } else if (wordsConfig[2].contains("8.829")) {
                if (maxSpeedOfFlowYAxis > 8.829)
                    graphSpeedOfFlowManualOneStage.getViewport().setMaxY(14.2);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(10.7);
            } else if (wordsConfig[2].contains("5.297")) {
                if (maxSpeedOfFlowYAxis > 5.297)
                    graphSpeedOfFlowManualOneStage.getViewport().setMaxY(10.7);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(7.2);
            }
            setGraphBackLeakYAxisManualOneStageMethod();
        } else if (wordsConfig[0].equals(getString(R.string.gph_str))) // если выбрали g/h
        {
            // The g/h branch shows and graphs the raw speedOfFlow and uses the same range texts
            // and bounds as the lpm branch.
            tvFlowManualOneStage.setText(String.valueOf(gfmWorkData.speedOfFlow));     // устанавливаем унификационное значение

            flagManualOneStageMethod();

            if (yArrFlowManualOneStage.length - 1 >= 0)
                System.arraycopy(yArrFlowManualOneStage, 1, yArrFlowManualOneStage, 0, yArrFlowManualOneStage.length - 1);   // сдвигаем данные массива влево (удаляем самый левый элемент и освобождаем место для нового элемента)

            yArrFlowManualOneStage[yArrFlowManualOneStage.length - 1] = gfmWorkData.speedOfFlow;

            for (int i = 0; i < xArrFlowManualOneStage.length; i++) {
                valuesSpeedOfFlowManualOneStage[i] = new DataPoint(i, yArrFlowManualOneStage[i]);
            }
            seriesSpeedOfFlowManualOneStage.resetData(valuesSpeedOfFlowManualOneStage); // обновляем данные графика потока

            int maxSpeedOfFlowYAxis = -100;

            for (double speedOfFlow : yArrFlowManualOneStage) {
                if (maxSpeedOfFlowYAxis < speedOfFlow) maxSpeedOfFlowYAxis = (int) speedOfFlow;
            }

            if (wordsConfig[2].contains("350")) {
                if (maxSpeedOfFlowYAxis > 350) graphSpeedOfFlowManualOneStage.getViewport().setMaxY(550);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(400);
            } else if (wordsConfig[2].contains("250")) {
                if (maxSpeedOfFlowYAxis > 250) graphSpeedOfFlowManualOneStage.getViewport().setMaxY(400);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(300);
            } else if (wordsConfig[2].contains("150")) {
                if (maxSpeedOfFlowYAxis > 150) graphSpeedOfFlowManualOneStage.getViewport().setMaxY(300);
                else graphSpeedOfFlowManualOneStage.getViewport().setMaxY(200);
            }
            setGraphBackLeakYAxisManualOneStageMethod();
        }
    }


    /**
     * Shifts the back and leak windows one slot left, stores concFonaManual and concUtechkiManual
     * at index 149, then redraws both series. Each unit branch of setManualOneStageGraph calls it
     * once next to the flow shift, so the three windows advance together, one step per frame
     * without a flow error.
     */
    public void flagManualOneStageMethod() {
        if (yArrBackManualOneStage.length - 1 >= 0)
            System.arraycopy(yArrBackManualOneStage, 1, yArrBackManualOneStage, 0, yArrBackManualOneStage.length - 1);   // сдвигаем данные массива влево (удаляем самый левый элемент и освобождаем место для нового элемента)

        yArrBackManualOneStage[yArrBackManualOneStage.length - 1] = gfmWorkData.concFonaManual;

        for (int i = 0; i < xArrBackManualOneStage.length; i++) {
            valuesBackManualOneStage[i] = new DataPoint(i, yArrBackManualOneStage[i]);
        }
        seriesBackManualOneStage.resetData(valuesBackManualOneStage); // обновляем график фона

        if (yArrLeakManualOneStage.length - 1 >= 0)
            System.arraycopy(yArrLeakManualOneStage, 1, yArrLeakManualOneStage, 0, yArrLeakManualOneStage.length - 1);   // сдвигаем данные массива влево (удаляем самый левый элемент и освобождаем место для нового элемента)

        yArrLeakManualOneStage[yArrLeakManualOneStage.length - 1] = gfmWorkData.concUtechkiManual;

        for (int i = 0; i < xArrLeakManualOneStage.length; i++) {
            valuesLeakManualOneStage[i] = new DataPoint(i, yArrLeakManualOneStage[i]);
        }
        seriesLeakManualOneStage.resetData(valuesLeakManualOneStage); // обновляем график утечки

    }


    // Подгонка графиков утечки и фона по оси Y
    public void setGraphBackLeakYAxisManualOneStageMethod() {
        // Scans each window for its minimum and maximum, starting from -100 and 10000, and fits
        // the y axis to floor(min)..ceil(max). Example: back values between 0.4 and 1.6 give 0..2.
        // A window whose maximum is exactly 0, such as the all-zero start, falls back to 0..100.
        // Because the initial zeros stay in the window for 150 samples, the minimum remains 0
        // until they have all shifted out.
        double maxPointYAxisBack = -100;
        double minPointYAxisBack = 10000.0;

        for (double back : yArrBackManualOneStage) {
            if (maxPointYAxisBack < back) maxPointYAxisBack = back;
            if (minPointYAxisBack > back) minPointYAxisBack = back;
        }
        if (maxPointYAxisBack == 0.0) {
            graphBackManualOneStage.getViewport().setMinY(0.0);
            graphBackManualOneStage.getViewport().setMaxY(100);
        } else {
            graphBackManualOneStage.getViewport().setMinY(Math.floor(minPointYAxisBack));
            graphBackManualOneStage.getViewport().setMaxY(Math.ceil(maxPointYAxisBack));
        }

        // The leak window is fitted the same way as the back window.
        double maxPointYAxisLeak = -100;
        double minPointYAxisLeak = 10000.0;

        for (double leak : yArrLeakManualOneStage) {
            if (maxPointYAxisLeak < leak) maxPointYAxisLeak = leak;
            if (minPointYAxisLeak > leak) minPointYAxisLeak = leak;
        }
        if (maxPointYAxisLeak == 0.0) {
            graphLeakManualOneStage.getViewport().setMinY(0.0);
            graphLeakManualOneStage.getViewport().setMaxY(100);
        } else {
            graphLeakManualOneStage.getViewport().setMinY(Math.floor(minPointYAxisLeak));
            graphLeakManualOneStage.getViewport().setMaxY(Math.ceil(maxPointYAxisLeak));
        }
    }


// КОГДА ПРИЛЕТАЕТ БРОДКАСТ В ПЕРЕМЕННУЮ onReceive(Context context, Intent intent) ЗАПИСЫВАЕТСЯ ИНФОРМАЦИЯ ИЗ КЛАССА!!
    private final BroadcastReceiver mMessageReceiverGFMData = new BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, so the views can be updated directly
        // here. The raw frame values go through gfmWorkData.setValue before setData reads the
        // decoded fields, so setData always sees the current frame.
        @Override
        public void onReceive(Context context, Intent intent) {
            GFM_data gFM_data = intent.getParcelableExtra("GFM_data");
            Log.d("GFM_data", Arrays.toString(gFM_data.value));

            gfmWorkData.setValue(gFM_data.value);

            setData();

        }
    };


    // Функция воспроизведения звука ошибки при появлении ошибки в содержании кадра
    public void playErrorMusic()
    {
        // Starts the player created in onCreate on a new thread; every call reuses that same
        // MediaPlayer instance.
        new Thread(() -> mediaPlayer.start()).start();
    }

    // Making photo or barcode part start

    public void onClickPhoto(View v) {
        dispatchTakePictureIntent();
    }

    /**
     * The camera app writes the full image to a temporary file exposed through this app's
     * FileProvider authority, the package name plus ".fileprovider". currentPhotoFile is kept so
     * onActivityResult can decode that file afterwards. If the file cannot be created, no camera
     * is launched and the start dialogs still continue.
     */
    private void dispatchTakePictureIntent() {
        try {
            currentPhotoFile = createImageFile(); // создайте File, где будет сохранена фотография
            photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", currentPhotoFile);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (IOException ex) {
            // Ошибка при создании файла фотографии
            ex.printStackTrace();
        }
    }

    /**
     * createTempFile inserts a unique random part between the prefix and the ".jpg" suffix, so
     * photos taken in the same millisecond still get different files, all in the app's own
     * Pictures directory.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_" + System.currentTimeMillis() + ".jpg";
        return File.createTempFile(
                imageFileName,
                ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        );
    }

    /**
     * Builds the local path <files>/<serial>/data/GFM_data/<dd_MM_yyyy>/<object>/Pictures,
     * creating any missing folders, and makes a unique JPEG there; an empty object name becomes
     * unknown_object.
     */
    private File getImageFile() throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault());

        String mFileNameFolder = dateFormat.format(new Date());

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "jpg_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(null);

        File storageDirFileNameFolder = new File(storageDir.getAbsolutePath() + "/" + deviceSerialNumber);

        File storageDirFileNameFolder1 = new File(storageDirFileNameFolder.getAbsolutePath() + "/" + "data");

        File storageDirFileNameFolder2 = new File(storageDirFileNameFolder1.getAbsolutePath() + "/" + "GFM_data");

        File storageDirFileNameFolder3 = new File(storageDirFileNameFolder2.getAbsolutePath() + "/" + mFileNameFolder);


        File storageDirFileNameFolder4 = new File(storageDirFileNameFolder3.getAbsolutePath() + "/"
                + (objectName.equals("") ? "unknown_object" : objectName));

        File storageDirFileNameFolder5 = new File(storageDirFileNameFolder4.getAbsolutePath() + "/"
                + Environment.DIRECTORY_PICTURES);
        storageDirFileNameFolder5.mkdirs();

        return File.createTempFile(
                imageFileName,  /* префикс */
                ".jpg",         /* суффикс */
                storageDirFileNameFolder5  /* директория */
        );
    }

    public void onClickScan(View v) {
        // MethodScanCode
        scanCode();
    }

    /**
     * Launches the ZXing scanner through the custom CaptureAct, with rotation allowed and every
     * barcode format accepted; the result returns through onActivityResult.
     */
    private void scanCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureAct.class);
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scanning Code");
        integrator.initiateScan();
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to the document URI; try-with-resources closes
     * the stream, and an IOException only shows a short "Error" toast, so the measurement flow
     * continues without the photo.
     */
    private void saveBitmapAsJPEG(Uri uri, Bitmap bitmap) {
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The image is decoded from currentPhotoFile rather than from the result intent, because
        // EXTRA_OUTPUT sent it to that file. It is copied into the document tree's Pictures folder
        // under the same date and object levels that writeSD uses for TextFiles. Its name combines
        // a yyyyMMdd_HHmmss stamp with the current milliseconds. When the folder cannot be made,
        // no copy is written.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Загрузка фотографии из сохраненного файла

            Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoFile.getAbsolutePath());

            DocumentFile baseSavedFolder = getSavedFolderDocumentFile();

            if (baseSavedFolder != null) {
                photoName = "jpg_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
                        + "_" + System.currentTimeMillis() + ".jpg";
                // Создаем новый файл в выбранной папке
                DocumentFile newFile = baseSavedFolder.createFile("image/jpg", photoName);
                // Сохраняем Bitmap в выбранный файл
                saveBitmapAsJPEG(newFile.getUri(), bitmap);
            }

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK) {
            // A cancelled or failed camera result clears photoName so the service receives "" for
            // this measurement.
            photoName = "";
        }
        // Получение отсканированного кода
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for request codes other than the scanner's, so a camera
        // result reaches the else branch. A scan with no contents, such as one backed out of,
        // shows a toast and clears barcode.
        if (result != null)
        {
            if (result.getContents() != null) {
                tvBarcodeManualOneStage.setText(result.getContents());
                barcode = result.getContents();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_results),
                        Toast.LENGTH_LONG).show();
                barcode = "";
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Returns the Pictures folder for today's date and the current object, created below the saved
     * tree URI through the same folder levels as writeSD. It returns null when the tree is
     * missing, and onActivityResult then skips the copy.
     */
    private DocumentFile getSavedFolderDocumentFile() {

        SharedPreferences prefs = getSharedPreferences("app_data", MODE_PRIVATE);

        DocumentFile baseSavedFolder = null;
        Uri savedFolderUri = Uri.parse(prefs.getString("selected_folder_uri", null));
        DocumentFile rootFolder = DocumentFile.fromTreeUri(this, savedFolderUri);


        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault());
        String mFileNameFolder = dateFormat.format(new Date());

        String objectFolderName = objectName.equals("") ? "unknown_object" : objectName;

        if (rootFolder != null && rootFolder.exists()) {

            WorkWithFiles workWithFiles = new WorkWithFiles();

            baseSavedFolder = workWithFiles.createDirectories(rootFolder, "GFM 2.0",
                    "files", deviceSerialNumber, "data", "GFM_data",
                    mFileNameFolder, objectFolderName, "Pictures");
        }
        return baseSavedFolder;
    }


    // Making photo or barcode part end

    // Обработчики кнопок в первом разделе экрана, на графиках.


    public void onClickStartManualOneStage(View v) {
        // A non-null timer means a measurement is running, so a second start is refused until stop
        // or back clears it.
        if (timer == null)
            buildAlertPhoto();
        else
            Toast.makeText(getApplicationContext(), getString(R.
                    string.first_stop_the_previously_running_process_str), Toast.LENGTH_LONG).show();
    }

    /**
     * OK starts the scanner and opens the comment dialog at once; the comment dialog waits under
     * the scanner screen, so onActivityResult stores the barcode before the user can confirm it.
     * Cancel in any of the three dialogs ends the chain without sending any command.
     */
    public void buildAlertScan() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // заголовок
        dialogBuilder.setTitle(R.string.make_a_barcode_scan_str);

        // кнопка ПОЗИТИВНОЕ нажатие пишем на кнопке
        dialogBuilder.setPositiveButton("OK", (d, id) ->
        {
            scanCode(); // открыть камеру для сканирования
            buildAlertComment();
        });

        dialogBuilder.setNeutralButton("Without scan barcode", (dialog, which) ->
        {
            buildAlertComment();
        });

        dialogBuilder.setNegativeButton("Cancel", (d, id) -> {
            // ничего не делаем, просто закрываем диалог
        });

        dialogBuilder.show();
    }


    /**
     * First dialog of the start chain: photo, then barcode, then comment, then startDimension.
     */
    public void buildAlertPhoto() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // заголовок
        dialogBuilder.setTitle(R.string.take_a_photo_str);

        // кнопка ПОЗИТИВНОЕ нажатие пишем на кнопке
        dialogBuilder.setPositiveButton("OK", (d, id) ->
        {
            // The next dialog opens at once and waits beneath the camera screen. onActivityResult
            // therefore sets photoName before the user can go on.
            dispatchTakePictureIntent();
            buildAlertScan();

        });

        dialogBuilder.setNeutralButton("Without photo", (dialog, which) ->
        {
            // Skipping the photo clears any name left from an earlier measurement.
            photoName = "";
            buildAlertScan();
        });

        dialogBuilder.setNegativeButton("Cancel", (d, id) -> {
            // ничего не делаем, просто закрываем диалог
        });

        dialogBuilder.show();
    }

    /**
     * The text is collected in a multi-line field; whichever button is used apart from Cancel, the
     * chain ends in startDimension with the final comment.
     */
    public void buildAlertComment() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // заголовок
        dialogBuilder.setTitle(R.string.comment_str);

        final EditText input = new EditText(this);
        // многострочный текстовый ввод
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        dialogBuilder.setView(input);

        // кнопка ПОЗИТИВНОЕ нажатие пишем на кнопке
        dialogBuilder.setPositiveButton("OK", (d, id) ->
        {
            comment = input.getText().toString();
            // Line breaks become "{" so each measurement stays one line in TextData.txt, and a '#'
            // becomes the full-width number sign so that it adds no field.
            comment = comment.replace("\n", "{").replace("#", "\uFF03");
            startDimension(comment);

        });

        dialogBuilder.setNeutralButton("Without comment", (dialog, which) ->
        {
            comment = "";
            startDimension(comment);
        });

        dialogBuilder.setNegativeButton("Cancel", (d, id) -> {
            // ничего не делаем, просто закрываем диалог
        });

        dialogBuilder.show();
    }


    /**
     * Starts a measurement: enables saving, vibrates for 200 ms and broadcasts the command frames
     * as "send-on-click-data-event". It then passes the comment, photo name and barcode to the
     * recording service and starts the elapsed-time display.
     */
    public void startDimension(String comment) {
        btnWriteSDManualOneStage.setEnabled(true);

        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));    // вибратор


        // ЗАПУСКАЕМ ИЗМЕРЕНИЕ И СБОР ДАННЫХ
        // проверяем флаг автоматической продувки

        // отправляем команду на включение продувки

        String maxFlow = getMaxFlow();

        if (flagAutomaticPurge) {
            // Every command frame is 16 bytes: 0xBB, 0x75, 0x01 and a command byte, then payload
            // bytes, an XOR check byte at index 14 and 0xEE at index 15. Bytes the code does not
            // set stay zero.
            byte[] automaticPurgeStart = new byte[16];
            byte count = 0;

            automaticPurgeStart[count++] = (byte) 0xBB;
            automaticPurgeStart[count++] = 0x75;
            automaticPurgeStart[count++] = 0x01;
            automaticPurgeStart[count++] = 0x32;
            for (int i = 0; i < 6; i++)
                automaticPurgeStart[count++] = 0;
            // The check byte is computed before 0xEE is stored, so the array passed to XOR still
            // holds zero at index 15.
            automaticPurgeStart[14] = gfmWorkData.XOR(automaticPurgeStart);
            automaticPurgeStart[15] = (byte) 0xEE;

            Intent intent = new Intent("send-on-click-data-event");
            intent.putExtra("command", automaticPurgeStart);
            LocalBroadcastManager.getInstance(MOS_GFM.this).sendBroadcast(intent);
        }
        // Отправляем команду на включение измерения
        byte[] measuringStart = new byte[16];

        byte count = 0;
        measuringStart[count++] = (byte) 0xBB;
        measuringStart[count++] = 0x75;
        measuringStart[count++] = 0x01;
        measuringStart[count++] = 0x31;

        for (int i = 0; i < 4; i++)
            measuringStart[count++] = 0;

        // Indices 8 and 9 carry a two-byte value chosen by getMaxFlow's result; when getMaxFlow
        // returns "" no branch runs and both stay zero.
        if (maxFlow.contains("350")) {
            measuringStart[count++] = (byte) 0xAC;
            measuringStart[count++] = 0x0D;
        } else if (maxFlow.contains("250")) {
            measuringStart[count++] = (byte) 0xC4;
            measuringStart[count++] = 0x09;
        } else if (maxFlow.contains("150")) {
            measuringStart[count++] = (byte) 0xDC;
            measuringStart[count++] = 0x05;
        }

        measuringStart[14] = gfmWorkData.XOR(measuringStart);
        measuringStart[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", measuringStart);
        LocalBroadcastManager.getInstance(MOS_GFM.this).sendBroadcast(intent);

        // photoName is "" when no photo was taken, and barcode is "" when the scan was skipped or
        // cancelled.
        gfmWriteSdFullService.setActive("RUNNING");
        gfmWriteSdFullService.setComment(comment);
        gfmWriteSdFullService.setPhotoName(photoName);
        gfmWriteSdFullService.setBarcode(barcode);

        // onTick receives whole elapsed seconds and shows them as HH:MM:SS: 3725 seconds gives 1
        // hour, 2 minutes and 5 seconds, displayed "01:02:05"; past 99 hours the hour field grows
        // to three digits.
        timer = new CountUpTimer(864000000) {
            @Override
            public void onTick(int second) {
                DecimalFormat f;
                String time = "";

                f = new DecimalFormat("00");
                long hour = second / 3600;
                long min = (second % 3600) / 60;
                long sec = second % 60;
                time = f.format(hour) + ":" + f.format(min) + ":" + f.format(sec);

                tvTimePassedManualOneStage.setText(time);
            }
        };

        timer.start();

        // The elapsed-time view becomes visible once the timer runs, and stop does not hide it
        // again.
        tvTimePassedManualOneStage.setVisibility(View.VISIBLE);
    }

    /**
     * Stops a measurement. It always sends the frame startDimension uses for automatic purge
     * (command byte 0x32). With automatic purge on, it also sends a 0x31 frame carrying 0x78, 0x00
     * at indices 8 and 9. It then sets the service to STOPPED with empty fields and clears the
     * timer so start is allowed again. The comment field is not cleared here, so a later save
     * still writes the last comment.
     */
    public void onClickStopManualOneStage(View v) {
        btnWriteSDManualOneStage.setEnabled(false);

        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));    // вибратор


        // ОСТАНАВЛИВАЕМ ИЗМЕРЕНИЕ
        // запускаем продувку
        byte[] automaticPurgeStart = new byte[16];
        byte count = 0;

        automaticPurgeStart[count++] = (byte) 0xBB;
        automaticPurgeStart[count++] = 0x75;
        automaticPurgeStart[count++] = 0x01;
        automaticPurgeStart[count++] = 0x32;

        for (int i = 0; i < 6; i++)
            automaticPurgeStart[count++] = 0;

        automaticPurgeStart[14] = gfmWorkData.XOR(automaticPurgeStart);
        automaticPurgeStart[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", automaticPurgeStart);
        LocalBroadcastManager.getInstance(MOS_GFM.this).sendBroadcast(intent);

        if (flagAutomaticPurge) {
            byte[] measuringStart = new byte[16];
            byte count2 = 0;

            measuringStart[count2++] = (byte) 0xBB;
            measuringStart[count2++] = 0x75;
            measuringStart[count2++] = 0x01;
            measuringStart[count2++] = 0x31;
            for (int i = 0; i < 4; i++) measuringStart[count2++] = 0;
            measuringStart[count2++] = 0x78;
            measuringStart[count2++] = 0x00;

            measuringStart[14] = gfmWorkData.XOR(measuringStart);
            measuringStart[15] = (byte) 0xEE;

            Intent intent2 = new Intent("send-on-click-data-event");
            intent2.putExtra("command", measuringStart);
            LocalBroadcastManager.getInstance(MOS_GFM.this).sendBroadcast(intent2);
        }


        // The service fields are emptied so the next start does not inherit this measurement's
        // comment, photo name or barcode.
        gfmWriteSdFullService.setActive("STOPPED");
        gfmWriteSdFullService.setComment("");
        gfmWriteSdFullService.setPhotoName("");
        gfmWriteSdFullService.setBarcode("");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Saves one row for the current reading; the type becomes "MOSC" followed by the density when
     * density mode is on, otherwise "MOS".
     */
    public void onClickWriteSDManualOneStage(View v) {

        vibrator.vibrate(VibrationEffect.createOneShot(200, 5));    // вибратор
        String measurementType = "MOS";

        if(gfmWorkData.flagDensityMode)
            measurementType = "MOSC " + String.valueOf(gfmWorkData.density);

        String[] geo = buildGeo();
        writeSD(comment, measurementType, geo[0], geo[1]);
    }

    /**
     * Both coordinates are taken only when both views are non-empty; otherwise both come back as
     * "", so a row never has just one of them.
     */
    public String[] buildGeo() {
        // берём координаты из полей широты и долготы
        String latitude = "", longitude = "";
        if (tvLatitudeManualOneStage.getText().length() > 0 && tvLongitudeManualOneStage.getText().length() > 0) {
            latitude = (String) tvLatitudeManualOneStage.getText();
            longitude = (String) tvLongitudeManualOneStage.getText();

        }
        return new String[]{latitude, longitude};
    }

    /**
     * Appends one row to <tree>/GFM
     * 2.0/files/<serial>/data/GFM_data/<dd_MM_yyyy>/<object>/TextFiles/TextData.txt, creating
     * folders as needed. A new file first gets the 24-column header; each call then opens it in
     * "wa" mode so rows are appended. The folder date uses dd_MM_yyyy, while the row's date and
     * time use the patterns from the global config.
     */
    public void writeSD(String comment, String measurementType, String geoLat, String geoLong) {

// Записью данных во внешнюю память

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
        String currentDate = dateFormat.format(new Date());

        SharedPreferences prefs = getSharedPreferences("app_data", MODE_PRIVATE);

        String selectedFolderUri = prefs.getString("selected_folder_uri", null);

        if (selectedFolderUri == null) {
            finish(); // если null, то возвращаемся в основную активность
        }
        DocumentFile baseFolder = DocumentFile.fromTreeUri(this, Uri.parse(selectedFolderUri));

        if (baseFolder != null && baseFolder.exists()) {

            WorkWithFiles workWithFiles = new WorkWithFiles();

            String objectFolderName = objectName.equals("") ? "unknown_object" : objectName;

            DocumentFile targetFolder = workWithFiles.createDirectories(baseFolder, "GFM 2.0",
                    "files", deviceSerialNumber, "data", "GFM_data",
                    currentDate, objectFolderName, "TextFiles");

            // An existing TextData.txt is reused, so all saves for the same day and object share
            // one file and the header is written only once.
            DocumentFile targetFile = workWithFiles.findChildDocument(targetFolder, "TextData" + ".txt");
            if (targetFile == null) {
                targetFile = targetFolder.createFile("text/plain", "TextData" + ".txt");
                // Проверьте, пуст ли файл и добавьте заголовок, если он пуст
                long fileLength = targetFile.length();
                // The header is written only when the newly created document is empty.
                boolean isFileEmpty = (fileLength <= 0);

                try (OutputStream outputStream = getContentResolver().openOutputStream(targetFile.getUri())) {
                    if ( isFileEmpty )
                        outputStream.write(("Date#Time#Comment#Measurement type#Latitude#Longitude#Barcode#Battery#Leakage rate#Leak rate units#Flow rate#Recalculated concentration CH4 leak#Recalculated concentration CH4 back#Concentration O2 leak#Concentration O2 back#Concentration CH4 leak#Concentration CH4 back#Average value back#Average leakage value for the first minute#Average leakage value for the second minute#Average leakage value for the third minute#Percentage#Average flow rate#Average leakage value for three minutes\n").getBytes(StandardCharsets.UTF_8));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The row has 17 measured fields and seven "---" placeholders, 24 in all, matching the
            // header. The barcode, battery, leak rate, units and flow columns are copied from the
            // views, while the six concentration columns come from gfmWorkData unformatted.
            try (OutputStream outputStream = getContentResolver().openOutputStream(targetFile.getUri(), "wa")) {
                // Write data to the file


                    outputStream.write((new SimpleDateFormat(datePattern).format(new Date()) + "#" + new SimpleDateFormat(timePattern).format(new Date()) +
                            "#" + comment +
                            "#" + measurementType + "#" + geoLat + "#" + geoLong +
                            "#" + MOS_GFM.this.tvBarcodeManualOneStage.getText().toString() +
                            "#" + MOS_GFM.this.tvBatteryManualOneStage.getText().toString() +
                            "#" + MOS_GFM.this.tvLeak1ManualOneStage.getText().toString() +
                            "#" + MOS_GFM.this.tvLeak1UnitsManualOneStage.getText().toString() +
                            "#" + (String) tvFlowManualOneStage.getText() +
                            "#" + gfmWorkData.recalculatedConcentrationCH4_0BDouble1Izm +  // Пересчитанная концентрация CH4 утечки
                            "#" + gfmWorkData.recalculatedConcentrationCH4_2BDouble1Izm +  // Пересчитанная концентрация CH4 фона
                            "#" + gfmWorkData.concentrationO2_0BDouble1Izm +
                            "#" + gfmWorkData.concentrationO2_2BDouble1Izm +
                            "#" + gfmWorkData.concentrationCH4_0BDouble1Izm +
                            "#" + gfmWorkData.concentrationCH4_2BDouble1Izm +
                            "#---#---#---#---#---#---#---" +
                            "\n").getBytes(StandardCharsets.UTF_8));

                // The toast appears only after the write finishes without an IOException.
                Toast.makeText(MOS_GFM.this.getApplicationContext(), MOS_GFM.this.getString(R.string.data_saved_str), Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the configured range text in wordsConfig[2] to "350", "250" or "150" by checking
     * element 0, 1 and 2 of the cfm, lpm and g/h range arrays, in that order. For example, text
     * containing element 1 of any array gives "250". If nothing matches it returns "", and
     * startDimension then leaves the range bytes at zero.
     */
    public String getMaxFlow() {
        String[] flowLPMArr = getResources().getStringArray(R.array.config_flow_lpm_str);
        String[] flowCFMArr = getResources().getStringArray(R.array.config_flow_cfm_str);
        String[] flowGPHArr = getResources().getStringArray(R.array.config_flow_gph_str);

        String maxFlow = "";

        if (wordsConfig[2].contains(flowCFMArr[0]) || wordsConfig[2].contains(flowLPMArr[0]) || wordsConfig[2].contains(flowGPHArr[0])) // 350 lpm
        {
            maxFlow = "350";
        } else if (wordsConfig[2].contains(flowCFMArr[1]) || wordsConfig[2].contains(flowLPMArr[1]) || wordsConfig[2].contains(flowGPHArr[1])) // 250 lpm
        {
            maxFlow = "250";
        } else if (wordsConfig[2].contains(flowCFMArr[2]) || wordsConfig[2].contains(flowLPMArr[2]) || wordsConfig[2].contains(flowGPHArr[2])) // 150 lpm
        {
            maxFlow = "150";
        }
        return maxFlow;
    }

    /**
     * Closes this screen when another part of the app broadcasts "event-close-activity" with
     * FINISH set to "FINISH".
     */
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("FINISH");
            if (message.equals("FINISH")) {
                finish();
            }
        }
    };

    /**
     * Back runs the default handling first, then sends the same stop frames as
     * onClickStopManualOneStage, resets the service fields and clears the timer, so leaving
     * mid-measurement stops the device as well.
     */
    public void onBackPressed() {
        super.onBackPressed();

        // ОСТАНАВЛИВАЕМ ИЗМЕРЕНИЕ
        // запускаем продувку
        byte[] automaticPurgeStart = new byte[16];
        byte count = 0;

        automaticPurgeStart[count++] = (byte) 0xBB;
        automaticPurgeStart[count++] = 0x75;
        automaticPurgeStart[count++] = 0x01;
        automaticPurgeStart[count++] = 0x32;

        for (int i = 0; i < 6; i++)
            automaticPurgeStart[count++] = 0;

        automaticPurgeStart[14] = gfmWorkData.XOR(automaticPurgeStart);
        automaticPurgeStart[15] = (byte) 0xEE;

        Intent intent = new Intent("send-on-click-data-event");
        intent.putExtra("command", automaticPurgeStart);
        LocalBroadcastManager.getInstance(MOS_GFM.this).sendBroadcast(intent);

        if (flagAutomaticPurge) {
            byte[] measuringStart = new byte[16];
            byte count2 = 0;

            measuringStart[count2++] = (byte) 0xBB;
            measuringStart[count2++] = 0x75;
            measuringStart[count2++] = 0x01;
            measuringStart[count2++] = 0x31;
            for (int i = 0; i < 4; i++) measuringStart[count2++] = 0;
            measuringStart[count2++] = 0x78;
            measuringStart[count2++] = 0x00;

            measuringStart[14] = gfmWorkData.XOR(measuringStart);
            measuringStart[15] = (byte) 0xEE;

            Intent intent2 = new Intent("send-on-click-data-event");
            intent2.putExtra("command", measuringStart);
            LocalBroadcastManager.getInstance(MOS_GFM.this).sendBroadcast(intent2);
        }
        // The flag-0 bind connects only to a running service, so the field may still be null.
        if (gfmWriteSdFullService != null) {
            gfmWriteSdFullService.setActive("STOPPED");
            gfmWriteSdFullService.setComment("");
            gfmWriteSdFullService.setPhotoName("");
            gfmWriteSdFullService.setBarcode("");
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Geo data arrives as "latitude#longitude"; for example "12.5#45.25" fills the two views with
     * 12.5 and 45.25, which buildGeo later reads for the saved row.
     */
    private final BroadcastReceiver mMessageReceiverGeoData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("geoData");

            String[] coordinates = message.split("#");

            if (coordinates.length > 0) {
                tvLatitudeManualOneStage.setText(coordinates[0]);
                tvLongitudeManualOneStage.setText(coordinates[1]);
            } else {
                tvLatitudeManualOneStage.setText("");
                tvLongitudeManualOneStage.setText("");
            }
        }
    };


}
