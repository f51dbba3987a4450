package com.tellelix.api;

/**
 * Settings the SDK reads at run time.
 */
public class SdkConfig {

    /**
     * Address of the mini-games page; when unset the hover menu has no mini-games item.
     */
    public String miniGamesUrl;
}
