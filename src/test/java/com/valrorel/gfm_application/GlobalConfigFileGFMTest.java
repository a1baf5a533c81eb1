/*
 * Checks that GlobalConfigFileGFM reads back what it wrote in a tree served by
 * LocalDocumentsProvider over a temporary folder. It writes the config twice and expects
 * readConfigFile to return only the second write's five fields, with the flag as the text true.
 */
package com.valrorel.gfm_application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.valrorel.gfm_application.stubs.LocalDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigFileGFMTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsBackWhatItWroteInTheTree() {
        Context context = RuntimeEnvironment.getApplication();
        DocumentFile root = DocumentFile.fromTreeUri(context, LocalDocumentsProvider.install(folder.getRoot()));
        WorkWithFiles workWithFiles = new WorkWithFiles();
        DocumentFile directory = workWithFiles.createDirectories(root, "GFM 2.0", "files", "configs", "globalConfigGFM");
        directory.createFile("text/plain", "config.txt");
        // The file is looked up again from the root by path, so findFile over the same names is
        // covered too.
        DocumentFile file = workWithFiles.findFile(root, "GFM 2.0", "files", "configs", "globalConfigGFM", "config.txt");
        GlobalConfigFileGFM config = new GlobalConfigFileGFM(file, context.getContentResolver());
        config.writeConfigFile("dd.MM.yyyy", "HH:mm:ss", "Well 7", "", true);
        // This write must replace the first one, since exactly five entries are expected back.
        config.writeConfigFile("yyyy-MM-dd", "HH:mm", "Pad 3", "Ann", true);
        String[] words = config.readConfigFile();
        assertArrayEquals(new String[]{"yyyy-MM-dd", "HH:mm", "Pad 3", "Ann", "true"}, words);
        assertTrue(Boolean.parseBoolean(words[4]));
    }
}
