/*
 * Turns a text document from the storage-access tree into ViewPager2 pages. The constructor reads
 * the whole file at once, drops its first line as a header and keeps each remaining line as one
 * page, which createFragment hands to a new PageFragment by position.
 */
package com.valrorel.gfm_application;

import android.content.ContentResolver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MyFragmentAdapter extends FragmentStateAdapter {

    int pages;

    String[] stringArr;

    DocumentFile selectedFile;
    private final ContentResolver contentResolver;

    public MyFragmentAdapter(@NonNull FragmentActivity fragmentActivity, DocumentFile selectedFile, ContentResolver contentResolver) {
        super(fragmentActivity);

        this.selectedFile = selectedFile;
        this.contentResolver = contentResolver;

        // Reading happens in the constructor, so stringArr and pages are set before the pager
        // first asks for a count.
        readSD();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        Log.d("FRAGMENT", "createFragment");

        return new PageFragment(position, stringArr[position]);
    }

    @Override
    public int getItemCount() {
        return pages;
    }



    public void readSD() {

        // On an IOException stringArr stays null and pages stays 0, so getItemCount reports no
        // pages.
        try (InputStream inputStream = contentResolver.openInputStream(selectedFile.getUri())) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            List<String> lines = new ArrayList<>();
            String line;

            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }

            reader.close();

            // remove header; an empty file has none and gives no pages
            if (!lines.isEmpty()) lines.remove(0);
            // Example: a file with a header and three data lines gives pages = 3, with the file's
            // second line at position 0.
            stringArr = lines.toArray(new String[0]);
            pages = stringArr.length;

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
