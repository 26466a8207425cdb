/*
 * Keeps a static reference to the running Application, set in onCreate. It also creates one Volley
 * request queue on first use, and every request goes through that queue via addToRequestQueue.
 */
package com.brideren.app.Helper;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: it holds the one Volley request queue of the app.
 */
public class XuberApplication extends Application {
    private static XuberApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs, so it must not be called before the
        // Application is created.
        mInstance = this;
    }

    public static synchronized XuberApplication getInstance() {
        return mInstance;
    }

    /**
     * The request queue, made from the application context when first needed.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue holds no Activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
