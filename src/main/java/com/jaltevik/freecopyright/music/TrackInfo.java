package com.jaltevik.freecopyright.music;

/** What is known of a track: tags read from its file and what the loader reported. */
public class TrackInfo {
    public String author;
    public String license;
    public String sourceUrl;
    public String artist;
    public String album;
    public String genre;
}
