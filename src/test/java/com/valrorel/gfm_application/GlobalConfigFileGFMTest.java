package com.valrorel.gfm_application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigFileGFMTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsBackWhatItWrote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = folder.newFile("config.txt");
        GlobalConfigFileGFM config = new GlobalConfigFileGFM(DocumentFile.fromFile(file), context.getContentResolver());
        config.writeConfigFile("dd.MM.yyyy", "HH:mm:ss", "Well 7", "", true);
        config.writeConfigFile("yyyy-MM-dd", "HH:mm", "Pad 3", "Ann", true);
        String[] words = config.readConfigFile();
        assertArrayEquals(new String[]{"yyyy-MM-dd", "HH:mm", "Pad 3", "Ann", "true"}, words);
        assertTrue(Boolean.parseBoolean(words[4]));
    }
}
