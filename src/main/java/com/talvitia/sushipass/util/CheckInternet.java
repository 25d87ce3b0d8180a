/*
 * Runs a DNS lookup of google.com off the main thread as a connectivity probe. doInBackground
 * returns false when the lookup throws and true otherwise, and onPostExecute only logs the result
 * under the context's class name.
 */
package com.talvitia.sushipass.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;

public class CheckInternet extends AsyncTask<Void, Void, Boolean> {
    Context context;

    public CheckInternet(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            InetAddress addr = InetAddress.getByName("google.com");
            if (addr.equals(""))
                return false;

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Log.e(context.getClass().getName(), "Success= " + success);
    }
}
