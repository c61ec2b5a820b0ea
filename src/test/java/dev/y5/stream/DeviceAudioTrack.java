package dev.y5.stream;

import android.media.AudioFormat;
import android.media.AudioTrack;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's sound output under Robolectric (robolectric.properties): it takes half a second of
 * sound ahead and plays it in real time while the track plays, as a device does. Robolectric's own
 * AudioTrack takes a whole file at once and counts it as played, so a player would race to its end.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private double playedSeconds;
    private long checked = System.nanoTime();

    /** The frames played: time moves on while the track plays, up to what it was given. */
    @Implementation @Override protected int getPlaybackHeadPosition() {
        long now = System.nanoTime();
        double elapsed = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? (now - checked) / 1e9 : 0;
        checked = now;
        playedSeconds = Math.min(playedSeconds + elapsed, super.getPlaybackHeadPosition() / (double) track.getSampleRate());
        return (int) (playedSeconds * track.getSampleRate());
    }

    @Implementation @Override protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(data, position, room(size), format, blocking);
    }

    @Implementation @Override protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return super.native_write_byte(data, offset, room(size), format, blocking);
    }

    /** How many of the bytes fit in the half second ahead of the playing position. */
    private int room(int size) {
        int frame = track.getChannelCount() * (track.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 4);
        int ahead = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
        return Math.max(0, Math.min(size, (track.getSampleRate() / 2 - ahead) * frame));
    }

    @Implementation @Override protected void flush() {
        super.flush();
        playedSeconds = 0;
    }
}
