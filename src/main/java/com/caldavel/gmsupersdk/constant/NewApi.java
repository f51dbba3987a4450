package com.caldavel.gmsupersdk.constant;

/**
 * The page index of an order, and the addresses of the servers and pages that the SDK talks to.
 * Each address is a setting: the system property named by its key, or the SDK's own address when
 * the property is not set, so a run can point every server at another host.
 */
public class NewApi {
    /** Page index under which the web pages ask for an order ("go_to_index_action" 25). */
    public static final int ORDER_INDEX = 25;

    /** Chat server: the first socket, which authenticates the user. */
    public static String chatAuthUrl() {
        return setting("sdk.chat.auth.url", "wss://chat-room.example:21003");
    }

    /** Chat server: the second socket, which carries the messages. */
    public static String chatRoomUrl() {
        return setting("sdk.chat.room.url", "wss://chat-room.example:21002");
    }

    /** The group chat page that ChatQPDialog shows. */
    public static String chatPageUrl() {
        return setting("sdk.chat.page.url", "https://chat-bubble.example");
    }

    /** Activity server of NewWebSocketService. */
    public static String activitySocketUrl() {
        return setting("sdk.activity.socket.url", "ws://websocket.example:9999");
    }

    /** Ad-info API of ShowOpenLocalAdsDialog. */
    public static String adsApiUrl() {
        return setting("sdk.ads.api.url", "https://api.ads.example");
    }

    /** The GM store pages, one path for each FunctionType. */
    public static String gmStoreUrl() {
        return setting("sdk.gm.store.url", "https://gm-store.example");
    }

    /** The Mid server that MidSdk reports game steps and devices to. */
    public static String midServerUrl() {
        return setting("sdk.mid.server.url", "https://mid-server.example");
    }

    private static String setting(String key, String address) {
        return System.getProperty(key, address);
    }
}
