package com.zendera.tcaudioaa;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.util.List;

/**
 * Binder interface of AudioService. The service runs in the app's own process, so a client gets
 * the service's Stub itself back from asInterface and calls it directly.
 */
public interface AudioService2 {

    int getErrorCode() throws RemoteException;
    boolean isEqualizerEnabled() throws RemoteException;
    void play() throws RemoteException;
    void setSpeed(float speed) throws RemoteException;
    void setPlayMode(int mode) throws RemoteException;
    void startPlayback(int mode, long startPosition, boolean modeModify, float pitch, double tempo, String loopArea) throws RemoteException;
    void seekTo(long startPosMs) throws RemoteException;
    void setLoopRange(long startPosMs, long endPosMs) throws RemoteException;
    void setPlaylist(List<AudioFileDetailsVo> audioFileList) throws RemoteException;
    void setShuffle(boolean shuffle) throws RemoteException;
    List<AudioFileDetailsVo> getPlaylist() throws RemoteException;
    void setVolume(float pitch) throws RemoteException;
    void removeTrack(int index) throws RemoteException;
    void setFadeDuration(long startPosMs) throws RemoteException;
    void setLooping(boolean loopState) throws RemoteException;
    int getCurrentIndex() throws RemoteException;
    void setStartPosition(long startPosUs) throws RemoteException;
    boolean hasTrack(int index) throws RemoteException;
    void setEqualizerPreset(int preset) throws RemoteException;
    boolean isPaused() throws RemoteException;
    void stop() throws RemoteException;
    void pause() throws RemoteException;
    void resume() throws RemoteException;
    void skipToNext() throws RemoteException;
    void skipToPrevious() throws RemoteException;
    long getDuration() throws RemoteException;
    long getPosition() throws RemoteException;
    void release() throws RemoteException;
    boolean isBuffering() throws RemoteException;
    boolean isReady() throws RemoteException;
    boolean isMuted() throws RemoteException;
    void fastForward() throws RemoteException;
    void rewind() throws RemoteException;
    float getSpeed() throws RemoteException;
    void clearPlaylist() throws RemoteException;
    void reset() throws RemoteException;
    float getVolume() throws RemoteException;
    long getBufferedPosition() throws RemoteException;
    long getBufferedDuration() throws RemoteException;
    int getAudioSessionId() throws RemoteException;
    void cancelSleepTimer() throws RemoteException;
    boolean isSeekable() throws RemoteException;

    abstract class Stub extends Binder implements AudioService2 {

        public static AudioService2 asInterface(IBinder binder) {
            return binder instanceof AudioService2 ? (AudioService2) binder : null;
        }
    }
}
