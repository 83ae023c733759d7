/*
 * Plays a pronunciation stream in one of two formats chosen by an integer type, and reports
 * progress through an optional ViewLoadingHelper.LoadingCallback. Type 2 hands the stream straight
 * to SpeexUtils. Type 3 first copies it to a fixed file under the app's files directory, registers
 * a listener that deletes that file and releases the callback, and then passes the file path to
 * the opuslib singleton. In both formats onComplete is called before playback is handed off. Every
 * branch checks for a null callback.
 */
package com.fenlerel.msdict;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import top.oply.opuslib.a;

public class AudioPlayer
{
    /**
     * Returns true when type is 2 or 3, even if playback was skipped. Any other type returns false
     * without touching the stream or the callback.
     */
    public static boolean play(final Context context, int type, InputStream inputStream,
                               final ViewLoadingHelper.LoadingCallback callback) {

        if (type == 2) {

            if (callback != null) {
                callback.onComplete();
            }

            // onRelease follows only after this call returns.
            SpeexUtils.createAudioTrack(inputStream);

            if (callback != null) {
                callback.onRelease();
            }

            return true;

        } else if (type == 3) {

            // When this check on the opuslib singleton is true, the stream is left unread and the
            // callback is completed and released at once.
            if (!top.oply.opuslib.b.a().d()) {
                saveTempBuffer(context, inputStream);
                // Must match the directory and name that saveTempBuffer writes and
                // deleteTempBuffer removes.
                String path = context.getFilesDir() + "/temp/" + "buffer.opus";

                if (callback != null) {
                    callback.onComplete();
                }

                // The listener body removes the temp file and then releases the callback.
                top.oply.opuslib.b.a().a(new a() {
                    @Override
                    public void a() {
                        deleteTempBuffer(context);
                        if (callback != null) {
                            callback.onRelease();
                        }
                    }
                });

                top.oply.opuslib.b.a().a(path);
            } else if (callback != null) {
                callback.onComplete();
                callback.onRelease();
            }

            return true;
        }
        return false;
    }

    private static void saveTempBuffer(Context context, InputStream inputStream) {
        File sampleDir = new File(context.getFilesDir(), "temp");
        // mkdir creates only the one "temp" level under the files directory.
        if (!sampleDir.exists()) {
            sampleDir.mkdir();
        }

        String fileName = "buffer.opus";
        try {
            File file = new File(sampleDir, fileName);
            // FileOutputStream truncates any file left by an earlier call. Exceptions are printed
            // and not rethrown, so play still passes the path on.
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            ByteStreams.copy(inputStream, dos);
            dos.flush();
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the buffer file and leaves the directory. Errors are ignored.
     */
    private static void deleteTempBuffer(Context context) {
        File sampleDir = new File(context.getFilesDir(), "temp");
        if (sampleDir.exists()) {
            try {
                File file = new File(sampleDir, "buffer.opus");
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
    }
}
