/*
 * Holds login parameters for the chat connection. It shares its simple name with
 * newsocket.MessageData, so an import must name the right package.
 */
package com.caldavel.gmsupersdk.service;

/**
 * 聊天长连接的登录参数：用户、游戏、令牌与消息号
 */
public class MessageData {
    private String userId;
    private String gameId;
    private String token;
    /**
     * Has a setter but no getter, so it can be read back only by reflection, such as a JSON
     * serializer.
     */
    private int commandId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }
}
