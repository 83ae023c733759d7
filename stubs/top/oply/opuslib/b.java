// Stand-in for OpusLib's player under the obfuscated name the app uses (top.oply.opuslib.b): a() the player,
// a(listener) the end-of-playback listener, a(path) plays an Ogg Opus file, d() tells whether it is playing.
// It hands the file on to Android's MediaPlayer; a file MediaPlayer can't play ends at once.
package top.oply.opuslib;

import android.media.MediaPlayer;
import android.util.Log;

public class b {
    private static final b instance = new b();

    private MediaPlayer player;
    private a listener;

    public static b a() {
        return instance;
    }

    public void a(a listener) {
        this.listener = listener;
    }

    public synchronized boolean d() {
        return player != null;
    }

    public synchronized void a(String path) {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("OpusPlayer", "Can't play " + path, e);
            finish();
        }
    }

    private synchronized void finish() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (listener != null) {
            listener.a();
        }
    }
}
