package com.zallalin.activity.data;

/**
 * One MediaStore bucket: the path of one of its photos, its id, its name and its photo count.
 */
public class Album {

    private String path;
    private int bucketId;
    private String bucketName;
    private int count;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
