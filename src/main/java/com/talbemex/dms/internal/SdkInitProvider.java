/*
 * getAppContext reads what CameraInitProvider.onCreate stored; before that, instance is null and
 * the call throws.
 */
package com.talbemex.dms.internal;

import android.content.Context;

import com.eldazo.scanm.service.wrapper.camera.CameraInitProvider;

/**
 * The reader SDK's name for the provider that keeps the application context.
 */
public class SdkInitProvider extends CameraInitProvider {

    public static Context getAppContext() {
        return instance.context;
    }
}
