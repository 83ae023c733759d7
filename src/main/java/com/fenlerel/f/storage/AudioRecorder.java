/*
 * Writes incoming audio bytes to a file and plays files back as 16 kHz mono 16-bit PCM through an
 * Android AudioTrack. Calls run in order: open, then any number of write calls, then reopen, which
 * closes the file and plays it. output is null outside that span. A failed write or reopen deletes
 * the recording, and errors surface as StorageException code 3.
 */
package com.fenlerel.f.storage;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenlerel.f.dictionary.Recorder;
import com.fenlerel.f.dictionary.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder implements Recorder {
    protected File file;
    protected FileOutputStream output;
    private AudioTrack track;

    @Override
    /**
     * Closes the recording and plays it back
     */
    public void reopen() throws StorageException {
        try {
            output.close();
            output = null;
            playFile(file.getAbsolutePath());
        } catch (Exception e) {
            // Deletes the recording and drops the stream, so a failed playback leaves no half-open
            // recording.
            closeQuietly();
            throw new StorageException(3, e.getMessage());
        }
    }

    @Override
    public void playFile(String file) throws StorageException {
        // Prepare to stream to the device
        int bufferSize = AudioTrack
                .getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        byte rawBuf[] = new byte[1000];
        int written = 0;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            FileInputStream fis = new FileInputStream(new File(file));
            try {
                int n;
                while ((n = fis.read(rawBuf)) >= 0) {
                    bos.write(rawBuf, 0, n);
                }
            } finally {
                fis.close();
            }

            // The whole file is read into memory before playback starts.
            byte[] src = bos.toByteArray();
            track.play();
            // skip the WAV header
            final int headerSize = 44;
            // Starts past the 44-byte header so that only samples are sent; a file of 44 bytes or
            // fewer plays nothing.
            written = headerSize;
            while (written < src.length) {
                // write may accept fewer bytes than offered, so the loop advances by the returned
                // count until every byte is sent.
                written += track.write(src, written, src.length - written);
            }
            track.stop();
        } catch (IOException e) {
            throw new StorageException(3, e.getMessage());
        } finally {
            // Released on every path, including a read failure, so the player's resources are
            // freed.
            track.release();
        }
    }

    @Override
    public void write(byte[] data, int size) throws StorageException {
        try {
            output.write(data, 0, size);
        } catch (IOException e) {
            closeQuietly();
            throw new StorageException(3, e.getMessage());
        }
    }

    /**
     * Discards the current recording: deletes the file, then closes the stream and only logs a
     * close error.
     */
    void closeQuietly() {
        if (file != null) {
            file.delete();
            file = null;
        }
        if (output == null)
            return;
        try {
            output.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        output = null;
    }

    @Override
    public void open(String wavePath) throws StorageException {
        file = new File(wavePath);
        // Marked for removal when the JVM exits, so recordings are temporary.
        file.deleteOnExit();
        File dir = file.getParentFile();
        // Creates any missing parent directories so the stream can be opened.
        if (dir != null)
            dir.mkdirs();
        output = null;
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StorageException(3, e.getMessage());
        }
    }

}
