package com.syroro.mobilem8.nativeapp.shake;

/** Hears each shake that ShakeDetectActivity detects. */
public interface ShakeDetectActivityListener {
    void shakeDetected();
}
