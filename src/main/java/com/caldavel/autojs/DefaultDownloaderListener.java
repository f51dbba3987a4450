/*
 * Console fallback for DownloaderListener: it prints each status message, progress value, success
 * notice and error text to standard output.
 */
package com.caldavel.autojs;

public class DefaultDownloaderListener implements DownloaderListener {

    @Override
    public void updateGui(String msg) {
        // 将消息打印在控制台
        System.out.println(msg);
    }

    @Override
    public void updateProgress(ProgressInfo info) {
        // Prints getProgress with two decimals and a percent sign.
        System.out.println("更新进度：" + String.format(" %.2f%%", info.getProgress()));
    }

    @Override
    public void downloadSuccess() {
        System.out.println("下载成功");
    }

    @Override
    public void downloadError(String msg) {
        System.out.println("ErrorMSG:" + msg);
    }

}
