package com.tellelix.entity;

/**
 * What the game asks to pay for, and the role that pays.
 */
public class MidPayParams {
    public String userId;
    public String orderId;
    public float price;
    public String roleId;
    public String roleName;
    public int roleLevel;
    public int roleVipLevel;
    public int serverId;
    public String serverName;
    public String productId;
    public String productName;
    public String description;
    public int buyCount;
}
