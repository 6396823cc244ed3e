/*
 * Opens one downloaded file, named by the "path" extra, in another app with an ACTION_VIEW intent,
 * then finishes. Without a path it finishes at once. The MIME type comes from the file extension,
 * and the URI comes from FileProvider or is a plain file URI, depending on the folder. An event is
 * logged whether or not the open succeeds. If no app can open the file, the activity is not
 * finished and instead posts OpenFileRunnable with the extension.
 */
package com.torlatra.torrent.prof.ClientService;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.torlatra.torrent.prof.MainView;
import com.torlatra.torrent.prof.R;
import com.torlatra.torrent.prof.aTorrent;

import java.io.File;
import java.util.Locale;

public class OpenSingleFileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MainView.themeMode == 1) {
            setTheme(R.style.Theme_aTorrent_Dark_Dialog);
        } else {
            setTheme(R.style.Theme_aTorrent_Light_Dialog);
        }

        super.onCreate(savedInstanceState);
        // The activity stays hidden; it only starts the viewer or hands off to OpenFileRunnable.
        this.setVisible(false);
        String path = null;

        if ((this.getIntent() != null)&&(this.getIntent().getExtras() != null)&&(this.getIntent().getExtras().containsKey("path"))) {
            path = this.getIntent().getStringExtra("path");
        }

        if (path == null) {
            finish();
            return;
        }

        // The handler is created on the main thread during onCreate, so a posted runnable runs
        // after onCreate returns.
        final Handler handler = new Handler();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer run in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String extension = null;
        String mimetype = null;

        // The extension is taken after the last dot of the file's own name and lower-cased with a
        // fixed locale. For example, "/d/Song.FLAC" gives "flac"; "/d.x/README" has none.
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > path.lastIndexOf('/')) {
            extension = path.substring(dotIndex+1).toLowerCase(Locale.US);
            MimeTypeMap map = MimeTypeMap.getSingleton();
            if (map.hasExtension(extension)){
                mimetype = map.getMimeTypeFromExtension(extension);
            }
        }

        File file = new File(path);
        Uri fileUri = null;
        // Files whose parent path contains the app's external files folder plus "/allfiles" get a
        // content URI from FileProvider. The authority string must match the provider declared for
        // the app. Any other path uses a plain file URI.
        if (file.getParent().contains(this.getExternalFilesDir(null)+"/allfiles")) {
            fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.torlatra.torrent.prof.fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        Log.d("fileuri", fileUri.toString());

        if ((extension != null)&&extension.equals("flac")) {
            intent.setDataAndType(fileUri, "audio/flac");
        } else if ((extension != null)&&extension.equals("fb2")) {
            intent.setDataAndType(fileUri, "application/fb2");
        } else if (mimetype != null) {
            intent.setDataAndType(fileUri, mimetype);
        } else {
            intent.setDataAndType(fileUri, "*/*");
        }

        try {
            // grant the viewer read access to the content URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivity(intent);
            // #analytics
            final aTorrent app = (aTorrent)this.getApplication();
            app.getTracker().a(new com.google.android.gms.analytics.g()
                    .a("FileOpen")
                    .b("isOpen")
                    .c("file: "+path)
                    .a());

            finish();
        } catch (ActivityNotFoundException ex) {
            // #analytics
            final aTorrent app = (aTorrent)this.getApplication();
            app.getTracker().a(new com.google.android.gms.analytics.g()
                    .a("FileOpen")
                    .b("isNotOpen")
                    .c("file: "+path)
                    .a());

            // OpenFileRunnable receives this activity along with the extension, which may be null.
            handler.post(new OpenFileRunnable(this, this, extension));
        }
    }
}
