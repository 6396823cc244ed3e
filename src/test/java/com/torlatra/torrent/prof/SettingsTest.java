/*
 * Exercises the settings screen against a running service and a live main activity. setUp starts
 * the harness, builds MainView, runs the looper for 300 ms, reports a low battery and then opens
 * PreferenceView; tearDown clears the paid flag and stops the service. Each test changes
 * preferences the way the widgets would, through choose, typeCustom or the preference setters, and
 * then drains the looper. It then checks both the stored string and what reached the service,
 * LibTorrent.instance and MainView's static state. FeatureFlags starts unpaid, so paid options are
 * expected to refuse changes until a test turns the flag on.
 */
package com.torlatra.torrent.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.google.code.dvsrc.FeatureFlags;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.testing.ServiceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The settings screen: each change is stored and reaches the running service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final ServiceHarness h = new ServiceHarness();
    private ActivityController<MainView> main;
    private PreferenceView settings;

    @Before
    public void setUp() {
        h.start();
        main = Robolectric.buildActivity(MainView.class).setup();
        ServiceHarness.run(300);
        // The battery is low: a battery limit would pause the downloads at once.
        h.battery(10, false);
        settings = Robolectric.buildActivity(PreferenceView.class).setup().get();
    }

    @After
    public void tearDown() {
        // The flag is static, so leaving it on would make every later test run as paid.
        FeatureFlags.setEnabled(false);
        h.stop();
    }

    /** What the list does when the user picks an entry. */
    private void choose(String key, String value) {
        // Follows ListPreference's own order. The change listener may veto the value, and only an
        // accepted value goes to setValue, which persists it and so notifies the shared-preference
        // listeners. A missing listener vetoes nothing.
        Preference pref = settings.findPreference(key);
        if (pref.getOnPreferenceChangeListener() == null || pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value))
            ((ListPreference) pref).setValue(value);
        ServiceHarness.idle();
    }

    private String stored(String key) {
        return MainView.getAppPreferences(h.app).getString(key, null);
    }

    @Test
    public void theFirstOpeningUnpaidTurnsOnNoBatteryLimitAndRecreatesNoScreen() {
        // Runs 1.5 s more so that any delayed work from the first opening has time to show.
        // Unpaid, the battery limit must stay unset, no battery-pause notice may be listed, and
        // both activities must still be the same instances.
        ServiceHarness.run(1500);
        assertEquals(-1, MainView.getNotifyAdapter().getPosition(NotificationType.PausedByBattery));
        assertEquals(null, stored("batteryLevel"));
        assertSame(main.get(), MainView.instance);
        assertSame(settings, PreferenceView.instance);
    }

    @Test
    public void aLimitReachesTheServiceAndCustomValuesAreChecked() {
        // A preset of 100 is expected to be stored as "100" and to reach the service and the
        // engine as 100. MainView's value is that number times 1024, which is 102400 here.
        choose("global_max_download_choice", "100");
        assertEquals("100", stored("global_max_download"));
        assertEquals(100, h.service.getDownloadLimit());
        assertEquals(100, LibTorrent.instance.downloadLimit);
        assertEquals(100 * 1024, MainView.getGlobalMaxDownload());

        // "Custom..." asks for a number: one within range is taken, the list stays on "custom".
        choose("global_max_upload_choice", "-1");
        typeCustom("250");
        assertEquals("250", stored("global_max_upload"));
        assertEquals(250, LibTorrent.instance.uploadLimit);
        assertEquals("-1", ((ListPreference) settings.findPreference("global_max_upload_choice")).getValue());
        // Too long a number falls back to no limit; an empty one changes nothing.
        choose("global_max_upload_choice", "-1");
        typeCustom("1234567");
        assertEquals("0", stored("global_max_upload"));
        assertEquals(0, LibTorrent.instance.uploadLimit);
        choose("global_max_upload_choice", "-1");
        typeCustom("");
        assertEquals("0", stored("global_max_upload"));
    }

    private void typeCustom(String text) {
        // The custom-value dialog's view is expected to be the EditText itself. The positive
        // button submits it, and idle lets the service pick up the result.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
    }

    @Test
    public void switchesReachTheServiceAndBadValuesAreRefused() {
        ((android.preference.CheckBoxPreference) settings.findPreference("upnp")).setChecked(false);
        ServiceHarness.idle();
        assertFalse(LibTorrent.instance.upnp);
        ((android.preference.CheckBoxPreference) settings.findPreference("shutdownWhenCompleted")).setChecked(true);
        choose("max_downloads_choice", "2");
        assertEquals(2, LibTorrent.instance.maxDownloads);
        assertEquals(2, DownloadInfoAdapter.maxDownloads);

        EditTextPreference host = (EditTextPreference) settings.findPreference("proxy_host");
        host.setText("not a host");
        ServiceHarness.idle();
        assertEquals("", stored("proxy_host"));
        ((EditTextPreference) settings.findPreference("autotrackers")).setText("http://t.example.org/a bad\nudp://u.example.org:80");
        ServiceHarness.idle();
        assertEquals("http://t.example.org/a udp://u.example.org:80 ", stored("autotrackers"));

        assertEquals("Version 1.0", settings.findPreference("version").getTitle().toString());

        // The default folder is picked with the folder picker.
        EditTextPreference folder = (EditTextPreference) settings.findPreference("default_folder");
        // Clicking the folder entry is expected to start FileDialog for a result instead of
        // opening its text box. The test replays the answer through onActivityResult with a path
        // extra, which should be stored and shown as the summary.
        folder.performClick(settings.getPreferenceScreen());
        android.content.Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), pick.getComponent().getClassName());
        settings.onActivityResult(PreferenceView.REQUEST_SELECT_FOLDER, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("path", "/sdcard/films"));
        assertEquals("/sdcard/films", stored("default_folder"));
        assertEquals("/sdcard/films", folder.getSummary().toString());
    }

    @Test
    public void paidSettingsStayLockedUntilPaid() {
        // Unpaid, choosing theme 1 is expected to be vetoed: the stored value and themeMode stay
        // 0, and the no-pro dialog opens.
        choose("themeChange", "1");
        assertEquals("0", stored("themeChange"));
        assertEquals(0, MainView.themeMode);
        Dialog noPro = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.dialog_noPro_title), shadowOf((AlertDialog) noPro).getTitle().toString());
        // The proxy type opens the same notice instead of its list.
        ListPreference proxy = (ListPreference) settings.findPreference("proxy_types");
        proxy.performClick(settings.getPreferenceScreen());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        FeatureFlags.setEnabled(true);
        MainView before = MainView.instance;
        // Once paid, the same choice is stored and applied, and the main activity is expected to
        // be recreated, so MainView.instance becomes a new object.
        choose("themeChange", "1");
        assertEquals("1", stored("themeChange"));
        assertEquals(1, MainView.themeMode);
        assertNotSame(before, MainView.instance);

        // A proxy set while paid reaches the engine when the main screen comes back.
        MainView.getAppPreferences(h.app).edit().putString("proxy_types", "2").putString("proxy_host", "proxy.example.org")
                .putString("proxy_port", "8080").putString("proxy_pass", "s3cret").commit();
        ServiceHarness.idle();
        assertTrue(MainView.instance.proxyPending);
        // Back from the settings.
        MainView.instance.onResume();
        ServiceHarness.idle();
        assertEquals(2, LibTorrent.instance.proxyType);
        assertEquals("proxy.example.org", LibTorrent.instance.proxyHost);
        assertEquals(8080, LibTorrent.instance.proxyPort);
        assertEquals("s3cret", LibTorrent.instance.proxyPass);
        // The password reaches the engine but no log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("s3cret"));
    }

    @Test
    public void stopServiceStopsIt() {
        Preference stop = settings.findPreference("stop_service");
        // The click listener is called directly. It should open a confirmation, and confirming
        // should make the service stop itself and close the settings.
        stop.getOnPreferenceClickListener().onPreferenceClick(stop);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        assertTrue(shadowOf(h.service).isStoppedBySelf());
        assertTrue(settings.isFinishing());
    }
}
