package com.pribezo;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own, such as the API request
 * objects that read their credentials from string resources.
 */
public class App extends Application {
    private static Context _context;

    @Override
    public void onCreate() {
        super.onCreate();
        _context = getApplicationContext();
    }

    public static Context getContext() {
        return _context;
    }
}
