package com.valrorel.gfm_application;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a crash report file, queues its upload, and then hands the exception to the handler that
 * was the default before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    String deviceSerialNumber;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Context context;

    // constructor for the CustomExceptionHandler class. It takes a Context object and a String variable as parameters.
    // The Context object is used to access the application context, and the String variable is used to store the device serial number.
    // This constructor initializes the defaultHandler field to the default uncaught exception handler,
    // sets the context of the CustomExceptionHandler to the application context (context.getApplicationContext()),
    // and sets the deviceSerialNumber to the given value.
    public CustomExceptionHandler(Context context, String deviceSerialNumber) {
        // Keeps the handler that is the default at construction time. Forwarding to it lets the
        // process end the usual way.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context.getApplicationContext();
        this.deviceSerialNumber = deviceSerialNumber;
    }

    @Override
    // uncaughtException(Thread t, Throwable e): The method is called when an uncaught exception occurs in any thread. It takes two arguments: t which is the thread that threw the exception and e which is the exception that was thrown.
    // writeToFile(e): The method calls the writeToFile(e) method and passes the exception e as an argument.
    // defaultHandler.uncaughtException(t, e): The method then calls the uncaughtException method of the default uncaught exception handler (defaultHandler).
    // The defaultHandler is obtained using the getDefaultUncaughtExceptionHandler() method.
    // This method allows the default handler to handle the uncaught exception in the standard way if needed.
    public void uncaughtException(Thread t, Throwable e) {
        writeToFile(e);
        // With no previous handler, the report is written and nothing else runs.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

//    A static method logError that takes three parameters: Context context, Throwable e, and String deviceSerialNumber.
//    It creates a new instance of the CustomExceptionHandler class, passing in the context and deviceSerialNumber parameters,
//    and then calls the writeToFile method of the instance with the e parameter as the argument.
    public static void logError(Context context, Throwable e, String deviceSerialNumber) {
        // Used for caught exceptions: writes and queues a report without ending the process. The
        // captured default handler is not used on this path.
        new CustomExceptionHandler(context, deviceSerialNumber).writeToFile(e);
    }

    private void writeToFile(Throwable e) {
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();

            // File names change once per second, so a second report within the same second
            // overwrites the first, since FileOutputStream truncates.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String filename = "crash_" + timeStamp + ".log";

            // getExternalFilesDir can return null when shared storage is unavailable. The
            // resulting exception is caught below and only logged.
            File crashDir = context.getExternalFilesDir("crash_logs");
            if (!crashDir.exists()) {
                crashDir.mkdirs();
            }

            File file = new File(crashDir, filename);

            FileOutputStream fos = new FileOutputStream(file);
            // getBytes() uses the platform default charset.
            fos.write(("--- " + new Date() + " ---\n").getBytes());
            fos.write(("Brand: " + Build.BRAND + "\n").getBytes());
            fos.write(("Model: " + Build.MODEL + "\n").getBytes());
            fos.write(("OS: Android " + Build.VERSION.RELEASE + "\n").getBytes());
            fos.write(("App Version: 1.2.4" + "\n").getBytes());
            fos.write(("Device Serial Number: " + deviceSerialNumber + "\n").getBytes());
            fos.write(stackTrace.getBytes());
            fos.close();

            // Spustenie Workera na upload
            Data inputData = new Data.Builder()
                    .putString("file_path", file.getAbsolutePath())
                    .build();

            // The upload waits until a network connection of any kind is available.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest uploadWorkRequest =
                    new OneTimeWorkRequest.Builder(UploadLogWorker.class)
                            .setInputData(inputData)
                            .setConstraints(constraints)
                            .build();

            // KEEP drops this request while work named "UploadLogWork" is still pending or
            // running, so this file's path is not passed on.
            WorkManager.getInstance(context).enqueueUniqueWork("UploadLogWork", ExistingWorkPolicy.KEEP, uploadWorkRequest);

        } catch (Exception ex) {
            Log.e("CustomExceptionHandler", "Error writing crash file", ex);
        }
    }

}
