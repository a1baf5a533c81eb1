/*
 * Runs as a WorkManager job. It reads the whole file named by the "file_path" input and posts
 * those bytes to the URL in the upload_log_url string resource, as text/plain with the file's name
 * in an X-File-Name header. The Result it returns tells WorkManager whether to stop or to schedule
 * another attempt.
 */
package com.valrorel.gfm_application;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Sends a crash log written by CustomExceptionHandler (input "file_path") by HTTP POST to the
 * address in the string resource upload_log_url.
 */
public class UploadLogWorker extends Worker {

    public UploadLogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String filePath = getInputData().getString("file_path");
        // A missing input or a path that is not a regular file returns failure, so WorkManager
        // does not run the job again.
        if (filePath == null || !new File(filePath).isFile()) {
            return Result.failure();
        }
        File file = new File(filePath);
        try {
            byte[] body = Files.readAllBytes(file.toPath());
            URL url = new URL(getApplicationContext().getString(R.string.upload_log_url));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("X-File-Name", file.getName());
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            // The response code is read only after the body stream is closed. Only codes 200 to
            // 299 count as success, so a 404 or a 500, for example, gives retry.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300 ? Result.success() : Result.retry();
        } catch (IOException e) {
            Log.d("UploadLogWorker", "upload failed: " + e.getMessage());
            return Result.retry();
        }
    }
}
