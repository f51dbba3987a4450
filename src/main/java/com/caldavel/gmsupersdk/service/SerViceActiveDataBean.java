/*
 * Read-only model of an activity-server push; with no setters or constructor, it is filled by
 * reflection.
 */
package com.caldavel.gmsupersdk.service;

/**
 * 活动服务器推送的数据：code 为 200 时有效，commandId 区分消息类型，data 为活动内容。
 */
public class SerViceActiveDataBean {
    /**
     * The getters never check this value; callers test it for 200 before using data.
     */
    private int code;
    private int commandId;
    /**
     * Stays null when the push carries no data object.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public int getCommandId() {
        return commandId;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;
        // 跑马灯/弹幕文案，可含 html
        private String giftWriting;
        // 0 未领取
        private int isGetGift;
        // 1 可点击
        private int onclick;
        // 跑马灯显示秒数
        private int num;

        public String getUrl() {
            return url;
        }

        public String getGiftWriting() {
            return giftWriting;
        }

        public int getIsGetGift() {
            return isGetGift;
        }

        public int getOnclick() {
            return onclick;
        }

        public int getNum() {
            return num;
        }
    }
}
