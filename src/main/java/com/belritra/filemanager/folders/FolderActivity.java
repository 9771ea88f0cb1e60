/*
 * Builds the screen once in onCreate: the path extra sets the title and is read with
 * File.listFiles, and the sorted entry names feed a one-line ArrayAdapter on folder_list.
 */
package com.belritra.filemanager.folders;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belritra.u2b.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the names of the files in the folder given by the "directory" extra; the title is the
 * folder path.
 */
public class FolderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);

        String directory = getIntent().getStringExtra("directory");
        setTitle(directory);

        ArrayList<String> names = new ArrayList<>();
        // A missing extra, or a path listFiles can't read (not a folder, no access), gives null,
        // so the list is shown empty instead of failing.
        File[] files = directory == null ? null : new File(directory).listFiles();
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
            // String order is case-sensitive: "Zeta" sorts before "alpha". Subfolder names are
            // listed with the files.
            Collections.sort(names);
        }
        ListView listView = findViewById(R.id.folder_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
