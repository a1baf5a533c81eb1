/*
 * Lets the user browse the folder tree under "GFM 2.0" inside the folder URI saved in the
 * "app_data" preferences, and opens a chosen file in Viewer_GFM. update_list_dir fills the list
 * with a folder's children, leaving out set names. A tap on a list item either descends into a
 * folder or passes a file to sendData. onClickBackDir climbs to the parent folder but stops at
 * root. selectedDirDocument is the shared navigation cursor, and a local "event-close-activity"
 * broadcast whose FINISH extra equals "FINISH" ends the activity.
 */
package com.valrorel.gfm_application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

public class ChooseFile_GFM extends AppCompatActivity {
    ListView listDir;
    ArrayList<String> ArrayDir = new ArrayList<>();
    ArrayAdapter<String> adapter;
    String selectedFile;
    String selectedDir;
    String externalPath;
    String path;

    /**
     * Folder whose contents are currently listed; the item listener looks names up in it and
     * onClickBackDir moves it upward.
     */
    DocumentFile selectedDirDocument;
    /**
     * Top of navigation: the "GFM 2.0" child of the user-chosen folder.
     */
    DocumentFile root;

    DocumentFile selectedFileDocument;



    File fileBackPath;
    File sdPath;


    // Create an anonymous implementation of BroadcastReceiver
    private final BroadcastReceiver mMessageReceiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getStringExtra("FINISH").equals("FINISH")) {
                finish();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_file_gfm);

        //отключение спящего режима экрана
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Создаем BroadcastReceiver, который будет получать данные Intent
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverCloseActivity,
                new IntentFilter("event-close-activity"));


        SharedPreferences prefs = getSharedPreferences("app_data", MODE_PRIVATE);

        listDir = findViewById(R.id.listViewDir);

        //получаем URI внешней директории
        String sdPathUri = prefs.getString("selected_folder_uri", null);

        //получаем выбранную пользователем директорию
        DocumentFile rootFolder = DocumentFile.fromTreeUri(this, Uri.parse(sdPathUri));


        //WorkWithFiles хранит в себе методы для дальнейшей работы с файлами
        WorkWithFiles workWithFiles = new WorkWithFiles();

        //ищем нужную папку
        root = workWithFiles.findChildDocument(rootFolder, "GFM 2.0");


        // The root is listed here by parameter, and the cursor is set to it just below; it must be
        // set before any item tap, since the listener resolves names against it.
        update_list_dir(root);


        //вспомогательный путь, по которому будет идти навигация внутри директории
        selectedDirDocument = root;

        listDir.setOnItemClickListener((parent, view, position, id) -> {
            // The list holds only display names, so the tapped name is resolved back to a document
            // inside the current folder.
            String selectedName = listDir.getItemAtPosition(position).toString();


            //ищем нужную папку
            DocumentFile tempDocument = workWithFiles.findChildDocument(selectedDirDocument, selectedName);

            //определяем, признак файла или папки
            if (tempDocument.isDirectory()) {

                //если выбранный элемент только папка
                selectedDirDocument = tempDocument;

                //то отобразить ее содержимое
                update_list_dir(selectedDirDocument);

            }
            else if(tempDocument.isFile()) {

                //если выбранный элемент только файл
                selectedFileDocument = tempDocument;

                sendData();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverCloseActivity);
    }


    //открыть выбранный файл в просмотрщике
    public void sendData() {

        Intent intent = new Intent(this, Viewer_GFM.class);


        // The file's content URI is passed as the intent data, and the read-permission flag lets
        // the viewer open it.
        Uri fileUri = selectedFileDocument.getUri();

        // Создайте Intent и задайте URI в качестве данных Intent
        intent.setData(fileUri);


        // Установите флаги для предоставления временного доступа
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.d("FRAGMENT", "send fileUri --- "+fileUri);

        startActivity(intent);
    }

    //вернуться на уровень выше (открыть предыдущую директорию)
    public void onClickBackDir(View view) {

        // URIs are compared so that at the root a toast is shown instead of leaving the "GFM 2.0"
        // folder.
        if(root.getUri().equals(selectedDirDocument.getUri())) {
            Toast.makeText(getApplicationContext(), getString(R.string.cannot_str),
                    Toast.LENGTH_LONG).show();
        }
        else {
            selectedDirDocument = selectedDirDocument.getParentFile();

            update_list_dir(selectedDirDocument);
        }
    }


    //обновить списки
    public void update_list_dir(DocumentFile selectedDirDocument) {
        // The list is cleared and a new adapter is built on each call, so the view always shows
        // exactly one folder's children.
        ArrayDir.clear();

        DocumentFile[] mass_dir = selectedDirDocument.listFiles();

        for(DocumentFile documentFile:mass_dir) {

            String str = documentFile.getName();

            // Exact names such as "configs" or "Pictures" are hidden, and so is any name
            // containing ".pdf", e.g. "report.pdf" or "a.pdf.bak"; a folder named "calibrations2"
            // still shows.
            if (((!str.equals("TextDataFull.txt")))  && ((!str.equals("Pictures"))) &&
                            (!str.equals("Laser_data")) && (!str.equals("TextDataFullLaser.txt")) &&
                            (!str.equals("configs")) && (!str.equals("tests")) &&
                            (!str.equals("calibrations")) && (!str.contains(".pdf"))) {
                ArrayDir.add(str);
            }
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ArrayDir);

        Log.d("FRAGMENT", "ArrayDir --- "+ArrayDir);
        listDir.setAdapter(adapter);
    }


}
