/*
 * Holds a fixed total and done count; getProgress gives done as a percentage of total, e.g. 30 of
 * 120 gives 25.0.
 */
package com.caldavel.autojs;

public class ProgressInfo {

    private final int total;
    private final int done;

    public ProgressInfo(int total, int done) {
        this.total = total;
        this.done = done;
    }

    /**
     * 已下载的百分比
     */
    public double getProgress() {
        return done * 100.0 / total;
    }

}
