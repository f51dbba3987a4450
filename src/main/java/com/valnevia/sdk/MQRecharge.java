/*
 * A plain holder for one recharge order's fields, filled in by the game; it has no logic of its
 * own.
 */
package com.valnevia.sdk;

/**
 * 充值订单：游戏填写，Entity.MQRecharge转成MidPayParams。
 */
public class MQRecharge {
	public String userId;
	public String orderId;
	public double price;
	public String roleId;
	public String playerName;
	public int playerLevel;
	public int vipLevel;
	public int serverId;
	public String serverName;
	public String productId;
	public String productName;
}
