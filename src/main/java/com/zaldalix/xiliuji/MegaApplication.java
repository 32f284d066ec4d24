package com.zaldalix.xiliuji;

import com.zaltador.android.CokeApplication;
import com.zaldalix.xiliuji.processor.BootService;

/**
 * The manifest's application. CokeApplication keeps the instance that getApplication() returns
 * and sets up the image loader; this class then starts the boot sync (favourite schools, and the
 * letter service for a logged-in user).
 */
public class MegaApplication extends CokeApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        BootService.startActionBoot(this);
    }
}
