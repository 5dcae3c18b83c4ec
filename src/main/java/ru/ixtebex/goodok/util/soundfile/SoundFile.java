/*
 * Reads a whole mp3 into memory, skips a leading ID3v2 tag, then walks the bytes header by header.
 * For each audio frame it records the offset and length, and it keeps the sample rate and samples
 * per frame of the last frame recorded. Bytes that do not form a valid header are skipped one at a
 * time, which also steps over junk between frames. getDuration works from the frame list, and
 * writeFile reopens the file to copy whole frames, so the file must not change between create and
 * writeFile.
 */
package ru.ixtebex.goodok.util.soundfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The MPEG-1/2/2.5 Layer III frames of an mp3 file: its duration and any part of it written back
 * as an mp3.
 */
public class SoundFile {

    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean reportProgress(double fractionComplete);
    }

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private final File file;
    /**
     * Each entry is {byte offset, byte length} of one audio frame, in file order.
     */
    private final List<int[]> frames = new ArrayList<>();
    private int sampleRate;
    private int samplesPerFrame;

    private SoundFile(File file) {
        this.file = file;
    }

    public static SoundFile create(File file, ProgressListener listener) throws IOException {
        SoundFile soundFile = new SoundFile(file);
        soundFile.read(listener);
        return soundFile;
    }

    public float getDuration() {
        // Example: 1000 MPEG-1 frames at 44100 Hz last 1000 * 1152 / 44100, about 26.1 seconds.
        return sampleRate == 0 ? 0 : (float) frames.size() * samplesPerFrame / sampleRate;
    }

    private void read(ProgressListener listener) throws IOException {
        // The file length is cast to int, so the whole file must fit in one array.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        int pos = 0;
        // ID3v2 tag: "ID3", version, flags, size in 4 bytes of 7 bits; a footer adds 10 bytes.
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // Each size byte carries 7 bits. Example: size bytes 00 00 02 01 give 2 << 7 | 1 =
            // 257, so the search for frames starts at 267, or at 277 when the footer flag is set.
            pos = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | data[9] & 0x7F)
                    + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        while (pos + 4 <= data.length) {
            int b1 = data[pos + 1] & 0xFF, b2 = data[pos + 2] & 0xFF;
            int version = b1 >> 3 & 3; // 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1
            int bitrateIndex = b2 >> 4, rateIndex = b2 >> 2 & 3;
            // Rejects any position without the sync bits, with the reserved version value 1, with
            // a layer other than III, with bitrate index 0 or 15, or with rate index 3.
            if ((data[pos] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || (b1 >> 1 & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            // MPEG 2 halves and MPEG 2.5 quarters the MPEG-1 rate. Example: rate index 0 gives
            // 44100, 22050 or 11025.
            int rate = SAMPLE_RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            // Integer division drops the fraction, and the padding bit adds one byte. Example:
            // MPEG-1 at 128 kbps and 44100 Hz gives 144 * 128000 / 44100 = 417, or 418 when
            // padded.
            int length = (version == 3 ? 144 : 72) * bitrate / rate + (b2 >> 1 & 1);
            // A truncated last frame ends the scan and is not recorded.
            if (pos + length > data.length) {
                break;
            }
            if (!isInfoFrame(data, pos, version)) {
                sampleRate = rate;
                samplesPerFrame = version == 3 ? 1152 : 576;
                frames.add(new int[]{pos, length});
                // The listener is asked once every 100 frames. Returning false stops the scan but
                // keeps the frames found so far.
                if (frames.size() % 100 == 0 && listener != null && !listener.reportProgress((double) pos / data.length)) {
                    break;
                }
            }
            pos += length;
        }
        if (frames.isEmpty()) {
            throw new IOException("No mp3 frames in " + file.getName());
        }
    }

    /** The Xing/Info frame of an encoder holds the frame count of the whole file, not audio. */
    private static boolean isInfoFrame(byte[] data, int pos, int version) {
        // Channel mode 3 is mono. The size of the side information after the 4-byte header decides
        // where the tag sits: 17 or 32 bytes for MPEG-1, and 9 or 17 for the other versions.
        boolean mono = (data[pos + 3] & 0xC0) == 0xC0;
        int at = pos + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        if (at + 4 > data.length) {
            return false;
        }
        String tag = new String(data, at, 4, StandardCharsets.US_ASCII);
        return tag.equals("Xing") || tag.equals("Info");
    }

    /** Writes the frames from startSeconds to endSeconds and closes the stream. */
    public void writeFile(OutputStream os, float startSeconds, float endSeconds) throws IOException {
        float frameSeconds = (float) samplesPerFrame / sampleRate;
        // Example: an MPEG-1 frame at 44100 Hz lasts about 0.0261 s. A range of 1.0 to 2.0 seconds
        // therefore rounds to frames 38 through 76.
        int first = Math.max(0, Math.round(startSeconds / frameSeconds));
        int last = Math.min(frames.size(), Math.round(endSeconds / frameSeconds));
        // try-with-resources closes the caller's stream as well as the reader.
        try (OutputStream out = os; RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // The largest MPEG-1 Layer III frame, 320 kbps at 32000 Hz, is 1441 bytes, well under
            // this buffer.
            byte[] buffer = new byte[4096];
            for (int i = first; i < last; i++) {
                int length = frames.get(i)[1];
                in.seek(frames.get(i)[0]);
                in.readFully(buffer, 0, length);
                out.write(buffer, 0, length);
            }
        }
    }
}
