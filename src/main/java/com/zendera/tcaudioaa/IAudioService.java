/*
 * Declares every playback, playlist, loop, tempo, pitch and bass boost call that clients make on
 * the audio service, plus a Stub base class for the service to subclass. Stub both extends Binder
 * and implements this interface, so the binder a client receives on connection can be the
 * implementation itself, and asInterface only casts it back. Every method declares
 * RemoteException, so callers must catch it whatever the implementation does.
 */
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
public interface IAudioService {

    int getAudioSessionId() throws RemoteException;
    boolean isBassBoostEnabled() throws RemoteException;
    void clearPlaylist() throws RemoteException;
    void setTempo(float tempo) throws RemoteException;
    void setPlayIndex(int index) throws RemoteException;
    /**
     * Takes the whole playback setup in one call: mode, start position, whether the mode changes,
     * pitch, tempo and a loop area as text. Tempo is a double here, while setTempo and getTempo
     * use float.
     */
    void startPlayback(int mode, long startPosition, boolean modeModify, float pitch, double tempo, String loopArea) throws RemoteException;
    void seekTo(long startPosUs) throws RemoteException;
    void setLoopRange(long startPosUs, long endPosUs) throws RemoteException;
    void addAudioFileList(List<AudioFileDetailsVo> audioFileList) throws RemoteException;
    void setShuffle(boolean shuffle) throws RemoteException;
    List<AudioFileDetailsVo> getPlaylist() throws RemoteException;
    void setPitch(float pitch) throws RemoteException;
    void playTrack(int index) throws RemoteException;
    void setLoopStart(long startPosUs) throws RemoteException;
    void setBassBoost(boolean enable) throws RemoteException;
    int getCurrentIndex() throws RemoteException;
    void setLoopEnd(long endPosUs) throws RemoteException;
    boolean loadTrack(int index) throws RemoteException;
    void setPlayMode(int mode) throws RemoteException;
    boolean playAndNotify() throws RemoteException;
    void pauseAndNotify() throws RemoteException;
    void pause() throws RemoteException;
    void resetPlayback() throws RemoteException;
    void playPrevious() throws RemoteException;
    void playNext() throws RemoteException;
    long getLoopStart() throws RemoteException;
    long getLoopEnd() throws RemoteException;
    void clearLoop() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    boolean isStopped() throws RemoteException;
    boolean isLoopSet() throws RemoteException;
    void decreaseTempo() throws RemoteException;
    void increaseTempo() throws RemoteException;
    float getTempo() throws RemoteException;
    void decreasePitch() throws RemoteException;
    void increasePitch() throws RemoteException;
    float getPitch() throws RemoteException;
    long getDuration() throws RemoteException;
    long getPosition() throws RemoteException;
    int getPlayMode() throws RemoteException;
    void cyclePlayMode() throws RemoteException;
    boolean isShuffle() throws RemoteException;

    abstract class Stub extends Binder implements IAudioService {

        /**
         * A null binder, or any binder that does not implement this interface, fails the
         * instanceof test and yields null, so callers must check the result before use.
         */
        public static IAudioService asInterface(IBinder binder) {
            return binder instanceof IAudioService ? (IAudioService) binder : null;
        }
    }
}
