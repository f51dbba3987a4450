/*
 * Holds write-only request parameters for the activity server. With no getters, its values are
 * read only by reflective JSON serialization, which uses the field names as keys.
 */
package com.caldavel.gmsupersdk.newsocket;

/**
 * 发给活动服务器的请求参数，以 JSON 发送。
 */
public class MessageData {
    private String uid;
    private String serviceId;
    private String gameId;
    private String superUserId;
    /**
     * An int, so it is 0 until setCommandId is called.
     */
    private int commandId;
    private String devicesInfo;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setSuperUserId(String superUserId) {
        this.superUserId = superUserId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public void setDevicesInfo(String devicesInfo) {
        this.devicesInfo = devicesInfo;
    }
}
