/*
 * Gives a read-only view of the channel remark JSON. Each getter reads one key with optString, so
 * a missing key yields an empty string. Some keys differ from the getter names, e.g. getServer_id
 * reads service_id and getToken reads super_token.
 */
package com.caldavel.gmsupersdk.base;

import org.json.JSONObject;

/**
 * 渠道所知的当前登录用户与角色（来自 SuperHelper 的 remark）
 */
public class GMInfo {
    private final JSONObject remark;

    /**
     * Package-private, so only code in this package can create one, as GMHelper.getInfo does.
     */
    GMInfo(JSONObject remark) {
        this.remark = remark;
    }

    public String getGame_id() {
        return remark.optString("game_id");
    }

    public String getPlatform_id() {
        return remark.optString("platform");
    }

    public String getServer_id() {
        return remark.optString("service_id");
    }

    public String getServer_name() {
        return remark.optString("service_name");
    }

    public String getSuper_user_id() {
        return remark.optString("super_user_id");
    }

    /** 渠道的角色id（super_role_id） */
    public String getRole_id() {
        return remark.optString("super_role_id");
    }

    /** 游戏自己的角色id */
    public String getCp_role_id() {
        return remark.optString("cp_role_id");
    }

    public String getRole_name() {
        return remark.optString("role_name");
    }

    public String getRole_level() {
        return remark.optString("role_level");
    }

    public String getToken() {
        return remark.optString("super_token");
    }
}
