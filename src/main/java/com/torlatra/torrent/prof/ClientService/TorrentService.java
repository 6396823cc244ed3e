/*
 * Runs the torrent engine as a long-lived Android service, talks to a bound client through
 * Messengers, and mirrors engine state in one ongoing notification. onCreate reads the
 * preferences, creates the session manager and registers the connectivity, power and media
 * receivers. It then configures the native session, restores downloads, and pauses or resumes the
 * session according to isStopRequired. The receivers and the start/stop listener callbacks update
 * flags such as noWifi, noPower, noMemoryCard, lowBattery and tvpStopped, then call refreshState,
 * which acts only when the combined stop decision flips. updateNotification also takes or releases
 * the wake and Wi-Fi locks, may stop the service through shouldStop, and pushes an engine status
 * message to the client.
 */
package com.torlatra.torrent.prof.ClientService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.google.code.dvsrc.FeatureFlags;
import com.torlatra.atorrent.utils.FileSize;
import com.torlatra.atorrent.utils.RssUrls;
import com.torlatra.atorrent.utils.ServiceBinder;
import com.torlatra.atorrent.utils.StartStopListener;
import com.torlatra.atorrent.utils.ThreadProfiler;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadManager;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.bitTorrent.RssManager;
import com.torlatra.bitTorrent.Torrent;
import com.torlatra.torrent.prof.EngineStatus;
import com.torlatra.torrent.prof.MainView;
import com.torlatra.torrent.prof.R;
import com.torlatra.torrent.prof.aTorrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

public class TorrentService extends Service implements StartStopListener {
	/**
	 * Messages from clients are handled by ServiceMessageHandler, and onBind hands its binder to
	 * every client that binds.
	 */
	final Messenger serviceMessenger = new Messenger(new ServiceMessageHandler(this));
	/**
	 * Holds the builder of the ongoing notification, and null means none is shown. The
	 * AtomicReference itself is also the lock for creating, using and clearing that builder.
	 */
	AtomicReference<NotificationCompat.Builder> notificationBuilder = new AtomicReference<NotificationCompat.Builder>(null);
	/**
	 * The last stored status request: sendPeersBrief compares its arg1 with a torrent id and
	 * replies through its replyTo.
	 */
	AtomicReference<Message> statusRequest = new AtomicReference<Message>();
	Integer notifyColor = null;
	/**
	 * Null when no client is attached, and sendToClient resets it to null after a failed send, so
	 * hasClient then reports false.
	 */
	AtomicReference<Messenger> clientMessenger = new AtomicReference<Messenger>();
	ArrayList<DownloadManager> pendingTorrents = new ArrayList<DownloadManager>();
	ArrayList<DownloadInfo> pendingDownloads = new ArrayList<DownloadInfo>();
	SparseArray<RssManager> rssManagers = new SparseArray<RssManager>();
	int rssTicks = 0;
	/**
	 * Stays -1 unless FeatureFlags is enabled in onCreate. With -1, a battery percentage of 0 or
	 * more is never below it, so lowBattery is never switched on.
	 */
	int minBatteryLevel = -1;
	int batteryTicks = 0;
	float batteryLevel;
	boolean internetConnected;
	/**
	 * Persisted under "is_download_complite" and set at most once, on the first completed torrent
	 * seen by sendTorrentStatus.
	 */
	boolean downloadCompleted = false;
	/**
	 * The active count seen by the previous shouldStop call, used to detect the step down to zero.
	 */
	int lastActiveCount = 0;
	boolean shutdownWhenCompleted = false;
	/**
	 * Keyed by DownloadInfo.getInfoId(), so adding a torrent with an existing info id replaces the
	 * earlier entry.
	 */
	final HashMap<Integer, Torrent> downloadInfos = new HashMap<Integer, Torrent>();
	TorrentSessionManager engine;
	public boolean running;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;
	public boolean restored = false;
	boolean noWifi = false;
	boolean wifiConnected;
	private boolean noInternet = false;
	boolean noPower = false;
	/**
	 * Set by onStart and cleared by onFinish of the StartStopListener; while set, isStopRequired
	 * is true.
	 */
	boolean tvpStopped = false;
	boolean lowBattery = false;
	boolean plugged;
	public Message pendingMessage = null;
	boolean mediaMounted;
	boolean downloadCompleteNotification = true;
	boolean downloadCompleteSound = true;
	boolean downloadCompleteVibration = true;
	/**
	 * The stop decision last applied to the session; refreshState pauses or resumes only when
	 * isStopRequired differs from it.
	 */
	private boolean lastStopState = false;
	/**
	 * Must be true for shouldStop to report a stop.
	 */
	boolean wasActive = false;
	Intent batteryStatus;
	BroadcastReceiver powerReceiver = new PowerStateReceiver(this);
	BroadcastReceiver mediaReceiver = new MediaStateReceiver(this);
	private boolean noMemoryCard = false;
	private boolean upnpEnabled;
	private boolean natpmpEnabled;
	private boolean lsdEnabled;
	private int downloadLimit;
	private int uploadLimit;
	/**
	 * When set, onCreate returns before registering receivers or creating the engine, and
	 * onDestroy skips the matching teardown.
	 */
	private boolean forceExit;
	public boolean alwaysShowIcon;
	/**
	 * Overwritten in onCreate from the "maxConnectionsPerDownlaod" preference, key spelled as it
	 * stands.
	 */
	int maxConnectionsPerDownload = 64;

	@Override
	public IBinder onBind(final Intent intent) {
		return serviceMessenger.getBinder();
	}

	/**
	 * Total session speed from the engine: true gives the download rate, false the upload rate.
	 * Needs engine, which exists only after a full onCreate.
	 */
	long getTransferRate(final boolean download) {
		return engine.getTotalSpeed(download);
	}

	/**
	 * Low battery only counts when the powerOnly preference is off, while each other flag stops on
	 * its own. The preference is re-read on every call, so a change applies at the next check.
	 */
	public boolean isStopRequired() {
		final boolean powerOnly = MainView.getAppPreferences(this).getBoolean("powerOnly", false);
		final boolean lowBatteryHolds = lowBattery && !powerOnly;
		return noPower || noWifi || noInternet || noMemoryCard || tvpStopped || lowBatteryHolds;
	}

	/**
	 * A single-file torrent opens OpenSingleFileActivity with the save directory and torrent name
	 * joined with no separator added. A multi-file torrent opens MainView with its URI set both as
	 * extra and as data.
	 */
	private PendingIntent createOpenDownloadIntent(final DownloadManager download) {
		final Context context = getApplicationContext();
		final Intent launchIntent;
		if (download.getTorrent().getInfo().getFileCount() == 1) {
			final String singleFilePath = download.getTorrent().getSaveDir() + download.getTorrent().toString();
			launchIntent = new Intent(context, OpenSingleFileActivity.class);
			launchIntent.putExtra("path", singleFilePath);
		} else {
			launchIntent = new Intent(context, MainView.class);
			launchIntent.putExtra("existing_uri", download.getUri());
			launchIntent.setData(Uri.parse(download.getUri()));
		}
		// With FLAG_ONE_SHOT the pending intent can be sent only once.
		final int flags = PendingIntent.FLAG_ONE_SHOT;
		// The torrent id as request code keeps each download's intent apart, as extras don't.
		return PendingIntent.getActivity(context, download.getTorrent().getId(), launchIntent, flags);
	}

	/**
	 * Returns silently for a null download, a disabled preference or a null torrent. Saves the
	 * torrent state first, then posts under the torrent id, so each torrent has its own
	 * notification and a repeat for the same id replaces it.
	 */
	private void notifyDownloadComplete(final DownloadManager download) {
		if (download == null) {
			return;
		}

		if (!downloadCompleteNotification) {
			return;
		}

		final Torrent dInfo = download.getTorrent();
		if (dInfo == null) {
			return;
		}

		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		engine.saveTorrentState(download);
		final String name = dInfo.toString();
		final String message = getString(R.string.downloadCompleteNotificationText) + ": " + name;
		final String title = getString(R.string.downloadCompleteNotificationText);
		final int icon = R.drawable.status_complete_each;
		final long when = System.currentTimeMillis();
		final PendingIntent contentIntent = createOpenDownloadIntent(download);
		final Notification completeNotification = new NotificationCompat.Builder(this).setSmallIcon(icon)
				.setTicker(message).setWhen(when).setContentTitle(title).setContentText(name).setContentIntent(contentIntent).build();
		// Assigned rather than OR'd, so auto-cancel is the only flag and a tap dismisses the
		// notification; sound and vibration are added as defaults below.
		completeNotification.flags = Notification.FLAG_AUTO_CANCEL;
		if(downloadCompleteSound){
			completeNotification.defaults |= Notification.DEFAULT_SOUND;
		}
		if(downloadCompleteVibration){
			completeNotification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		nm.notify(dInfo.getId(), completeNotification);
	}

	public boolean hasClient() {
		return clientMessenger.get() != null;
	}

	/**
	 * noPower is set only when power is required and the device is unplugged, so plugged must
	 * already be current. This does not call refreshState; callers do that.
	 */
	final void updatePowerState(final boolean isRequired) {
		if (isRequired && !plugged) {
			Log.i("power", "all stopped; no power, which required!");
			noPower = true;
		} else {
			Log.i("power", "continue download, power " + plugged + "; sett: " + isRequired);
			noPower = false;
		}
	}

	/**
	 * A connected Wi-Fi also clears noInternet, but losing Wi-Fi does not set it. noWifi is set
	 * only when Wi-Fi is required and absent, e.g. required=true with wifiConnected=false gives
	 * noWifi=true.
	 */
	final void updateWifiState(final boolean isRequired) {
		if (wifiConnected) {
			noInternet = false;
		}
		if (isRequired && !wifiConnected) {
			Log.i("wifi", "all stopped; no wifi, which required!");
			noWifi = true;
		} else {
			Log.i("wifi", "continue: " + (isRequired ? "wifi is on" : (wifiConnected ? " by wifi" : " by gprs")));
			noWifi = false;
		}
	}

	/**
	 * startAll runs on every call, while pausing, resuming, the block message and the notification
	 * update happen only on a flip. For example, noWifi going from true to false turns the
	 * decision from true to false, so the session resumes and sendBlockMessage(false) is sent.
	 */
	final void refreshState() {
		engine.startAll();
		if (lastStopState != isStopRequired()) {
			lastStopState = isStopRequired();
			boolean wasPaused = false;
			if (isStopRequired()) {
				engine.pauseSession();
				wasPaused = true;
			} else {
				engine.resumeSession();
			}
			engine.sendBlockMessage(wasPaused);
			updateNotification();
		}
	}

	/**
	 * False before the engine exists, so sendEngineState reports not paused then.
	 */
	private boolean isAllPaused() {
		return engine != null && engine.allPaused();
	}

	/**
	 * Reports engine.allDone(), and false before the engine exists.
	 */
	private boolean isPaused() {
		return engine != null && engine.allDone();
	}

	public SharedPreferences getPreferences() {
		return MainView.getCommonPreferences(this);
	}

	/**
	 * The stored limit is also read by getSpeedText to cap the shown download speed.
	 */
	public void setDownloadLimit(final int limit) {
		downloadLimit = limit;
		LibTorrent.instance.SetDownloadLimit(downloadLimit);
	}

	public void setUploadLimit(final int limit) {
		uploadLimit = limit;
		LibTorrent.instance.SetUploadLimit(uploadLimit);
	}

	public TorrentSessionManager getEngine() {
		return engine;
	}

	/**
	 * Wraps the torrent in a new DownloadInfo, records the torrent under its info id and returns
	 * the wrapper.
	 */
	public DownloadInfo addDownload(final Torrent info) {
		final DownloadInfo downloadInfo = new DownloadInfo(info);
		downloadInfos.put(downloadInfo.getInfoId(), info);
		return downloadInfo;
	}

	@Override
	public void onDestroy() {
		// Under forceExit, onCreate returned early, so there are no receivers, binder or engine to
		// tear down here.
		if (!forceExit) {
			Log.i("service", "onDestroy ...");
			engine.stopTimer();
			unregisterReceiver(powerReceiver);
			unregisterReceiver(connectivityReceiver);
			unregisterReceiver(mediaReceiver);
			ServiceBinder.unbind(this);
			// Torrent states are saved before the native session, and the ongoing notification
			// with id 78428 is removed next.
			engine.saveAllStates();
			LibTorrent.instance.SaveSession();

			final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(78428);
			Log.i("service", "destroyed.");
		}
		Debug.stopMethodTracing();
		// The locks are null when onCreate stopped early, hence the null checks.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		ThreadProfiler.dumpLog();
		// The notification is not removed here, and after super.onDestroy the process kills
		// itself, ending all its threads.
		stopForeground(false);
		super.onDestroy();
		Log.i("shutdown", "down");
		final int pid = Process.myPid();
		Process.killProcess(pid);
	}

	/**
	 * The builder is stored before updateNotification runs, so the nested call finds it non-null
	 * and does not come back here.
	 */
	private void createNotificationBuilder() {
		synchronized (notificationBuilder) {
			notificationBuilder.set(new NotificationCompat.Builder(this));
		}
		updateNotification();
	}

	/**
	 * Both rates are converted with unit index 1 and truncated to whole units. A non-zero limit
	 * below the measured download caps the shown value: with limit 100 and a measured 250 it shows
	 * 100. If both rates are 0 it returns null.
	 */
	String getSpeedText() {
		final long downloadSpeed = FileSize.fromUnitIndex(getTransferRate(true), 1).getWholePart();
		final long transferRate = (getDownloadLimit() != 0 && getDownloadLimit() < downloadSpeed) ? getDownloadLimit()
				: downloadSpeed;
		final long uploadSpeed = FileSize.fromUnitIndex(getTransferRate(false), 1).getWholePart();
		String longText = "";
		if (transferRate > 0) {
			longText += getString(R.string.arrow_down) + transferRate + " ";
		}
		if (uploadSpeed > 0) {
			longText += getString(R.string.arrow_up) + uploadSpeed + " ";
		}
		if (longText.length() > 0) {
			// The unit name is appended once, after both arrows, e.g. down 250 and up 0 gives the
			// down arrow, "250 ", then the unit name and "/S".
			longText += FileSize.unitName(1) + "/S";
		}

		return longText.length() > 0 ? longText : null;
	}

	/**
	 * Fires once, on the step from a non-zero active count to zero, and only if wasActive and
	 * shutdownWhenCompleted are set. lastActiveCount is updated on every call, so this must run once
	 * per notification update.
	 */
	private boolean shouldStop() {
		boolean needsStop = false;
		final int activeCount = engine.getActiveCount();
		if (activeCount == 0 && lastActiveCount != activeCount && wasActive && shutdownWhenCompleted) {
			needsStop = true;
		}
		if (lastActiveCount != activeCount) {
			lastActiveCount = activeCount;
		}
		return needsStop;
	}

	/**
	 * Builds the text, icon and title of the ongoing notification from the engine and the stop
	 * flags, and sets the wake and Wi-Fi locks to match. It ends by sending the engine state to
	 * the client. Returns early until the engine exists.
	 */
	final void updateNotification() {
		if (engine == null) {
			return;
		}
		String title = null;
		String contentText = null;
		boolean showOngoingNotification = false;
		Integer icon = 0;
		boolean stopped = true;

		// When the engine reports all done, "paused" wins over every warning text. Otherwise the
		// first true flag in this order picks the text: memory card, internet, Wi-Fi, power, low
		// battery.
		if (isPaused()) {
			contentText = getString(R.string.paused);
		} else {
			final boolean powerOnly = MainView.getAppPreferences(this).getBoolean("powerOnly", false);
			if (noMemoryCard) {
				contentText = getString(R.string.no_memory_card);
			} else if (noInternet) {
				contentText = getString(R.string.no_internet_connection);
			} else if (noWifi) {
				contentText = getString(R.string.no_wifi_connection);
			} else if (noPower) {
				contentText = getString(R.string.no_power_supplied);
			} else if (lowBattery && !powerOnly) {
				contentText = getString(R.string.battery_Level_less_than) + " " + minBatteryLevel + "%";
			}
		}

		boolean stateFormed = false;
		final int activeCount = engine.getActiveCount();
		// Called on every update because it tracks lastActiveCount. stopSelf does not return, so
		// the notification below is still refreshed.
		if (shouldStop()) {
			stopSelf();
		}

		// A missing memory card takes this branch even with no active torrents, so its warning
		// still shows.
		if (activeCount > 0 || noMemoryCard) {
			final boolean powerOnly = MainView.getAppPreferences(this).getBoolean("powerOnly", false);
			// Any stop reason except tvpStopped gives a warning title, and the locks are dropped
			// because nothing should transfer. Power and low battery use the paused icon; the
			// other reasons use the warning icon.
			if (noPower || noWifi || noInternet || noMemoryCard || (lowBattery && !powerOnly)) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}

				title = getString(R.string.warning);
				icon = (noPower || (lowBattery && !powerOnly)) ? R.drawable.status_paused : R.drawable.status_warning;
				stateFormed = true;
			}

			// icon is still 0 whenever this is reached, because the warning branch did not run, so
			// the else path sets the paused title, text and icon.
			if (!stateFormed && isPaused()) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
				if (icon == R.drawable.status_paused) {
					title = getString(R.string.paused);
				} else {
					title = getString(R.string.paused);
					contentText = getString(R.string.notify_paused_title);
					icon = R.drawable.status_paused;
				}
				stateFormed = true;
			}

			// Actively transferring: both locks are held, and the title shows current speeds or
			// the generic downloading text when both speeds are 0.
			if (!stateFormed) {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
				if (!wifiLock.isHeld()) {
					wifiLock.acquire();
				}

				icon = R.drawable.status_downloading;
				title = getSpeedText();
				title = title != null ? title : getString(R.string.service_downloading);
				contentText = engine.buildStatusText();
				showOngoingNotification = true;
			}
			stopped = false;
		}
		// Nothing active: both locks are released. With alwaysShowIcon an idle notification stays,
		// using the seeding icon whenever the upload rate is above 0. Otherwise the notification
		// is cancelled.
		if (stopped) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}

			if (alwaysShowIcon) {
				if (notificationBuilder.get() == null) {
					createNotificationBuilder();
				}

				title = getSpeedText();
				title = title != null ? title : getString(R.string.idle);
				icon = this.getTransferRate(false) > 0 ? R.drawable.status_seeding : R.drawable.status_empty;
				contentText = getString(R.string.service_idle);
			} else {
				cancelNotification();
				title = null;
				icon = 0;
			}
		}
		// Recreates the builder whenever a notification should be shown but was cancelled earlier.
		if (stopped && !alwaysShowIcon) {
			cancelNotification();
		} else if (notificationBuilder.get() == null) {
			createNotificationBuilder();
		}

		synchronized (notificationBuilder) {
			final NotificationCompat.Builder builder = notificationBuilder.get();
			if (builder != null) {
				builder.setSmallIcon(icon);
				// A when of 0 is set on every update.
				final long when = 0;
				builder.setWhen(when);

				final Intent intent = new Intent(this, MainView.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// These flags and the launcher action bring an existing task forward instead of
				// stacking a new MainView.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				builder.setContentTitle(getString(R.string.app_name) + " - " + title);

				if (contentText != null) {
					builder.setContentText(contentText);
				}
				if (showOngoingNotification) {
					// engine.progress is drawn against a maximum of 100. Setting 0 and 0 otherwise
					// hides the bar.
					builder.setProgress(100, engine.progress, false);
				} else {
					builder.setProgress(0, 0, false);
				}
				final int requestCode = 0;
				final int flags = 0;
				// Request code 0 and no flags, so each update asks for the same PendingIntent.
				final PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags);

				builder.setContentIntent(pendingIntent);

				Notification notification = null;

				notification = builder.build();

				// The ongoing flag keeps the notification from being swiped away. The fixed id
				// 78428 makes each update replace the previous notification.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				final NotificationManager nm = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
				nm.notify(78428, notification);

			}
		}

		sendEngineState();
	}

	/**
	 * Cancel and clearing happen under the builder lock, so a concurrent update cannot post with a
	 * builder that is being cleared.
	 */
	private void cancelNotification() {
		synchronized (notificationBuilder) {
			if (notificationBuilder.get() != null) {
				final NotificationManager nm = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
				nm.cancel(78428);
				notificationBuilder.set(null);
			}
		}
	}

	/**
	 * Sent on every notification update when a client is attached, even if nothing changed. The
	 * encoded EngineStatus goes in arg1 of what 11.
	 */
	final void sendEngineState() {
		if (hasClient()) {
			final boolean powerOnly = MainView.getAppPreferences(this).getBoolean("powerOnly", false);
			final boolean lowBatteryHolds = lowBattery && !powerOnly;
			final Message message = Message.obtain(null, 11, new EngineStatus(isAllPaused(),
					noPower, noWifi, noInternet, lowBatteryHolds).encode(), 0);
			sendToClient(message);
		}
	}

	private BroadcastReceiver connectivityReceiver = new NetworkStateReceiver(this);

	/**
	 * "default" clears the color. Any other value goes to Color.parseColor, which throws
	 * IllegalArgumentException for an unknown color string.
	 */
	void setNotifyColor(final String colorValue) {
		notifyColor = colorValue.equals("default") ? null : Color.parseColor(colorValue);
	}

	/**
	 * The language is applied first so every later getString uses it. Under forceExit the method
	 * returns before the engine, locks or receivers exist.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		final SharedPreferences prefs = MainView.getAppPreferences(this);
		downloadCompleted = prefs.getBoolean("is_download_complite", false);

		final String language = prefs.getString("languageChange", "default");
		setLanguage(language);

		forceExit = MainView.isForceExit(this);

		if (forceExit) {
			Log.i("service", "start prevented: forceExit");
			stopSelf();
			return;
		}

		powerManager = (PowerManager) getSystemService(TorrentService.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pm_tag");
		// Before HONEYCOMB_MR1 the high-performance Wi-Fi lock mode is not available, so the full
		// mode is used there.
		final int lockType = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) ? WifiManager.WIFI_MODE_FULL : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(lockType, "wflock_tag");
		Log.i("service", "started");
		// The numeric settings are stored as strings, so a non-numeric value makes
		// Integer.parseInt throw NumberFormatException here.
		maxConnectionsPerDownload = Integer.parseInt(prefs.getString("maxConnectionsPerDownlaod", "64"));

		downloadLimit = Integer.parseInt(prefs.getString("global_max_download", "0"));
		uploadLimit = Integer.parseInt(prefs.getString("global_max_upload", "0"));
		alwaysShowIcon = prefs.getBoolean("alwaysShowIcon", true);

		final String notifyTextColor = prefs.getString("notifyTextColor", "default");
		setNotifyColor(notifyTextColor);

		shutdownWhenCompleted = prefs.getBoolean("shutdownWhenCompleted", false);
		// The engine must exist before createNotificationBuilder, since updateNotification returns
		// early while engine is null.
		engine = new TorrentSessionManager(this);

		if (alwaysShowIcon) {
			createNotificationBuilder();
		}
		ServiceBinder.bind(this, this);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		final ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		wifiConnected = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		Log.i("wifi", "initial state: " + wifiConnected);

		final NetworkInfo netInfo = conn.getActiveNetworkInfo();
		internetConnected = ((netInfo != null) && netInfo.isConnected());
		Log.i("internet", "initial state: " + internetConnected);
		if (netInfo != null) {
			Log.i("internet", "network: " + netInfo + "; isaval: " + netInfo.isAvailable() + "isconn:"
					+ netInfo.isConnected());
			// With wifiOnly, an active mobile network sets noWifi directly; other network types
			// clear it.
			final boolean wifiOnly = MainView.getAppPreferences(this).getBoolean("wifiOnly", false);
			if (wifiOnly) {
				if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					noWifi = true;
				} else {
					noWifi = false;
				}
			}
		}
		updateInternetState();

		// With a null receiver this returns the sticky battery broadcast without registering. Any
		// non-zero plugged extra counts as plugged.
		batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

		if (FeatureFlags.isEnabled()) {
			final String batterLevel = prefs.getString("batteryLevel", "20");
			minBatteryLevel = Integer.parseInt(batterLevel);
		}
		Log.w("battery", "min level " + minBatteryLevel);
		// Can call refreshState before the media state is read; the later refreshState and the
		// check on lastStopState apply the final state.
		updateBatteryLevel();

		final boolean powerOnly = prefs.getBoolean("powerOnly", false);
		updatePowerState(powerOnly);

		// One receiver is registered for both actions, and the single unregisterReceiver in
		// onDestroy removes it for both filters.
		registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

		mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		final IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// The media broadcasts carry file: URIs, so without this scheme the filter would not match
		// them.
		mediaFilter.addDataScheme("file");

		registerReceiver(mediaReceiver, mediaFilter);

		noMemoryCard = !mediaMounted;

		refreshState();

		upnpEnabled = prefs.getBoolean("upnp", true);
		natpmpEnabled = prefs.getBoolean("natpmp", true);
		lsdEnabled = prefs.getBoolean("lsd", true);

		downloadCompleteNotification = prefs.getBoolean("download_complete_notification", true);
		downloadCompleteSound = prefs.getBoolean("download_complete_sound", true);
		downloadCompleteVibration = prefs.getBoolean("download_complete_vibration", true);

		// Kept if the package lookup fails; otherwise replaced by the app label and versionName
		// joined with a space.
		String appVer = "aTorrent 2.0";
		try {
			appVer = getPackageManager().getApplicationLabel(
					getPackageManager().getApplicationInfo(getPackageName(), 0))
					+ " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Log.i("appVersion", appVer);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Starts the native session with the stored limits and the version string.
		LibTorrent.instance.SetSession(54312, uploadLimit, downloadLimit, appVer);

		if (FeatureFlags.isEnabled()) {
			// An empty type string skips proxy setup. Types 2 and 4 are raised by one when a user
			// name is given, e.g. type 2 with a user becomes 3.
			final String proxyTypeStr = prefs.getString("proxy_types", "0");
			if (!proxyTypeStr.equals("")) {
				int proxyType = Integer.parseInt(proxyTypeStr);
				final String proxyHost = prefs.getString("proxy_host", "");
				final int proxyPort = Integer.parseInt(prefs.getString("proxy_port", "3128"));
				final String proxyUser = prefs.getString("proxy_user", "");
				final String proxyPass = prefs.getString("proxy_pass", "");

				if ((proxyType == 2 || proxyType == 4) && !proxyUser.equals("")) {
					proxyType += 1;
				}

				if (proxyType != 0 && !proxyHost.equals("")) {
				}
				LibTorrent.instance.SetProxy(proxyType, proxyHost, proxyPort, proxyUser, proxyPass);
			}
		}

		LibTorrent.instance.SetSessionOptions(lsdEnabled, upnpEnabled, natpmpEnabled);

		// The stored string is parsed and handed to the native session as is, with "0" as the
		// default.
		final String maxDownloads = prefs.getString("max_downloads", "0");
		final int maxDownloadsInt = Integer.parseInt(maxDownloads);
		Log.i("testlist", "max downloads " + maxDownloadsInt);
		LibTorrent.instance.SetMaxDownloads(maxDownloadsInt);

		// The encryption policy and level preferences are parsed from strings and passed with
		// preferRc4 to SetPESettings.
		final int inEncPolicy = Integer.parseInt(prefs.getString("in_enc_policy", "0"));
		final int outEncPolicy = Integer.parseInt(prefs.getString("out_enc_policy", "0"));
		final int allowedEncLevel = Integer.parseInt(prefs.getString("allowed_enc_level", "1"));

		final boolean preferRc4 = prefs.getBoolean("prefer_rc4", true);

		LibTorrent.instance.SetPESettings(inEncPolicy, outEncPolicy, allowedEncLevel, preferRc4);
		// paused ends up true only when the session was paused, matching the wasPaused argument
		// that refreshState passes to sendBlockMessage.
		boolean paused = true;
		// This schedules RestoreStateTask at once on a daemon timer and then blocks the calling
		// thread for 2 seconds.
		if (mediaMounted) {
			restoreDownloads(true);
		}

		// Syncing lastStopState here means the next refreshState acts only on a further change.
		lastStopState = isStopRequired();
		if (isStopRequired()) {
			engine.pauseSession();
		} else {
			engine.resumeSession();
			paused = false;
		}
		engine.sendBlockMessage(paused);

		updateNotification();
		if (alwaysShowIcon) {
			// Uses the same id, 78428, as the ongoing notification, so the foreground notification
			// is that one. updateNotification has created the builder when alwaysShowIcon is set.
			startForeground(78428, notificationBuilder.get().build());
		}

		// The feeds are kept where the RSS messages store them.
		final String[] rssUrls = RssUrls.getRssUrls(getPreferences());
		addRssUrls(rssUrls);
	}

	private void addRssUrls(final String[] rssUrls) {
		for (final String url : rssUrls) {
			addRss(url);
		}
	}

	/**
	 * lowBattery flips only when the percentage is strictly past the minimum; equal keeps the
	 * state. Example: level 42 of scale 200 is 21%, so with a minimum of 20 a set lowBattery
	 * clears and refreshState runs.
	 */
	final void updateBatteryLevel() {
		// The battery's current state, from its sticky broadcast.
		batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		batteryLevel = level / (float) scale * 100.0f;
		boolean stateChanged = false;
		if (batteryLevel > minBatteryLevel && lowBattery || batteryLevel < minBatteryLevel && !lowBattery) {
			stateChanged = true;
		}
		if (stateChanged) {
			lowBattery = !lowBattery;
			refreshState();
		}
		Log.w("battery", "level " + batteryLevel + " state changed " + stateChanged);
	}

	/**
	 * A two-letter code sets the language only. Otherwise characters 0–1 are the language and 3–4
	 * the country, so "pt_BR" gives pt with BR. Any other non-default string shorter than 5
	 * characters throws StringIndexOutOfBoundsException. The shared Configuration is changed in
	 * place.
	 */
	void setLanguage(final String language) {
		final Resources resources = this.getResources();
		final DisplayMetrics dm = resources.getDisplayMetrics();
		final Configuration config = resources.getConfiguration();
		if (!language.equals("default")) {
			config.locale = language.length() == 2 ? new Locale(language) : new Locale(language.substring(0, 2),
					language.substring(3, 5));
			resources.updateConfiguration(config, dm);
		} else {
			config.locale = Locale.getDefault();
			resources.updateConfiguration(config, dm);
		}
	}

	/**
	 * With onTimer false the engine restores synchronously on the calling thread.
	 */
	void restoreDownloads(final boolean onTimer) {
		if (onTimer) {
			// Timer(true) runs on a daemon thread, so it does not keep the process alive.
			new Timer(true).schedule(new RestoreStateTask(this), 0);
			try {
				Thread.sleep(2000);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			engine.restoreState();
		}
	}

	/**
	 * The caller must set mediaMounted first. An unmount stops and clears all torrents, and a
	 * mount restores them. This method does not call refreshState.
	 */
	protected void onMediaMounted() {
		noMemoryCard = !mediaMounted;
		if (mediaMounted) {
			restoreDownloads(false);
		} else {
			engine.stopAll();
			engine.clearTorrents();
		}
		Log.i("media", "media mounted: " + mediaMounted);
	}

	final void updateInternetState() {
		noInternet = !internetConnected;
		Log.i("internet", "stopped: " + noInternet);
	}

	/**
	 * Sends what 15 with the info id in arg1 and the DownloadInfo parcel under "di". It reads
	 * clientMessenger directly, and unlike sendToClient a failed send does not clear it.
	 */
	public void sendDownloadInfo(final Torrent downloadInfo, final long queuePosition) {
		final DownloadInfo dInfo = new DownloadInfo(downloadInfo);
		dInfo.setQueuePosition(queuePosition);
		final int downloadId = dInfo.getInfoId();
		final Message message = Message.obtain(null, 15, downloadId, 0);
		message.getData().putParcelable("di", dInfo);
		try {
			clientMessenger.get().send(message);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the manager and sends one status message for the torrent, returning whether the
	 * send succeeded. A finished non-magnet torrent is scanned, announced and saved once, because
	 * the scanned flag then blocks a repeat.
	 */
	final boolean sendTorrentStatus(final int torrentId, final Messenger messenger, final DownloadManager manager) {
		manager.updateStatus();
		final double progress = manager.getProgress();
		final boolean done = manager.isComplete();
		if (done && !manager.isScanned() && !manager.getTorrent().isMagnet()) {
			engine.scanDownloadedFiles(manager.getTorrent().getId());
			manager.setScanned(true);
			notifyDownloadComplete(manager);
			manager.saveResumeData();
			manager.flushCache();
			((aTorrent) getApplication()).getTracker().a(
					new com.google.android.gms.analytics.g().a("TorrentStatus").b("TorrentDownloadComplete")
							.c("sha: " + manager.getTorrent().getInfoHashHex())
							.a(System.currentTimeMillis() - manager.getStartTime()).a());
		}
		// The app-wide flag is written with commit only on the first completion.
		if (!downloadCompleted && done) {
			downloadCompleted = true;
			MainView.getAppPreferences(this).edit().putBoolean("is_download_complite", true).commit();
		}
		// When the current queued file's downloaded bytes equal its length, the queue moves to the
		// next file.
		if (!done && !manager.getTorrent().isMagnet() && manager.isQueueFilesDownloadActive()) {
			final int current = manager.getCurrentQueueFile();
			final long cFileSize = manager.getTorrent().getInfo().getFile(current).getLength();
			final long completedFileBytes = manager.getFilesDownloadInfo()[current];
			// the current queued file is complete, move on to the next one
			if (cFileSize == completedFileBytes) {
				manager.advanceQueue();
			}
		}

		// what 3 carries the torrent id in arg1. A finished torrent sends
		// ProgressScale.getScale() instead of an encoded progress value.
		final Message message = Message.obtain(null, 3, torrentId, manager.isComplete() ? ProgressScale.getScale()
				: ProgressScale.toInt(progress));
		// A magnet sends only its state; a normal torrent also sends peers, trackers, counts,
		// per-file bytes, pieces and speeds.
		if (manager.getTorrent().isMagnet()) {
			message.getData().putInt("download_status", manager.refreshMagnetState());
		} else {
			final int status = manager.getState();
			// Status is read before refreshTorrent, which may save resume data once the manager's
			// countdown has expired.
			refreshTorrent(manager);
			message.getData().putInt("download_status", status);
			message.getData().putParcelableArray("peers", manager.getPeers());
			message.getData().putParcelableArray("trackers", manager.getTrackers());
			message.getData().putInt("peers_count", manager.getPeersCount());
			message.getData().putInt("seeds_count", manager.getSeedsCount());
			message.getData().putLongArray("files_bytes", engine.getTorrent(torrentId).getFilesDownloadInfo());
			message.getData().putInt("connected_peers_count", manager.getConnectedPeersCount());
			message.getData().putInt("connected_seeds_count", manager.getConnectedSeedsCount());
			message.getData().putLong("bytes_uploaded", manager.getBytesUploaded());
			message.getData().putBooleanArray("pieces", manager.getBytePieces());
			message.getData().putBoolean("no_peers", manager.isIdle());
			message.getData().putLong("in", manager.getDownloadSpeed());
			message.getData().putLong("out", manager.getUploadSpeed());
			// The file queue order goes out only while the manager marks the queue dirty.
			if (manager.isQueueDirty()) {
				message.getData().putIntegerArrayList("queue_files_positions", manager.getTorrent().getFileQueueOrder());
			}
			if (manager.isReconnecting()) {
				((aTorrent) getApplication()).getTracker().a(
						new com.google.android.gms.analytics.g().a("TorrentStatus").b("PeerNotFound")
								.c("sha: " + manager.getTorrent().getInfoHashHex()).a());
				// Clearing the flag makes the event report once per reconnect.
				manager.setReconnecting(false);
			}
		}
		boolean success = false;
		try {
			messenger.send(message);
			success = true;
		} catch (final RemoteException e) {
			Log.w("service", "unable send to " + message.arg1 + "progress: " + message.arg2);
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Saves resume data only when the manager's countdown has expired.
	 */
	private void refreshTorrent(final DownloadManager manager) {
		if (manager.isCountdownExpired()) {
			manager.saveResumeData();
		}
	}

	/**
	 * Sent only when the stored status request targets the same torrent id. A send failure clears
	 * the stored request, so later briefs stop.
	 */
	public void sendPeersBrief(final int torrentId, final int peers, final int seeds, final int size) {
		Log.i("peers brief", "id: " + torrentId + ", " + peers + "/" + seeds);
		final Message request = statusRequest.get();
		if (request != null && request.arg1 == torrentId) {
			try {
				final Message message = Message.obtain(null, 9, peers, seeds);
				message.getData().putInt("dhtPeers", size);
				request.replyTo.send(message);
			} catch (final RemoteException e) {
				statusRequest.set(null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The lock on clientMessenger keeps a concurrent reset from racing the send. After a failure
	 * the client is dropped, so later sends do nothing until a client is stored again.
	 */
	void sendToClient(final Message message) {
		synchronized (clientMessenger) {
			final Messenger messenger = clientMessenger.get();
			if (messenger != null) {
				try {
					messenger.send(message);
				} catch (final RemoteException e) {
					clientMessenger.set(null);
					e.printStackTrace();
				}
			}
		}
	}

	public int getDownloadLimit() {
		return downloadLimit;
	}

	/**
	 * Both listener callbacks only set tvpStopped and refresh; the pause or resume happens in
	 * refreshState if the decision flips.
	 */
	@Override
	public void onStart() {
		Log.w("tvp", "stop of tvp true");
		tvpStopped = true;
		refreshState();
	}

	@Override
	public void onFinish() {
		Log.w("tvp", "stop of tvp false");
		tvpStopped = false;
		refreshState();
	}

	/**
	 * Registers the feed natively under the manager's own id, asks for an update at once, and
	 * keeps the manager under that id.
	 */
	public void addRss(final String url) {
		final RssManager rm = new RssManager(url);
		LibTorrent.instance.AddRss(url, rm.getId());
		LibTorrent.instance.UpdateRss(rm.getId(), rm);
		rssManagers.put(rm.getId(), rm);
	}

	/**
	 * Asks for a native update of every stored feed, in SparseArray index order.
	 */
	public void updateRssFeeds(final boolean force) {
		for (int i = 0; i < rssManagers.size(); i++) {
			final RssManager rs = rssManagers.valueAt(i);
			LibTorrent.instance.UpdateRss(rs.getId(), rs);
		}
	}

	/**
	 * Drops the manager locally and then deletes the native feed with the same id.
	 */
	public void deleteRss(final int id) {
		rssManagers.remove(id);
		LibTorrent.instance.DeleteRss(id);
	}

}
