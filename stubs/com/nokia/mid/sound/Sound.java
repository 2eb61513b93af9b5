// Stand-in for the Nokia UI API's Sound, which no registry serves: the emulated phone has no
// tone player, so a sound is accepted and stays stopped.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return SOUND_STOPPED;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void release() {
    }
}
