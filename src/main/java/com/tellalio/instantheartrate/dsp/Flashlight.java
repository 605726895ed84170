package com.tellalio.instantheartrate.dsp;

import java.lang.reflect.Method;

/**
 * Switches the torch LED through the platform's hardware service, where the platform offers
 * setFlashlightEnabled; elsewhere it does nothing and the camera's torch parameter serves.
 */
public class Flashlight {

    public void setFlashlightEnabled(boolean enabled) {
        try {
            Object binder = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "hardware");
            Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
            Object service = stub.getMethod("asInterface", android.os.IBinder.class).invoke(null, binder);
            Method set = service.getClass().getMethod("setFlashlightEnabled", boolean.class);
            set.invoke(service, enabled);
        } catch (Exception e) {
        }
    }
}
