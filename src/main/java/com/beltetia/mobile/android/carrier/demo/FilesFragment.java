/*
 * Shows a connected carrier session's remote directory as a single-choice list and saves
 * downloaded files into the public Downloads folder. Button handlers send list, read, locked read
 * and delete requests to the primary session when it is connected, otherwise to the secondary one,
 * and otherwise send nothing. Results come back later through the FileCallbacks methods:
 * onFileListed rebuilds the list through showFileList, and onFileDownloaded strips the transfer
 * header and writes the rest under the name last chosen for download. The upload buttons only open
 * a system file chooser.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetia.mobile.android.carrier.CarrierClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements the file sync form
 */
public class FilesFragment extends Fragment implements FileCallbacks{
    ImageButton refreshButton;  // Refresh directory listing
    ImageButton downloadButton;  // Download file button
    ImageButton uploadButton; // Upload File
    ImageButton lockedDownloadButton;  // Download file button
    ImageButton lockedUploadButton; // Upload File
    ImageButton deleteButton;   // Delete file
    ListView fileListView;     // List of files


    /**
     * Holds the name sent with the last delete request.
     */
    String pendingDeleteName;         // The file selected for deletion

    ArrayAdapter<String> fileAdapter;

    View view;
    InputMethodManager imm;

    private CarrierClient primarySession;
    private CarrierClient secondarySession;
    /**
     * Checked list positions are used as indexes into this array, so it must match the adapter
     * that was last attached.
     */
    private String[] fileNames; // List of file names

    String logTag = "FileFrag: ";

    /**
     * Read by onFileDownloaded to name the saved file, so a reply that arrives after a newer
     * selection is saved under the newer name.
     */
    private String selectedFileName = "";

    /**
     * Overwrites any existing file of the same name, since append is false. Names that resolve
     * outside Downloads are logged and skipped, and any I/O error is only printed, so the caller
     * gets no failure signal.
     */
    private void saveFile(String fileName, byte[] fileData) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, fileName);
        Log.d(logTag, "saveFile: :" + fileName + "::" + file.getAbsolutePath());

        try {
            if (!isInsideDir(dir, file)) {
                Log.w(logTag, "saveFile: path outside download folder: " + fileName);
                return;
            }
            try (FileOutputStream f = new FileOutputStream(file, false)) {
                f.write(fileData);
                f.flush();
            }
       } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator makes this a directory-prefix test: with base
        // "/storage/emulated/0/Download/", the name "../Download2/x" resolves to ".../Download2/x"
        // and is rejected, as is an empty name that resolves to the folder itself.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }


    /**
     * Only refresh, download, upload and the list are enabled; the locked buttons and delete keep
     * whatever state they have.
     */
    private void enableButtons() {
        refreshButton.setEnabled(true);
        downloadButton.setEnabled(true);
        uploadButton.setEnabled(true);
        fileListView.setEnabled(true);
    }


    /**
     * May run off the main thread: the adapter is built here but attached only through
     * runOnUiThread. The getView override takes text1 from the field, which is the same array
     * handed to the adapter.
     */
    private void showFileList(String[] fileNames) {
        this.fileNames = fileNames;
        // Checkable list items
        fileAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_activated_2, android.R.id.text1, this.fileNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(android.R.id.text1);
                text.setText(FilesFragment.this.fileNames[position]);
                return view;
            }
        };
        getActivity().runOnUiThread((() -> fileListView.setAdapter(fileAdapter)));
    }

    /**
     * Does nothing when no row is checked (-1). locked picks readLockedFile over readFile. The name
     * is stored both here and in MainActivity.fileName.
     */
    private void downloadSelected(boolean locked) {
        int selectedRow = fileListView.getCheckedItemPosition();
        if (selectedRow >= 0 ) {
            selectedFileName = fileNames[selectedRow];
            MainActivity.fileName = selectedFileName;
            if (!locked) {
                if (primarySession.isConnected())
                    primarySession.readFile(selectedFileName);
                else if (secondarySession.isConnected())
                    secondarySession.readFile(selectedFileName);
            } else {
                if (primarySession.isConnected())
                    primarySession.readLockedFile(selectedFileName);
                else if (secondarySession.isConnected())
                    secondarySession.readLockedFile(selectedFileName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.files_fragment, container, false);
        primarySession = MainActivity.primaryCarrier;
        secondarySession = MainActivity.secondaryCarrier;

        ((MainActivity)getActivity()).directoryFragment = this;


        refreshButton = view.findViewById(R.id.imageButtonRefreshFileList);
        // Clears the shown list before asking for the directory; a new list appears only through
        // onFileListed.
        refreshButton.setOnClickListener((view) -> {
            enableButtons();
            fileListView.setAdapter(null);
            if (primarySession.isConnected())
                primarySession.getDirectory();
            else if (secondarySession.isConnected())
                secondarySession.getDirectory();
            Log.d(logTag, "GetDirButton");
        });

        downloadButton = view.findViewById(R.id.imageButtonDownload);
        downloadButton.setOnClickListener((view) -> {
            downloadSelected(false);
        });

        lockedDownloadButton = view.findViewById(R.id.imageButtonLockedDownload);
        lockedDownloadButton.setOnClickListener((view) -> {
            downloadSelected(true);
        });

        uploadButton = view.findViewById(R.id.imageButtonUpload);
        uploadButton.setOnClickListener((view) -> {
            startFilePicker(false);
        });

        lockedUploadButton = view.findViewById(R.id.imageButtonLockedUpload);
        lockedUploadButton.setOnClickListener((view) -> {
            startFilePicker(true);
        });


        deleteButton = view.findViewById(R.id.imageButtonDelete);
        deleteButton.setOnClickListener((view) -> {
            // The name is kept in pendingDeleteName before the query is sent. The shown list is
            // cleared as Refresh does, since an empty listing after the delete brings no
            // onFileListed.
            int selectedRow = fileListView.getCheckedItemPosition();
            if (selectedRow >= 0 ) {
                pendingDeleteName = fileNames[selectedRow];
                fileListView.setAdapter(null);
                if (primarySession.isConnected())
                    primarySession.deleteFile(pendingDeleteName);
                else if (secondarySession.isConnected())
                    secondarySession.deleteFile(pendingDeleteName);
            }
        });

        // The list is looked up after the button listeners are set; the listeners read it only
        // when clicked, by which time it is assigned.
        fileListView = view.findViewById(R.id.file_list_view);
        fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        return view;
    }

    /**
     * The chooser is started from the activity, so the result, with request code 1002 for a locked
     * upload or 1001 for a plain one, reaches the activity's onActivityResult and not this
     * fragment. When no app can handle the chooser, the error is only logged.
     */
    void startFilePicker(Boolean lock) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select a file to send"), lock ? 1002 : 1001);
        } catch (ActivityNotFoundException ex) {
            Log.e(logTag, "upload: ", ex );
        }
    }


    @Override
    public void onFileDownloaded(final byte[] readFile) {
        if  (readFile != null) {
            String logStr = "File: " + readFile.length + " [" + selectedFileName + "]";  // Header needs to be stripped
            Log.i(logTag, logStr);
            // The first 8 bytes are a header: a 108-byte reply saves 100 bytes, and a reply of 8
            // bytes or fewer saves nothing.
            int strippedLength = readFile.length - 8;
            if (strippedLength > 0) {
                byte[] onlyData = new byte[strippedLength];
                System.arraycopy(readFile, 8, onlyData, 0, strippedLength);
                saveFile(selectedFileName, onlyData);
            }
        }
    }

    @Override
    public void onFileListed(final String[] fileNames) {
        // A null listing leaves the list as it is, which after Refresh or Delete means empty.
        if (fileNames != null) {
            showFileList(fileNames);
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only delegates to super; the sessions and the list are kept while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
