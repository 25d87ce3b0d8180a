/*
 * Shows and hides one shared progress dialog through a static field.
 */
package com.talvitia.sushipass.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.talvitia.sushipass.R;

public class ProgressSpinner {
    private static ProgressDialog pd;
    
    public static void showIndicator(Context context){
    	pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        final String message = context.getString(R.string.application_progress_message);
        pd.setMessage(message);
        pd.show();
    }
    
    public static void doneIndicator(){
    	try {
    		// If this is called before any showIndicator, pd is null and the exception is
    		// swallowed.
    		pd.dismiss();
    	} catch (Exception e) {}
    }
}
