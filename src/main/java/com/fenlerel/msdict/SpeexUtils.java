package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.google.common.io.ByteStreams;

import org.xiph.speex.Bits;
import org.xiph.speex.Decoder;
import org.xiph.speex.NbDecoder;
import org.xiph.speex.SbDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an embedded Speex sound (resource media type 2). The resource is either an Ogg Speex stream,
 * whose header gives the mode, rate and channels, or else raw narrowband frames (8 kHz mono), each
 * frame starting on a byte. It is decoded with JSpeex and played to its end through an AudioTrack.
 */
public class SpeexUtils
{
    private static final String TAG = "SpeexUtils";
    private static final int RAW_SAMPLE_RATE = 8000;
    private static final int MAX_FRAME_BYTES = 1024; // the size of JSpeex's bit buffer

    public static void createAudioTrack(InputStream inputStream) {
        try {
            byte[] data = ByteStreams.toByteArray(inputStream);
            List<byte[]> packets = readOggPackets(data);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();

            if (packets.size() > 0 && new String(packets.get(0), 0, Math.min(8, packets.get(0).length), "US-ASCII").equals("Speex   ")) {
                byte[] header = packets.get(0);
                int sampleRate = readInt(header, 36);
                int channels = readInt(header, 48);
                int framesPerPacket = readInt(header, 64);
                Decoder decoder = createDecoder(readInt(header, 40));
                Bits bits = new Bits();
                bits.init();
                // the header packet, the comment packet and any extra headers come before the sound
                for (int i = 2 + readInt(header, 76); i < packets.size(); i++) {
                    byte[] packet = packets.get(i);
                    bits.read_from(packet, 0, Math.min(packet.length, MAX_FRAME_BYTES));
                    for (int frame = 0; frame < framesPerPacket; frame++) {
                        if (!decodeFrame(decoder, bits, channels, pcm)) {
                            break;
                        }
                    }
                }
                play(pcm.toByteArray(), sampleRate, channels);
            } else {
                Decoder decoder = createDecoder(0);
                Bits bits = new Bits();
                bits.init();
                int pos = 0;
                while (pos < data.length) {
                    bits.read_from(data, pos, Math.min(data.length - pos, MAX_FRAME_BYTES));
                    if (!decodeFrame(decoder, bits, 1, pcm) || bits.getBufferSize() == 0) {
                        break;
                    }
                    pos += bits.getBufferSize();
                }
                play(pcm.toByteArray(), RAW_SAMPLE_RATE, 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't play the Speex sound", e);
        }
    }

    /** Splits a stream of Ogg pages into its packets; an empty list if the data is not Ogg. */
    private static List<byte[]> readOggPackets(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int pos = 0;
        while (pos + 27 <= data.length && data[pos] == 'O' && data[pos + 1] == 'g' && data[pos + 2] == 'g' && data[pos + 3] == 'S') {
            int segments = data[pos + 26] & 0xFF;
            int body = pos + 27 + segments;
            for (int i = 0; i < segments; i++) {
                int lacing = data[pos + 27 + i] & 0xFF;
                packet.write(data, body, Math.min(lacing, data.length - body));
                body += lacing;
                if (lacing < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            pos = body;
        }
        return packets;
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    /** mode 0 = narrowband (8 kHz), 1 = wideband (16 kHz), 2 = ultra-wideband (32 kHz). */
    private static Decoder createDecoder(int mode) {
        Decoder decoder;
        if (mode == 0) {
            NbDecoder nb = new NbDecoder();
            nb.nbinit();
            decoder = nb;
        } else {
            SbDecoder sb = new SbDecoder();
            if (mode == 1) {
                sb.wbinit();
            } else {
                sb.uwbinit();
            }
            decoder = sb;
        }
        decoder.setPerceptualEnhancement(true);
        return decoder;
    }

    /** Decodes the next frame as 16-bit little-endian samples; false at the end of the stream. */
    private static boolean decodeFrame(Decoder decoder, Bits bits, int channels, ByteArrayOutputStream pcm)
            throws java.io.StreamCorruptedException {
        int frameSize = decoder.getFrameSize();
        float[] samples = new float[frameSize * channels];
        if (decoder.decode(bits, samples) < 0) {
            return false;
        }
        if (channels == 2) {
            decoder.decodeStereo(samples, frameSize);
        }
        for (float sample : samples) {
            int value = (int) Math.max(-32768f, Math.min(32767f, sample > 0 ? sample + 0.5f : sample - 0.5f));
            pcm.write(value & 0xFF);
            pcm.write((value >> 8) & 0xFF);
        }
        return true;
    }

    /** Plays 16-bit PCM and returns when it has been played. */
    private static void play(byte[] pcm, int sampleRate, int channels) throws InterruptedException {
        if (pcm.length == 0) {
            return;
        }
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
        try {
            track.write(pcm, 0, pcm.length);
            track.play();
            Thread.sleep(pcm.length * 1000L / (2L * channels * sampleRate));
            track.stop();
        } finally {
            track.release();
        }
    }
}
