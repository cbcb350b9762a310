/*
 * Hands out rising context values, keeps each opened file until its duration is asked once, and
 * reads durations from WAV headers only.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stands in for the native engine library "n2018020": its ffmpeg_* calls. Durations come from
 * the file itself; only WAV files (through javax.sound.sampled) have one.
 */
public final class MediaNative {
    public static final MediaNative instance = new MediaNative();

    public long lastContext;
    public final HashMap<Long, File> opened = new HashMap<>();

    /** A new player context: a fake address, never 0. */
    public synchronized long ffmpeg_mk_ctx() {
        return ++lastContext * 64;
    }

    /** Opens a file for probing: a handle, 0 when it can't be read. */
    public synchronized long ffmpeg_open(String path) {
        File file = new File(path);
        if (!file.canRead()) {
            return 0;
        }
        long handle = ffmpeg_mk_ctx();
        opened.put(handle, file);
        return handle;
    }

    /** Duration of the file opened as handle, from location on; 0 when it has none. Frees the handle. */
    public int ffmpeg_get_file_dur_ms(long handle, long location) {
        File file;
        synchronized (this) {
            file = opened.remove(handle);
        }
        return file == null ? 0 : durationOf(file);
    }

    /** Ms of a WAV file, 0 for anything else. */
    public static synchronized int durationOf(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }
}
