/*
 * Lets the user browse the device's folders and pick one file, returning the chosen folder path
 * and file name to the caller. The start intent may carry a "FilterByExtension" string array and a
 * "Title". Browsing starts at external storage when it is mounted, and otherwise at the filesystem
 * root. loadDirectory refills the shared entries list, sorts it and refreshes the FileAdapter,
 * which renders that same list; the click listener and the back key both navigate by calling
 * loadDirectory and then updateFolderLabel. Every exit goes through finishWithResult, which packs
 * currentDir and selectedFileName into a ParcelablePair stored under that class's canonical name.
 */
package com.beltarex.gsmlib.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltarex.gsmlib.ScreenNames;
import com.beltarex.gsmlib.parcel.ParcelablePair;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileSelectorActivity extends AppCompatActivity {

    /**
     * Files of currentDir as shown in the list, folders first; loadDirectory rebuilds it, and the
     * adapter and the click listener read it by position.
     */
    private final ArrayList<File> entries = new ArrayList<>();
    /**
     * Extensions without the dot, compared against lowercased names; null means every file is
     * shown.
     */
    private List<String> extensionFilter;
    private File currentDir;
    private ListView listView;
    /**
     * Name of the picked file, or null when the screen closes without a pick.
     */
    private String selectedFileName = null;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileselector);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.hide();

        Intent intent = getIntent();
        if (intent.hasExtra("FilterByExtension")) {
            String[] extensionArray = intent.getStringArrayExtra("FilterByExtension");
            extensionFilter = Arrays.asList(extensionArray);
        }

        // The list and its adapter must exist before loadDirectory, which calls
        // notifyDataSetChanged on the adapter.
        setupListView();

        File startDirectory = new File("/");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            startDirectory = Environment.getExternalStorageDirectory();
        loadDirectory(startDirectory);

        typeface = TypefaceCache.getTypeface();
        // Reads currentDir, which loadDirectory has just set.
        updateFolderLabel();

        TextView titleText = (TextView) findViewById(R.id.fs_title);
        assert titleText != null;
        titleText.setText(intent.getStringExtra("Title"));
        titleText.setTypeface(typeface);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(ScreenNames.getScreenName(FileSelectorActivity.class));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Back key: go up one folder, or finish at the root or on a long press
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Acting on release, each short press climbs one level; the root has no parent, so the
            // screen closes there with the root path and whatever selectedFileName holds.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                File parent = currentDir.getParentFile();

                if (parent == null)
                    finishWithResult(null);
                else {
                    loadDirectory(parent);
                    updateFolderLabel();
                }
            }
            else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A held back key closes at once from any folder and discards any pick.
                if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                    selectedFileName = null;
                    finishWithResult(null);
                }
            }
            // Every back event is consumed, so the default handler never finishes the activity on
            // its own.
            handled = true;
        }
        else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    private void updateFolderLabel() {
        TextView dirLabel = (TextView) findViewById(R.id.fs_folder);
        assert dirLabel != null;
        dirLabel.setText(currentDir.getName());
    }

    private void setupListView() {
        listView = (ListView) findViewById(R.id.fs_listview);
        FileAdapter adapter = new FileAdapter(R.layout.fileselector_list_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of entries are ignored.
                if (position < entries.size()) {
                    File file = entries.get(position);
                    if (file.isDirectory()) {
                        loadDirectory(file);
                        updateFolderLabel();
                        // Scrolls the new folder back to its first row.
                        listView.setSelection(0);
                    } else {
                        selectedFileName = file.getName();
                        // Passing null makes finishWithResult build the result from currentDir and
                        // the name just stored.
                        finishWithResult(null);
                    }
                }
            }
        });
    }

    /**
     * A non-null result is returned as given. Null builds one from the current folder with a
     * trailing separator: "/sdcard" becomes "/sdcard/", while "/" stays "/".
     */
    private void finishWithResult(ParcelablePair result) {
        if (result == null) {
            String path = currentDir.getAbsolutePath();
            if (!path.endsWith("/"))
                path += "/";
            result = new ParcelablePair(path, selectedFileName);
        }
        Intent data = new Intent();
        data.putExtra(ParcelablePair.class.getCanonicalName(), result);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Makes path the current folder and rebuilds entries from it. listFiles returns null for an
     * unreadable folder, which leaves the list empty. The filter applies only to regular files, so
     * folders and anything that is not a file always stay visible; a file is kept when its
     * lowercased extension is in extensionFilter.
     */
    private void loadDirectory(File path) {
        currentDir = path;

        entries.clear();
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (extensionFilter == null ||
                    !file.isFile() ||
                    extensionFilter.contains(getFileExtension(file.getName()))) {
                    entries.add(file);
                }
            }
        }

        // Puts folders before files and orders each group by name, ignoring case in the default
        // locale, so "A.txt" comes before "b.txt".
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return compareFiles(lhs, rhs);
            }

            public int compareFiles(File lhs, File rhs) {
                boolean lhsIsDir = lhs.isDirectory();
                boolean rhsIsDir = rhs.isDirectory();
                if (lhsIsDir && !rhsIsDir)
                    return -1;
                else if (!lhsIsDir && rhsIsDir)
                    return 1;
                else
                    return lhs.getName().toLowerCase(Locale.getDefault())
                            .compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
            }

        });
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns the text after the last dot, lowercased: "Log.CSV" gives "csv" and "a.tar.gz" gives
     * "gz". A name with no dot gives an empty string, which passes the filter only if the filter
     * lists it.
     */
    @SuppressLint("DefaultLocale")
    private String getFileExtension(String filename) {
        String extension;
        int index = filename.lastIndexOf(".");
        if (index == -1)
            extension = "";
        else
            extension = filename.substring(index + 1, filename.length()).toLowerCase(Locale.getDefault());
        return extension;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView thumbnail;
        TextView fileName;
        TextView fileSize;
    }

    /**
     * Renders entries directly without holding a copy, so once notified it shows the list as
     * loadDirectory last left it.
     */
    class FileAdapter extends BaseAdapter {

        private final int layoutResId;

        public FileAdapter(int layoutResourceId) {
            layoutResId = layoutResourceId;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int index) {
            return entries.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Ids are positions, so they change whenever the folder changes.
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated and its views cached, while a recycled row reuses its cached
            // holder; that is why every field below is reset for each position.
            if (view == null) {
                view = LayoutInflater.from(FileSelectorActivity.this).inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView)view.findViewById(R.id.fs_thumbnail);
                holder.fileName = (TextView)view.findViewById(R.id.fs_filename);
                holder.fileSize = (TextView)view.findViewById(R.id.fs_filesize);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            File entry = entries.get(position);
            if (entry.isDirectory())
                holder.thumbnail.setImageResource(R.drawable.ic_folder);
            else
                holder.thumbnail.setImageResource(R.drawable.ic_file);

            holder.fileName.setText(entry.getName());

            // The size view is optional in the row layout. Folders hide it and clear its text
            // because the row may have been recycled from a file.
            if (holder.fileSize != null) {
                holder.fileSize.setTypeface(typeface);
                if (entry.isFile()) {
                    holder.fileSize.setVisibility(View.VISIBLE);
                    holder.fileSize.setText(formatSize(entry.length()));
                } else {
                    holder.fileSize.setVisibility(View.GONE);
                    holder.fileSize.setText("");
                }
            }
            return view;
        }

        /**
         * Scans units from largest to smallest, uses the first power of 1024 that bytes reaches,
         * and rounds to a whole number. With at least two units, 1536 bytes gives round(1.5) = 2
         * with units[1], and 500 bytes stops at u = 0 and keeps 500 with units[0]. 0 bytes matches
         * no unit and keeps units[0].
         */
        String formatSize(long bytes) {
            String[] units = getResources().getStringArray(R.array.size_units);
            String suffix = units[0];
            for (int u = units.length - 1; u >= 0; --u) {
                if (bytes >= Math.pow(1024, u)) {
                    suffix = units[u];
                    bytes = Math.round(bytes / Math.pow(1024, u));
                    break;
                }
            }
            return bytes + " " + suffix;
        }

    }

}
