/*
 * Posts a link to a short-link service on its own thread and hands the text reply back through a
 * Handler. run() sends the form fields m (the link) and format=text, reads the whole reply into
 * one string, and sends a Message whose data bundle holds "link" (the reply) and "id" (from the
 * constructor). LinkResultHandler reads those same two keys. If no reply arrives or anything
 * throws, nothing is sent.
 */
package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

final class CreateLinkThread extends Thread {
    final String link;
    /**
     * Returned with the reply under "id", so the receiver can tie the result to the item it was
     * made for.
     */
    final int id;
    final Handler resultHandler;
    /** The short-link service; a setting names it. */
    final String serviceUrl;

    CreateLinkThread(String link, int id, Handler resultHandler, String serviceUrl) {
        this.link = link;
        this.id = id;
        this.resultHandler = resultHandler;
        this.serviceUrl = serviceUrl;
    }

    @Override
    public void run() {
        // prepare() gives this thread a message queue. The looper is quit before the loop() call at
        // the end, so loop() returns and the thread ends.
        Looper.prepare();
        HttpClient httpclient = new DefaultHttpClient();
        // Limits only the time to open the connection, to 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
        try {
            HttpPost httppost = new HttpPost(serviceUrl);
            Log.i("newlink", link);
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("m", link));
            pairs.add(new BasicNameValuePair("format", "text"));
            httppost.setEntity(new UrlEncodedFormEntity(pairs));
            HttpResponse response = httpclient.execute(httppost);
            // When this check fails or an exception occurs, no message is sent, so the receiver
            // never hears back for this id.
            if (response != null) {
                InputStream in = response.getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a reply of several lines is joined into one
                // string with no separators.
                while((line = rd.readLine()) != null){
                    sb.append(line);
                }
                in.close();
                Log.i("newlink", "in!=null: " + sb.toString());
                // obtain() reuses a pooled message; getData() creates its bundle when it has none.
                Message msg = Message.obtain();
                Bundle b = msg.getData();
                b.putString("link" , sb.toString());
                b.putInt("id", id);
                resultHandler.sendMessage(msg);
            }
        } catch(Exception e)  {
            e.printStackTrace();
            Log.e("newlink", "Error:/n" + e.toString());
        }

        Looper.myLooper().quit();
        Looper.loop();
    }

}
