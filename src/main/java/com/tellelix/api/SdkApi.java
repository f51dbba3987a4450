/*
 * Holds the single SdkConfig that every part of the SDK reads, so a value written to it is seen by
 * every reader.
 */
package com.tellelix.api;

public class SdkApi {

    private static final SdkConfig config = new SdkConfig();

    public static SdkConfig getConfig() {
        return config;
    }
}
