/*
 * Screen state is currentDir alone. onCreate sets it to the app's folder under the storage root,
 * or to the root itself when that folder is missing. onListItemClick and onBackPressed move it,
 * and each move rebuilds the list through showFiles, which filters with ExtensionFilter, sorts
 * with FileComparator and hands the result to a new FileListAdapter.
 */
package com.galrelix.counters;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the folders and the accepted files of a folder; a folder opens on tap, a file goes back
 * to the caller as "file_path". Back goes up a level, and leaves at the top of external storage.
 */
public class FilePickerActivity extends ListActivity {

    private File topDir;
    private File currentDir;
    private String[] extensions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Follows the orientation flag chosen on the main screen.
        setRequestedOrientation(MainActivity.portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ArrayList<String> accepted = getIntent().getStringArrayListExtra("accepted_file_extensions");
        // With no extension list in the intent, ExtensionFilter receives null.
        extensions = accepted == null ? null : accepted.toArray(new String[0]);
        topDir = Environment.getExternalStorageDirectory();
        File appDir = new File(topDir, MainActivity.appKey);
        currentDir = appDir.isDirectory() ? appDir : topDir;
        showFiles();
    }

    private void showFiles() {
        List<File> files = new ArrayList<>();
        File[] found = currentDir.listFiles(new ExtensionFilter(this, extensions));
        // listFiles returns null when the folder cannot be read; the list is then shown empty.
        if (found != null)
            files.addAll(Arrays.asList(found));
        Collections.sort(files, new FileComparator(this));
        setListAdapter(new FileListAdapter(this, this, files));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = (File) list.getItemAtPosition(position);
        if (file.isDirectory()) {
            currentDir = file;
            showFiles();
        } else {
            setResult(RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Compared by path, so Back leaves the screen only from exactly topDir; any folder below
        // it goes one level up first.
        if (currentDir.equals(topDir)) {
            super.onBackPressed();
        } else {
            currentDir = currentDir.getParentFile();
            showFiles();
        }
    }
}
