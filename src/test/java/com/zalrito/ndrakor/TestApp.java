package com.zalrito.ndrakor;

import com.facebook.soloader.SoLoader;

// Robolectric runs this in place of App: SoLoader has no native library folder there
public class TestApp extends App {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
