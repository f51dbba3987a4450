/*
 * Callbacks a Downloader uses to report status text, progress, success and failure.
 */
package com.caldavel.autojs;

public interface DownloaderListener {

    /**
     * 更新Gui
     */
    void updateGui(String msg);

    /**
     * 更新进度
     */
    void updateProgress(ProgressInfo progressInfo);

    /**
     * 下载成功
     */
    void downloadSuccess();

    /**
     * 下载失败
     */
    void downloadError(String msg);

}
