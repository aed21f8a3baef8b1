/*
 * Starts MainActivity under Robolectric with BLE reported and the Bluetooth adapter on, so that
 * the start-up checks which would otherwise finish the activity pass. It then prints the action
 * bar's title and display flags, the header text fields and the tab titles, and renders the window
 * to target/screenshot.png. The NATIVE graphics mode lets the draw produce real pixels rather than
 * an empty bitmap.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is its host here. Run with `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle()
                + " " + activity.getSupportActionBar().getDisplayOptions());
        for (int id : new int[]{R.id.demo_version, R.id.connection_type, R.id.connection_state, R.id.data_value})
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());

        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap throws on a zero width or height, so this relies on setup() having already
        // laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
