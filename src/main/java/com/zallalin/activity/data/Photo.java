/*
 * Plain model for an image on disk, holding its file path and its taken time as a long, which
 * PhotoDao fills from the DATA and DATE_TAKEN columns.
 */
package com.zallalin.activity.data;

public class Photo {

    // 图片文件保存路径
    private String path;
    // 拍摄时间
    private long takenDate;

    /* ++++++ 以下是getter and setter ++++++ */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTakenDate() {
        return takenDate;
    }

    public void setTakenDate(long takenDate) {
        this.takenDate = takenDate;
    }
}
