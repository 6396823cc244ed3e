/*
 * Opens one file in another app. It reads the path from the "path" extra and works out a MIME type
 * from the file extension. It then builds an ACTION_VIEW intent carrying either a FileProvider URI
 * or a plain file URI. On success the activity finishes; if no app can handle the intent, it posts
 * a NoViewerAppRunnable with the extension.
 */
package com.torlatra.torrent.ClientService;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.torlatra.torrent.MainView;
import com.torlatra.torrent.prof.R;

import java.io.File;
import java.util.Locale;

public class OpenSingleFileActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			// 1 selects the dark theme
			if (MainView.themeMode == 1)
				setTheme(R.style.Theme_aTorrent_Dark_Dialog);
			else
				setTheme(R.style.Theme_aTorrent_Light_Dialog);
			
			super.onCreate(savedInstanceState);
			setVisible(false);
			
			String path = null;
			
			if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("path"))
				path = getIntent().getStringExtra("path");

			// Without a path there is nothing to open, so the activity closes without showing
			// anything.
			if (path == null) {
				this.finish();
				return;
			}
			
			final Handler handler = new Handler();
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final String extension;
			String mimeType;
			// The extension is the text after the last dot of the file's own name, lowercased with
			// Locale.US: "Film.MKV" gives "mkv". With no dot there, both extension and type stay null.
			int lastDot = path.lastIndexOf('.');
			// Comparing against the last slash ignores dots in directory names: in "/dl/a.b/file"
			// the last dot is at 5 and the last slash at 7, so there is no extension.
			if (lastDot > path.lastIndexOf('/')) {
				extension = path.substring(lastDot+1).toLowerCase(Locale.US);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				if (mime.hasExtension(extension))
					mimeType = mime.getMimeTypeFromExtension(extension);
				else
					mimeType = null;
			} else {
				extension = null;
				mimeType = null;
			}

            Uri fileuri;

            File file = new File(path);

            // Files under the app's external "allfiles" directory are shared through the FileProvider
            String allfilesroot = getExternalFilesDir(null)+"/allfiles";
            if(file.getParent().contains(allfilesroot)) {
                fileuri = FileProvider.getUriForFile(getApplicationContext(), "com.torlatra.torrent.fileprovider", file);
            }else{
                fileuri=Uri.fromFile(file);
            }


            Log.d("fileuri", fileuri.toString());
			if (extension != null && extension.equals("flac")) {
				intent.setDataAndType(fileuri, "audio/flac");
			} else if (extension != null && extension.equals("fb2")) {
				intent.setDataAndType(fileuri, "text/*");
			} else if (mimeType != null)
				intent.setDataAndType(fileuri, mimeType);
			else
				intent.setDataAndType(fileuri, "*/*");
			try {

				// Грант на доступ к файлу для приложения-вьювера
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
				finish();				
			} catch (ActivityNotFoundException e) {
				// Posting through the handler runs the runnable after onCreate returns; the
				// activity is not finished on this path, and extension may be null here.
				handler.post(new NoViewerAppRunnable(this, this, extension));			
			}
		}
	};
