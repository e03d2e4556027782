/*
 * Application object that, when the process starts, stores itself in a static field, creates the
 * DatabaseOper, initialises HttpContext and records the locale's language code.
 */
package com.dordenor.teachrec.ui;

import android.app.Application;

import com.dordenor.teachrec.data.DatabaseOper;
import com.dordenor.teachrec.net.http.HttpContext;

/**
 * Application
 */

public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    private DatabaseOper dbOper;
    private String language;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dbOper = new DatabaseOper(this);
        // Runs before any activity is created, so BaseActivity and BaseFragment can rely on
        // HttpContext.getInstance.
        HttpContext.init(getApplicationContext());
        language = getResources().getConfiguration().locale.getLanguage();
    }

    public DatabaseOper getDataOper() {
        if(dbOper == null) {
            dbOper = new DatabaseOper(this);
        }
        return dbOper;
    }

    public String getLanguage() {
        // Once set, the value is kept, so a locale change while the process runs is not picked up
        // here.
        if(language == null) {
            language = getResources().getConfiguration().locale.getLanguage();
        }
        return language;
    }

}
