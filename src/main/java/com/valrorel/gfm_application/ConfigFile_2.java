/*
 * Keeps a measurement log as a semicolon-separated text file reached through a ContentResolver.
 * writeConfigFile appends one row per call, built from the constructor's channel, concentration
 * and date/time patterns plus the current text of four TextViews. readConfigFile returns the
 * file's lines as they are. The header row is written only while the file is still empty, so the
 * first append creates it and later appends add data rows beneath it.
 */
package com.valrorel.gfm_application;

import android.content.ContentResolver;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ConfigFile_2 {

    DocumentFile file;
    TextView tvBackCheck;
    TextView tvLeakCheck;
    TextView tvDifferenceBackCheck;
    TextView tvDifferenceLeakCheck;
    /**
     * Selects the filled column: 1 fills the Back value, 2 fills the Leak value, and any other
     * value leaves both concentration columns as "---" while the channel is still labelled "Leak".
     */
    int channelId;
    String concentration;
    String datePattern;
    String timePattern;
    int concentrationId;

    private final ContentResolver contentResolver;


    // Constructor to initialize TextViews and date/time patterns
    public ConfigFile_2(DocumentFile file, TextView tvBackCheck, TextView tvLeakCheck, TextView tvDifferenceBackCheck, TextView tvDifferenceLeakCheck, int channelId,
                        String concentration, String datePattern, String timePattern, ContentResolver contentResolver) {
        this.file = file;
        this.tvBackCheck = tvBackCheck;
        this.tvLeakCheck = tvLeakCheck;
        this.tvDifferenceBackCheck = tvDifferenceBackCheck;
        this.tvDifferenceLeakCheck = tvDifferenceLeakCheck;
        this.channelId = channelId;
        this.concentration = concentration;
        this.datePattern = datePattern;
        this.timePattern = timePattern;
        this.contentResolver = contentResolver;
    }

    /**
     * Returns one entry per line with line terminators removed, the header row included if
     * present; returns null, not an empty list, when the file cannot be opened or read.
     */
    public ArrayList<String> readConfigFile() {
        try (InputStream inputStream = contentResolver.openInputStream(file.getUri())) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            ArrayList<String> arrayList = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                arrayList.add(line);
            }
            reader.close();
            return arrayList;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /* The `writeConfigFile` method in the `ConfigFile_2` class is responsible for appending one
    line of measurement data to a file, writing the header first if the file is empty. */
    public void writeConfigFile() {

        // Mode "wa" opens for appending, so earlier rows stay and the new row goes after them.
        try (OutputStream fileOutputStream = contentResolver.openOutputStream(file.getUri(), "wa")) {

            // Pridanie záhlavia pod kondíciou
            if (file.length() <= 0) {
                String header = "Date;Time;Date pattern;Time pattern;Channel;Test gas concentration;Concentration back;Concentration leak;Difference back channel;Difference leak channel\n";
                fileOutputStream.write(header.getBytes(StandardCharsets.UTF_8));
            }

            SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern, Locale.getDefault());
            SimpleDateFormat timeFormatter = new SimpleDateFormat(timePattern, Locale.getDefault());

            String date = dateFormatter.format(new Date());
            String time = timeFormatter.format(new Date());

            // A column whose channel was not measured keeps "---" instead of a TextView value.
            String valueBack = "---";
            String valueLeak = "---";

            if (channelId == 1) {
                valueBack = tvBackCheck.getText().toString();
            }

            if (channelId == 2) {
                valueLeak = tvLeakCheck.getText().toString();
            }

            String valueDifferenceBack = tvDifferenceBackCheck.getText().toString();
            String valueDifferenceLeak = tvDifferenceLeakCheck.getText().toString();

            String chanel = (channelId == 1) ? "Back" : "Leak";

            // Points become commas, so "2.5" becomes "2,5"; the columns are split on semicolons,
            // so a comma stays inside its column, and the field itself is overwritten.
            concentration = concentration.replace(".", ",");

            // Example with channelId 1 and concentration "2.5": date;time;both
            // patterns;Back;2,5;<back text>;---;<difference back>;<difference leak>, ten columns
            // matching the header.
            String text = date + ";" + time + ";" + datePattern + ";" + timePattern + ";" + chanel + ";" + concentration + ";" + valueBack + ";" + valueLeak + ";" + valueDifferenceBack + ";" + valueDifferenceLeak + "\n";

            fileOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
