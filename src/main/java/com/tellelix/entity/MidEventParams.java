package com.tellelix.entity;

/**
 * A role event of the game. type: 0 role created, 1 entered game, 2 level changed.
 */
public class MidEventParams {
    public int type;
    public String userId;
    public String roleId;
    public String roleName;
    public int roleLevel;
    public int roleVipLevel;
    public int serverId;
    public String serverName;
    public String roleCreateTime;
    public String currentTime;
}
