package com.tellelix.config;

/**
 * Device info of the Mid layer, cached under "mid_config_info", and the forum address from the
 * game config (empty when the game has no forum).
 */
public class MidConfig {
    public String mac;
    public String idfa;
    public String udid;
    public String oaid;
    public String forumUrl;
}
