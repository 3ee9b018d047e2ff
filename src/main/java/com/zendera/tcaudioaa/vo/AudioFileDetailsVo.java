/*
 * Holds one file's details as plain fields filled by two constructors. Getters cover what callers
 * read, and setters exist only for title, path, album art path and tag number. The title starts
 * equal to the file name. tagNo stays 0 unless the longer constructor or setTagNo sets it.
 */
package com.zendera.tcaudioaa.vo;

/**
 * One audio file as the lists, the favourites database, the scanner and AudioService pass it
 * around. The title starts as the file name; toString() gives the title shown in a list row.
 */
public class AudioFileDetailsVo {

    private String title;
    private String fileName;
    private String path;
    private String folderPath;
    private long size;
    private String samplingRate;
    private String channelInfo;
    private String albumArtPath;
    private long thumbSize;
    private String playTime;
    private String artist;
    private String album;
    private String genre;
    private long albumId;
    /**
     * Favourite tag number. The tests store and read values such as 1, 2 and 3 through FavoriteDb,
     * and the shorter constructor leaves it at 0.
     */
    private long tagNo;

    public AudioFileDetailsVo() {
    }

    /**
     * The no-argument form leaves every field null or 0. This one sets all fields but tagNo and
     * copies fileName into title, so a null file name also gives a null title and a null toString.
     */
    public AudioFileDetailsVo(String fileName, String path, String folderPath, long size,
            String samplingRate, String channelInfo, String albumArtPath, long thumbSize,
            String playTime, String artist, String album, String genre, long albumId) {
        this.title = fileName;
        this.fileName = fileName;
        this.path = path;
        this.folderPath = folderPath;
        this.size = size;
        this.samplingRate = samplingRate;
        this.channelInfo = channelInfo;
        this.albumArtPath = albumArtPath;
        this.thumbSize = thumbSize;
        this.playTime = playTime;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.albumId = albumId;
    }

    /**
     * Delegates so that both constructors set the same thirteen fields, then adds the tag number.
     */
    public AudioFileDetailsVo(String fileName, String path, String folderPath, long size,
            String samplingRate, String channelInfo, String albumArtPath, long thumbSize,
            String playTime, String artist, String album, String genre, long albumId, long tagNo) {
        this(fileName, path, folderPath, size, samplingRate, channelInfo, albumArtPath, thumbSize,
                playTime, artist, album, genre, albumId);
        this.tagNo = tagNo;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Changes only what getTitle and toString return; fileName keeps the original name.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /** The second line of a list row: the play time. */
    public String getSubtitle() {
        return playTime;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    /**
     * Replaces path alone; fileName and folderPath are not recomputed from it.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public long getSize() {
        return size;
    }

    public String getPlayTime() {
        return playTime;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }

    public void setAlbumArtPath(String albumArtPath) {
        this.albumArtPath = albumArtPath;
    }

    public long getTagNo() {
        return tagNo;
    }

    public void setTagNo(long tagNo) {
        this.tagNo = tagNo;
    }

    @Override
    public String toString() {
        return title;
    }
}
