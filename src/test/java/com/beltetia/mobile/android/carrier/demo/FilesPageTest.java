/*
 * Exercises the Files tab after a Wi-Fi connect: files written to the board through
 * MainActivity.primaryCarrier are listed by the refresh button, downloaded into the public
 * Downloads folder, uploaded from a file chooser, and deleted. The helpers build on each other.
 * store writes a file and waits for the success message; refresh taps the list button and waits
 * until the adapter holds exactly the given names in order; check refreshes and then ticks the
 * first row. The board keeps 8 bytes ahead of each file's content, which the upload check skips
 * and which downloads must not save.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24 to J27: the Files page on a Wi-Fi link to the board stand-in.
 */
public class FilesPageTest extends AppTestBase {
    private ListView list;

    @Before
    public void openFilesPage() throws Exception {
        // Tab 2 is Files, in the tab order MainActivityTest checks; the list view is looked up
        // after that tab is selected.
        connectWifi();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        list = activity.findViewById(R.id.file_list_view);
    }

    /**
     * data_value is emptied first, so the wait that follows sees only this write's message and not
     * one left by an earlier step.
     */
    private void store(String name, byte[] data) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.data_value)).setText("");
        MainActivity.primaryCarrier.writeFile(name, new Date(), data);
        waitForMessage("File write successful");
    }

    private void refresh(String... names) throws InterruptedException {
        tap(R.id.imageButtonRefreshFileList);
        // Waits for the exact count rather than for any rows, so a list still showing the previous
        // set does not pass; the names are then checked in order.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == names.length);
        for (int i = 0; i < names.length; i++) assertEquals(names[i], list.getAdapter().getItem(i));
    }

    private void check(String name) throws InterruptedException {
        refresh(name);
        list.setItemChecked(0, true);
    }

    @Test
    public void downloadsSaveTheFileWithoutItsHeader() throws Exception {
        // The file as the board keeps it has a header ahead of these bytes; the saved file must
        // equal them byte for byte, so the header is left out of the saved copy.
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 'x');
        store("notes.txt", data);
        check("notes.txt");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        tap(R.id.imageButtonDownload);
        waitForMessage("Finished Read: [notes.txt]");
        waitFor(saved::exists);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // Deleted so that the file found after the locked download is known to be a new write and
        // not the plain download's copy.
        saved.delete();
        tap(R.id.imageButtonLockedDownload);
        waitFor(saved::exists);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aNameLeadingOutsideDownloadsIsNotWritten() throws Exception {
        // A name with a parent-directory step: the download must still finish, yet no file may
        // appear one level above Downloads.
        store("../escape.txt", new byte[]{1, 2, 3});
        check("../escape.txt");
        tap(R.id.imageButtonDownload);
        waitForMessage("Finished Read: [../escape.txt]");
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "../escape.txt").exists());
    }

    private void upload(int button, String name) throws Exception {
        File picked = new File(activity.getCacheDir(), name);
        Files.write(picked.toPath(), new byte[]{9, 8, 7});
        tap(button);
        // The button starts a chooser for a result; the test answers it directly with a file URI
        // pointing into the cache folder.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        ((TextView) activity.findViewById(R.id.data_value)).setText("");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForMessage("File write successful");
        byte[] stored = board.files().get(name);
        // The board's copy begins with 8 bytes ahead of the picked content, so only the rest is
        // compared.
        assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOfRange(stored, 8, stored.length));
    }

    @Test
    public void uploadsSendThePickedFile() throws Exception {
        upload(R.id.imageButtonUpload, "photo.jpg");
        // The same name is uploaded twice; the second upload replaces the first, so the refreshed
        // list shows one entry.
        upload(R.id.imageButtonLockedUpload, "photo.jpg");
        refresh("photo.jpg");
    }

    @Test
    public void lockedUploadsCarryAKeyOfTheirOwnInstall() throws Exception {
        upload(R.id.imageButtonLockedUpload, "a.jpg");
        upload(R.id.imageButtonLockedUpload, "b.jpg");
        // Two locked uploads from one install carry equal keys. Clearing the Device preferences
        // makes the next locked upload carry a different key, so the key is kept in those
        // preferences.
        assertArrayEquals(board.keys().get("a.jpg"), board.keys().get("b.jpg"));
        activity.getSharedPreferences("Device", Context.MODE_PRIVATE).edit().clear().commit();
        upload(R.id.imageButtonLockedUpload, "c.jpg");
        assertFalse(Arrays.equals(board.keys().get("a.jpg"), board.keys().get("c.jpg")));
    }

    @Test
    public void deleteRemovesTheCheckedFileAndRefreshes() throws Exception {
        store("old.log", new byte[]{1});
        store("keep.log", new byte[]{2});
        // Delete with no row checked must remove nothing: both files are still listed, and old.log
        // is still on the board.
        tap(R.id.imageButtonDelete);
        refresh("old.log", "keep.log");
        assertTrue(board.files().containsKey("old.log"));
        list.setItemChecked(0, true);
        tap(R.id.imageButtonDelete);
        waitForMessage("File delete successful");
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("keep.log", list.getAdapter().getItem(0));
        // Before the last delete, data_value is emptied again; otherwise the earlier "File delete
        // successful" would satisfy the wait at once.
        list.setItemChecked(0, true);
        ((TextView) activity.findViewById(R.id.data_value)).setText("");
        tap(R.id.imageButtonDelete);
        waitForMessage("File delete successful");
        assertTrue(board.files().isEmpty());
        // Once the last file is gone, the list may have no adapter at all or an empty one; either
        // passes.
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
    }
}
