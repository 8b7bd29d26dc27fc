package com.zallalin.activity.data;

/**
 * A music track: its name, its file path and its preview progress in percent.
 */
public class Music {

    private String name;
    private String path;
    private int progress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
