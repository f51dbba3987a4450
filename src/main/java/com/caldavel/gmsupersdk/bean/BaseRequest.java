/*
 * Write-only holder for user, role, server and device fields. It has no getters, so its values are
 * read only through reflection, such as a Gson-based serializer. With Gson, each JSON key is the
 * field name exactly as spelled, e.g. MD5 and devicesInfo, and unset string fields are left out.
 */
package com.caldavel.gmsupersdk.bean;

/**
 * 聊天页面 getSuperUserInfo 所需的用户、角色与设备信息（转成 JSON 后 Base64 交给页面）
 */
public class BaseRequest {
    /**
     * The int ids default to 0, so a Gson serializer always includes them, even when they were
     * never set.
     */
    private int gameId;
    private int platformId;
    private String serviceId;
    private String serviceName;
    private String userId;
    private String roleIdPublish;
    private String roleId;
    private String roleName;
    private String packageName;
    private String devicesInfo;
    private String sdkVersion;
    private String deviceName;
    private String osType;
    private String systemVersion;
    private String MD5;
    private String token;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoleIdPublish(String roleIdPublish) {
        this.roleIdPublish = roleIdPublish;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDevicesInfo(String devicesInfo) {
        this.devicesInfo = devicesInfo;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setMD5(String MD5) {
        this.MD5 = MD5;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
