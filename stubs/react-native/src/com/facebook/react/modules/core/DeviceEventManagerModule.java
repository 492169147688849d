package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's {@code DeviceEventManagerModule}: only its JavaScript event emitter is used.
 */
public class DeviceEventManagerModule {
    /**
     * The JavaScript module that receives device events; {@code ReactContext.getJSModule} records each call.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
