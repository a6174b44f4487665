package com.jaltevik.freecopyright.music;

/** A track that AudioItemLoader has in the audio cache: its URL and the path of its file. */
public class LoadResult {

    public final String uri;
    public final String path;

    public LoadResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
