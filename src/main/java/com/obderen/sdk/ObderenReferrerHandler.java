package com.obderen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Handles messages received from INSTALL_REFERRER Intent broadcast by Google Play
 * due to an app install.
 */
public class ObderenReferrerHandler extends BroadcastReceiver {
    /**
     * Not used in this class; prefix matching goes through REFERRER_PATTERN.
     */
    private static final String OBDEREN_REFERRER_PREFIX = "OBDEREN";
    private static final String TAG = "obderen.ReferrerHandler";

    /**
     * Used with matches(), so the whole value must fit: "OBDEREN123" passes, while "OBDEREN",
     * "obderen123" and "OBDEREN12x" fail.
     */
    private static final Pattern REFERRER_PATTERN = Pattern.compile("OBDEREN[0-9]+");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            ObderenLogger.d(TAG, "Not processing install further. This is not the INSTALL_REFERRER intent.");
            return;
        }

        try {
            Bundle extras = intent.getExtras();

            if (extras == null) {
                ObderenLogger.d(TAG, "Not processing install further.  Referrer is not available.");
            } else {
                // A missing "referrer" extra gives null here, which parseObderenReferrerId turns
                // into null without parsing.
                String obderenClickId = parseObderenReferrerId(extras.getString("referrer"));

                if (obderenClickId == null) {
                    ObderenLogger.d(TAG, "Not processing install further. We're not processing an Obderen referrer.");
                } else {

                    ObderenLogger.d(TAG, "I'm an Obderen referrer");

                    // With no network the click ID is only logged and dropped; nothing keeps it
                    // for a later retry.
                    if (ConnectivityChecker.isNetworkAvailable(context)) {
                        ObderenLogger.d(TAG, "Starting ObderenReferrerService");
                        Intent service = new Intent(context, ObderenReferrerService.class);
                        service.putExtra(ObderenReferrerService.EXTRA_OBDEREN_REFERRER, obderenClickId);
                        context.startService(service);
                    } else {
                        ObderenLogger.d(TAG, "There is no active network connection.");
                    }
                }
            }

        } catch (Exception e) {
            ObderenLogger.e(TAG, e.getMessage());
        }

    }

    private String parseObderenReferrerId(String extra) {
        if (extra == null) {
            return null;
        }

        String obderenClickId = null;

        try {
            // Decoding comes first, so an encoded query such as "a%3Db%26c%3DAPPIA42" becomes
            // "a=b&c=OBDEREN42" before the split on "&".
            obderenClickId = URLDecoder.decode(extra, "UTF-8");

            /*
             * If we already have an obderen click ID, then keep it.
             * If not, let's see if we can parse one from the query string.
             */
            if ((obderenClickId.contains("=") || !isValidObderenClickId(obderenClickId))) {
                List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

                Scanner scanner = new Scanner(obderenClickId).useDelimiter("&");
                // Reset before parsing, so if no parameter value matches, or parsing throws, the
                // method returns null rather than the decoded raw string.
                obderenClickId = null;
                URLEncodedUtils.parse(queryParams, scanner, "UTF-8");

                for (NameValuePair pair : queryParams) {
                    ObderenLogger.d(TAG, String.format("Query Param Name = %s Value = %s", pair.getName(), pair.getValue()));

                    // Parameter names are ignored; the first value that matches the pattern wins,
                    // and later matches are skipped.
                    if (isValidObderenClickId(pair.getValue())) {
                        obderenClickId = pair.getValue();
                        break;
                    }
                }
            }

            if (obderenClickId != null) {
                ObderenLogger.i(TAG, "Found referrer: " + obderenClickId);
            }
        } catch (Exception e) {
            ObderenLogger.e(TAG, e.getMessage());
        }

        return obderenClickId;
    }

    /**
     * Determine if an obderen click ID is well-formed and valid. Right now we only check if it
     * matches the format APPIAXXXXXXXX... where X is any digit.
     */
    private static boolean isValidObderenClickId(String obderenClickId) {
        if (obderenClickId == null) {
            return false;
        }

        Matcher matcher = REFERRER_PATTERN.matcher(obderenClickId);
        return matcher.matches();
    }
}
