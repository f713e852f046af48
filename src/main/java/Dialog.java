import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager. Sounds are entries of the pack /15, read once by load and played through
 * javax.microedition.media on a few channels (GameCanvas uses channel 0 only).
 *
 * GameCanvas decides whether sound is on: it calls play only while the Sound option is on, and
 * stop when it is switched off. Nothing here throws: a sound that cannot be read or played is
 * silent. play and stop only leave a request for a worker thread, which creates, starts and
 * closes the players, so a slow player never holds up the game loop.
 */
final class Dialog {

    /**
     * Sizes every per-channel array below; the pendingSound initialiser holds one -1 per channel
     * and must change with it.
     */
    private static final int CHANNELS = 4;

    // Sound bytes by sound index (null: nothing to play) and their content types.
    private static byte[][] soundData;
    /**
     * Parallel to soundData: the content type of each stored sound, null where it is silent.
     */
    private static String[] soundTypes;
    /**
     * True once load has run for the index, even when it stored silence.
     */
    private static boolean[] soundLoaded;

    /**
     * Guards all the static state shared by the game thread, the worker and the player listener.
     */
    private static final Object lock = new Object();
    /**
     * Null while no worker runs: wakeWorker starts one, and work clears it under the lock when it
     * ends.
     */
    private static Thread worker;
    // The player on each channel.
    private static final Player[] players = new Player[CHANNELS];
    // Requests for the worker, by channel: pendingChange asks it to close the channel's player
    // and then to start pendingSound, unless that is -1.
    private static final int[] pendingSound = { -1, -1, -1, -1 };
    private static final int[] pendingLoops = new int[CHANNELS];
    private static final int[] pendingVolume = new int[CHANNELS];
    private static final boolean[] pendingChange = new boolean[CHANNELS];
    // True from play until the channel's sound has ended or has been stopped.
    private static final boolean[] active = new boolean[CHANNELS];

    /**
     * Applied when the worker takes a request, so it also scales requests still waiting.
     */
    private static int masterVolume = 100;

    /**
     * Makes room for count sounds, none of them loaded. The game calls it on both loading
     * screens; the second call, with the same count, keeps the sounds already loaded.
     */
    static void init(int count) {
        // A negative count makes empty tables rather than failing.
        if (count < 0) {
            count = 0;
        }
        synchronized (lock) {
            // A different count drops every sound already loaded.
            if (soundData != null && soundData.length == count) {
                return;
            }
            soundData = new byte[count][];
            soundTypes = new String[count];
            soundLoaded = new boolean[count];
        }
    }

    /**
     * Reads sound index from the pack at path, which the caller has just opened with
     * GameCanvas.openResource(path). Like every pack entry, it is a first byte (readRecord leaves
     * it in GameCanvas.lastByte) and then the sound file, WAV or MIDI. An empty or unknown entry
     * is loaded as silence. The last argument is not used.
     */
    static void load(String path, int index, boolean unused) {
        // Ignored before init and outside init's range.
        if (!isIndex(index)) {
            return;
        }
        byte[] data = null;
        String type = null;
        try {
            data = GameCanvas.readRecord(index);
            type = typeOf(data);
        } catch (Throwable t) {
            data = null;
            type = null;
        }
        synchronized (lock) {
            // Checked again because init may have replaced the tables while the record was being
            // read.
            if (isIndex(index)) {
                soundData[index] = type != null ? data : null;
                soundTypes[index] = type;
                soundLoaded[index] = true;
            }
        }
    }

    static boolean isLoaded(int index) {
        synchronized (lock) {
            return isIndex(index) && soundLoaded[index];
        }
    }

    /**
     * Starts sound index on channel, replacing what the channel plays. loops is the number of
     * times to play it, 0 for over and over. volume is 0 to 100, scaled by setVolume's level.
     * priority is not used here: GameCanvas compares the priorities before it calls play. A
     * sound that is silent or not loaded only stops the channel.
     */
    static void play(int channel, int index, int loops, int volume, byte priority) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        synchronized (lock) {
            // Stopping here keeps the channel from going on with its old sound.
            if (!isIndex(index) || soundData[index] == null) {
                stop(channel);
                return;
            }
            // A request the worker has not taken yet is overwritten: only the latest one per
            // channel plays.
            pendingSound[channel] = index;
            pendingLoops[channel] = loops;
            pendingVolume[channel] = volume;
            pendingChange[channel] = true;
            // Set before any player exists, so isPlaying is true right after play.
            active[channel] = true;
            wakeWorker();
        }
    }

    static boolean isPlaying(int channel) {
        if (channel < 0 || channel >= CHANNELS) {
            return false;
        }
        synchronized (lock) {
            return active[channel];
        }
    }

    static void stop(int channel) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        synchronized (lock) {
            pendingSound[channel] = -1;
            pendingChange[channel] = true;
            // Cleared at once; the worker closes the player later.
            active[channel] = false;
            wakeWorker();
        }
    }

    /**
     * Sets the overall level, 0 to 100, for the sounds started after the call.
     */
    static void setVolume(int volume) {
        synchronized (lock) {
            masterVolume = volume < 0 ? 0 : volume > 100 ? 100 : volume;
        }
    }

    private static boolean isIndex(int index) {
        return soundData != null && index >= 0 && index < soundData.length;
    }

    // The content type from the first bytes of a sound file, or null.
    private static String typeOf(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            return "audio/x-wav";
        }
        if (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
            return "audio/midi";
        }
        return null;
    }

    // Called with lock held.
    private static void wakeWorker() {
        // The thread is made on the first request. If that fails, worker stays null, the request
        // stays pending and the next call tries again.
        if (worker == null) {
            try {
                worker = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                });
                worker.start();
            } catch (Throwable t) {
                worker = null;
            }
        } else {
            // A busy worker checks nextRequest before it waits again, so this request is not
            // missed.
            lock.notify();
        }
    }

    /**
     * The worker thread: carries out the requests, one channel at a time, and ends itself after
     * a second with nothing to do.
     */
    private static void work() {
        while (true) {
            int channel = -1;
            int loops = 0;
            int level = 0;
            byte[] data = null;
            String type = null;
            synchronized (lock) {
                channel = nextRequest();
                if (channel < 0) {
                    try {
                        // wait releases the lock. Because the worker clears itself and exits under
                        // the lock, a play arriving later always finds worker null and starts a
                        // new thread.
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                    channel = nextRequest();
                    if (channel < 0) {
                        worker = null;
                        return;
                    }
                }
                // Cleared before the lock is released, so a request made during start sets it
                // again and is handled in the next round.
                pendingChange[channel] = false;
                int index = pendingSound[channel];
                pendingSound[channel] = -1;
                // A stop request (-1) leaves data null: the channel is only closed.
                if (isIndex(index)) {
                    data = soundData[index];
                    type = soundTypes[index];
                    loops = pendingLoops[channel];
                    // For example, a volume of 80 with masterVolume 50 gives level 40.
                    level = pendingVolume[channel] * masterVolume / 100;
                }
            }
            // The player calls run outside the lock, so a slow player never blocks the game
            // thread.
            close(channel);
            if (data != null) {
                start(channel, data, type, loops, level);
            }
        }
    }

    // Called with lock held: the first channel with a request, or -1.
    private static int nextRequest() {
        // Lower channels are served first.
        for (int c = 0; c < CHANNELS; c++) {
            if (pendingChange[c]) {
                return c;
            }
        }
        return -1;
    }

    private static void start(int channel, byte[] data, String type, int loops, int level) {
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            // The end of the sound is learnt from the player's events; some players never
            // report it through getState.
            player.addPlayerListener(listener);
            // One play is the default; some players start at once when given a loop count.
            if (loops != 1) {
                // -1 is the MMAPI loop count for playing without end.
                player.setLoopCount(loops <= 0 ? -1 : loops);
            }
            // Realizing and prefetching before start makes the VolumeControl available and
            // shortens the delay of start.
            player.realize();
            player.prefetch();
            try {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level < 0 ? 0 : level > 100 ? 100 : level);
                }
            } catch (Throwable t) {
            }
            // The player is put on its channel before start, so the end event of a short sound can
            // find it.
            synchronized (lock) {
                players[channel] = player;
            }
            player.start();
        } catch (Throwable t) {
            synchronized (lock) {
                // Only cleared while the slot still holds this player.
                if (players[channel] == player) {
                    players[channel] = null;
                }
                // A newer request keeps the channel active.
                if (!pendingChange[channel]) {
                    active[channel] = false;
                }
            }
            try {
                if (player != null) {
                    player.close();
                }
            } catch (Throwable t2) {
            }
        }
    }

    // Marks the channel of player as silent, unless a newer request is waiting for it.
    private static void ended(Player player) {
        synchronized (lock) {
            for (int c = 0; c < CHANNELS; c++) {
                // Matching by identity means events from a replaced player cannot clear the newer
                // sound's flag.
                if (player != null && players[c] == player && !pendingChange[c]) {
                    active[c] = false;
                }
            }
        }
    }

    private static final PlayerListener listener = new PlayerListener() {
        public void playerUpdate(Player player, String event, Object eventData) {
            if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                    || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
                ended(player);
            }
        }
    };

    private static void close(int channel) {
        Player player;
        synchronized (lock) {
            player = players[channel];
            // The slot is emptied before stop and close, so the STOPPED and CLOSED events they
            // fire match no channel.
            players[channel] = null;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable t) {
            }
            try {
                player.close();
            } catch (Throwable t) {
            }
        }
    }
}
