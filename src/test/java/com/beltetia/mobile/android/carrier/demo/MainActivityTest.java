/*
 * Checks MainActivity's first screen: the logo shown in the action bar, version 1.0 and the
 * Disconnected state in the header, four tabs with titles and icons, Connect labels on both
 * connection menu buttons, and a read-external-storage permission request made at start.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithHeaderTabsAndConnectButtons() {
        // The flag is tested with a mask, since other display options may be set alongside it.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.demo_version)).getText().toString());
        assertEquals("Disconnected", text(R.id.connection_state));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        String[] titles = {"Connect", "Commands", "Files", "vStatus"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        for (int id : new int[]{R.id.menu_connect_ble, R.id.menu_connect_wifi}) {
            // These menu items use a custom action view, so the label is read from its connection
            // button.
            Button button = menuItem(id).getActionView().findViewById(R.id.connection);
            assertEquals("Connect", button.getText().toString());
        }
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
