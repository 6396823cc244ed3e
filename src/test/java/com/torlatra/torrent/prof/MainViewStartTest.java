/*
 * Launches the main activity as the home screen would, through the package's launch intent, while
 * the service harness runs. It checks that the activity registers itself as MainView.instance and
 * inflates the lists pager. Because the licence check is refused, it also checks that an alert
 * shows the not-licensed message.
 */
package com.torlatra.torrent.prof;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainViewStartTest {
    @Test
    public void startsFromLauncherIntentWithItsLayout() {
        com.torlatra.testing.ServiceHarness harness = new com.torlatra.testing.ServiceHarness();
        harness.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torlatra.torrent.prof");
        MainView view = Robolectric.buildActivity(MainView.class, launch).setup().get();
        assertSame(view, MainView.instance);
        assertNotNull(view.findViewById(R.id.lists_pager));
        // The licence server refuses, so its dialog stands in front of the lists.
        com.torlatra.testing.ServiceHarness.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog licence = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.junit.Assert.assertEquals(view.getString(R.string.not_licensed),
                org.robolectric.Shadows.shadowOf(licence).getMessage().toString());
        harness.stop();
    }
}
