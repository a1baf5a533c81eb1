package com.valrorel.gfm_application;

import android.content.ContentResolver;
import android.widget.EditText;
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

//каждый раз при вызове дополняет файл калибровки новой строкой
public class ConfigFileCalibration {

    //файл конфигурации
    DocumentFile file;

    //хранит в себе значение концентрации, необходимое для внесения в файл конфигурации
    TextView tvConcentration;

    //хранит в себе значение сигнала датчика GFM, необходимое для внесения в файл конфигурации
    TextView tvDetectorSignal;


    //хранит в себе значение концентрации тестового газа
    EditText etTestGasConcentration;

    //хранит в себе ID каналов
    //1 - back
    //иначе - leak
    int channelId;

    //хранит в себе команду, записанную не в байтовой форме, а в символьной
    String command;

    //хранят в себе постоянную часть формата даты и времени
    String datePattern;
    String timePattern;

    //ContentResolver для чтения и записи файла конфигурации
    private final ContentResolver contentResolver;

    /**
     * One instance writes one row for one channel; the TextViews are read at write time, not at
     * construction.
     */
    public ConfigFileCalibration(DocumentFile file, TextView tvConcentration,
                                 TextView tvDetectorSignal, EditText etTestGasConcentration,
                                 int channelId, String command,
                                 String datePattern, String timePattern,
                                 ContentResolver contentResolver) {
        this.file = file;
        this.tvConcentration = tvConcentration;
        this.tvDetectorSignal = tvDetectorSignal;
        this.etTestGasConcentration = etTestGasConcentration;
        this.channelId = channelId;
        this.command = command;
        this.datePattern = datePattern;
        this.timePattern = timePattern;
        this.contentResolver = contentResolver;
    }

    //метод, читающий файл конфигурации
    public ArrayList<String> readConfigFile() {

        // Returns every line as read, an empty list for an empty file, and null if the file cannot
        // be opened or read.
        try(InputStream inputStream = contentResolver.openInputStream(file.getUri())) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            ArrayList<String> arrayList = new ArrayList<>();

            String line;

            while ((line = reader.readLine()) != null) { // пока есть еще непрочитанные строки
                arrayList.add(line); // добавляем каждую строку в массив
            }

            reader.close(); // закрываем поток

            return arrayList;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    //метод, дополняющий файл конфигурации новыми данными
    public void writeConfigFile() {

        // "wa" opens for appending, so existing rows are kept and the length below reflects the
        // file before this write.
        try (OutputStream outputStream = contentResolver.openOutputStream(file.getUri(), "wa")) {

            boolean isEmpty = file.length() <= 0;

            // The header is written only into an empty file, so it appears once at the top.
            if(isEmpty) {

                //готовим структуру шапки для таблицы
                String stringHeader = "Date;Time;Date pattern;Time pattern;Channel;Command;" +
                        "Test gas concentration;" +
                        "Concentration;Detector signal\n";


                //записываем ее в файл конфигурации
                outputStream.write(stringHeader.getBytes(StandardCharsets.UTF_8));

            }

            //получаем текущие дату и время
            String date = new SimpleDateFormat(datePattern, Locale.getDefault())
                    .format(new Date());

            String time = new SimpleDateFormat(timePattern, Locale.getDefault())
                    .format(new Date());


            //готовим необходимые данные для записи в файл конфигурации
            String stringToWrite;

            String channel;

            // Channel 1 is recorded as Back; every other id, including 0, is recorded as Leak.
            if(channelId == 1) {
                channel = "Back";
            } else {
                channel = "Leak";
            }


            String etTestGasString;

            if(etTestGasConcentration != null) {
                etTestGasString = etTestGasConcentration.getText().toString();
            } else {
                // Without an input field the cell gets "---", so the row keeps nine columns.
                etTestGasString = "---";
            }

            //вместо запятых вставляем точки
            etTestGasString = etTestGasString.replace(",", ".");


            String concentration = tvConcentration.getText().toString();

            concentration = concentration.replace(",", ".");

            String detectorSignal = tvDetectorSignal.getText().toString();

            detectorSignal = detectorSignal.replace(",", ".");


            //формируем строку для записи в файл
            stringToWrite = date + ";" +
                    time + ";" +
                    datePattern + ";" +
                    timePattern + ";" +
                    channel + ";" +
                    command + ";" +
                    etTestGasString + ";" +
                    concentration + ";" +
                    detectorSignal + "\n";

            //записываем строку в файл конфигурации
            outputStream.write(stringToWrite.getBytes(StandardCharsets.UTF_8));


        } catch (IOException e) {
            e.printStackTrace();
        }

    }



}
