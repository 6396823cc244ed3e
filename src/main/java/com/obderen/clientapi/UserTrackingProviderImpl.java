/*
 * Sends tracking data through tasks that receive this object and its HTTP helpers. sendUserData
 * starts a UserDataTask and returns without reading any result. sendEventData starts an
 * EventDataTask, then calls get and returns its result as a String.
 */
package com.obderen.clientapi;

import com.obderen.sdk.ObderenLogger;

public class UserTrackingProviderImpl extends HttpCommBase implements
        UserTrackingProvider {
    private static final String TAG = "obderen.clientapi";

    @Override
    public void sendUserData(String url, ObderenHttpApiParameters params) {
        UserDataTask task = new UserDataTask(this);
        task.execute(url, params);
    }

    @Override
    public String sendEventData(String url, ObderenHttpApiParameters params) {
        EventDataTask eventDataTask = new EventDataTask(this);
        eventDataTask.execute(url, params);
        String eventResult = "";
        try {
            // If get throws, the error is logged and the empty default is returned; a null result
            // from get is returned as null.
            eventResult = (String) eventDataTask.get();
        } catch (Exception ex) {
            ObderenLogger.e(TAG, "Connection to " + url + " failed with error: "
                    + ex);
        }
        return eventResult;
    }

    private static boolean appOpenPosted = false;

}
