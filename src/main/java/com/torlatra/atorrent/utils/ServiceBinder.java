package com.torlatra.atorrent.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.torlatra.torrent.prof.ClientService.InvisibleActivity;

import java.io.File;
import java.util.Locale;

/**
 * The link to the outside player app: plays a download's files in it, and relays the player's start and finish
 * broadcasts to a listener (the service pauses downloads while the player runs). A missing player app makes the
 * play calls throw ActivityNotFoundException.
 */
public class ServiceBinder
{
  static final String PLAYER = "com.torlatra.tvp";
  static final String ACTION_STARTED = PLAYER + ".STARTED";
  static final String ACTION_FINISHED = PLAYER + ".FINISHED";
  private static final String[] MEDIA = { "mp4", "m4v", "mkv", "avi", "mov", "wmv", "flv", "webm", "mpg", "mpeg",
      "3gp", "ts", "mp3", "m4a", "ogg", "flac", "wav", "aac" };

  /** The file last chosen for streaming. */
  public static String streamPath;

  private static BroadcastReceiver receiver;

  public static void bind(Context context, final StartStopListener listener)
  {
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        if (ACTION_STARTED.equals(intent.getAction())) listener.onStart();
        else listener.onFinish();
      }
    };
    IntentFilter filter = new IntentFilter(ACTION_STARTED);
    filter.addAction(ACTION_FINISHED);
    context.registerReceiver(receiver, filter);
  }

  public static void unbind(Context context)
  {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  /** Plays the whole download of the given .torrent. */
  public static void playTorrent(Context context, String torrentPath)
  {
    playFile(context, torrentPath, null);
  }

  /** Plays one file (its path within the download) of the given .torrent. */
  public static void playFile(Context context, String torrentPath, String file)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setPackage(PLAYER);
    intent.setDataAndType(Uri.fromFile(new File(torrentPath)), "application/x-bittorrent");
    if (file != null)
      intent.putExtra("file", file);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /** Streams a file of a download while it is still downloading; without the player, offers it in the store. */
  public static void startStream(Context context, String path)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setPackage(PLAYER);
    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      context.startActivity(new Intent(context, InvisibleActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  /** A video or audio file, judged by its extension. */
  public static boolean isPlayable(String path)
  {
    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    for (String m : MEDIA)
      if (m.equals(ext)) return true;
    return false;
  }

  public static boolean isStreamable(String path)
  {
    return isPlayable(path);
  }
}
