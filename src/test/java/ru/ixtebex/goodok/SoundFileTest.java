/*
 * Checks how SoundFile reads an mp3 and writes a time span of it, using a tone resource on the
 * test classpath. read writes the bytes to a temporary file because SoundFile.create takes a File.
 * part collects writeFile's output in memory so it can be compared byte for byte with slices of
 * the source.
 */
package ru.ixtebex.goodok;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import okio.Okio;
import ru.ixtebex.goodok.util.soundfile.SoundFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SoundFileTest {
    /**
     * Size in bytes of each frame of the tone, turning frame indices into byte offsets.
     */
    private static final int FRAME = 72;

    private static byte[] tone() throws IOException {
        return Okio.buffer(Okio.source(SoundFileTest.class.getResourceAsStream("/goodok/stub/files/tone1.mp3"))).readByteArray();
    }

    private static SoundFile read(byte[] bytes) throws IOException {
        File file = File.createTempFile("sound", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return SoundFile.create(file, null);
    }

    private static byte[] part(SoundFile sound, float start, float end) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sound.writeFile(out, start, end);
        return out.toByteArray();
    }

    /** Duration of a known mp3, and a written part holds the frames of that time span. */
    @Test
    public void durationAndPart() throws Exception {
        byte[] tone = tone();
        SoundFile sound = read(tone);
        // The expected duration is 502 * 576 / 16000 = 18.072 s, so 0.036 s per each of the 502
        // frames. The span 2..12 s must give frames 56 up to, not including, 333 (2 / 0.036 ≈
        // 55.6, 12 / 0.036 ≈ 333.3), which is 277 frames. Reading that part back gives 277 * 0.036
        // = 9.972 s, within 0.036 of 10.
        assertEquals(502 * 576 / 16000f, sound.getDuration(), 0.0001);
        byte[] part = part(sound, 2, 12);
        assertArrayEquals(Arrays.copyOfRange(tone, 56 * FRAME, 333 * FRAME), part);
        assertEquals(10, read(part).getDuration(), 0.036);
    }

    /** Bounds at and past the ends give the whole file; an ID3 tag is skipped; no frames is an error. */
    @Test
    public void edges() throws Exception {
        byte[] tone = tone();
        SoundFile sound = read(tone);
        // Spans that reach or pass both ends return the input unchanged, and a zero-length span
        // writes nothing.
        assertArrayEquals(tone, part(sound, 0, sound.getDuration()));
        assertArrayEquals(tone, part(sound, -5, 100));
        assertEquals(0, part(sound, 5, 5).length);

        // The tone is placed after a 110-byte prefix whose first 14 bytes are set and the rest
        // zero. Equal duration and an identical whole-file part show the prefix is skipped
        // entirely.
        byte[] tagged = new byte[110 + tone.length];
        System.arraycopy(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 100, (byte) 0xFF, (byte) 0xF3, 0x28, (byte) 0xC4}, 0, tagged, 0, 14);
        System.arraycopy(tone, 0, tagged, 110, tone.length);
        SoundFile taggedSound = read(tagged);
        assertEquals(sound.getDuration(), taggedSound.getDuration(), 0);
        assertArrayEquals(tone, part(taggedSound, 0, 100));

        // 4000 zero bytes hold no frame, so create must throw IOException; fail runs only if it
        // returns.
        try {
            read(new byte[4000]);
            fail("no frames read");
        } catch (IOException expected) {
        }
    }
}
