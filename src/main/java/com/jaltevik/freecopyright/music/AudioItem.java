package com.jaltevik.freecopyright.music;

/**
 * One track of a playlist: the URL of its audio file, its title, its description and its licence
 * type (see AudioItemLoader.LoadCallback.onLicense).
 */
public class AudioItem {

    public final String file;
    public final String title;
    public final String description;
    public final int type;

    public AudioItem(String file, String title, String description, int type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
