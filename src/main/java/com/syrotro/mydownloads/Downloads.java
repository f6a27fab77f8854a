/*
 * Holds the display values for one list row of DownloadsAdapter: an id string the adapter parses
 * as a database _id, text fields, a progress number and a mode, where mode 1 hides the progress
 * bar.
 */
package com.syrotro.mydownloads;

public class Downloads {

    private String id, title, name, type, size;
    private int prog,mode;

    public Downloads(String id, String title, String name, String type, String size, int prog, int mode) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.type = type;
        this.size = size;
        this.prog = prog;
        this.mode = mode;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name=name;
    }

    public String getType() {
        return type;
    }

    /**
     * Adds a leading space and parentheses, so "2 MB" becomes " (2 MB)".
     */
    public String getSize() {
        return " ("+size+")";
    }

    public int getMode() {
        return mode;
    }

    public String getID() {
        return id;
    }

}
