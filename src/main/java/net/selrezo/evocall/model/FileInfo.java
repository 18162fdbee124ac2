/*
 * Holds a file's name and size as Gson fills them from JSON; a missing field stays null or 0.
 */
package net.selrezo.evocall.model;

/**
 * Gson model of GET /api/native/files/{id}/info.
 */
public class FileInfo {

    private String filename;

    private long size;

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }
}
