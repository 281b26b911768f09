package com.syroro.mobilem8.nativeapp.bk;

import android.app.Application;

import com.fiksu.asotracking.FiksuTrackingManager;

public class FiksuInitializer extends Application {

    @Override
    public void onCreate() {
        // Application.onCreate runs once per process, before any activity is created.
        FiksuTrackingManager.initialize(this);
    }

}
