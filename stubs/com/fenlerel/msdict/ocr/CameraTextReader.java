package com.fenlerel.msdict.ocr;

import android.content.Context;

/**
 * Stand-in for the camera and its text recognition (a device that does not exist here):
 * it opens no camera and recognises no text, so the capture ends with nothing read.
 */
public class CameraTextReader {

    public interface Listener {
        void onTextRecognized(String text);
    }

    private final Listener listener;

    public CameraTextReader(Context context, int previewWidth, Listener listener) {
        this.listener = listener;
    }

    public void start() {
        listener.onTextRecognized(null);
    }

    public void stop() {
    }
}
