/*
 * Application subclass that keeps a static reference to itself and creates an empty list of audio
 * file details in onCreate, before any activity runs.
 */
package com.zendera.tcaudioaa;

import android.app.Application;

import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.util.ArrayList;

public class TcAudioApplication extends Application {

    private static TcAudioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // A new empty list each time onCreate runs.
        audioFiles = new ArrayList<AudioFileDetailsVo>();
    }

    public String defaultLabel = "fixed string";

    /** Audio files held by the application. */
    public ArrayList<AudioFileDetailsVo> audioFiles;


}
