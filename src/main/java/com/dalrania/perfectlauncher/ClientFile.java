package com.dalrania.perfectlauncher;

/**
 * One game file from the files list: its name, expected size in bytes, path relative to the
 * client's data folder (the file name included) and download URL.
 */
public class ClientFile {

    private final String name;
    private final long size;
    private final String path;
    private final String url;

    public ClientFile(String name, long size, String path, String url) {
        this.name = name;
        this.size = size;
        this.path = path;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }
}
