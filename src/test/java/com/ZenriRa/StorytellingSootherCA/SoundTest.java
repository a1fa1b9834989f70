/*
 * Checks recording, playing, stopping and joining through the Lua ESAudio functions, with
 * Microphone feeding the capture and an AudioTrack listener collecting what is played. It also
 * calls C_A4800Codec directly to check its error codes and the quality of a round trip. Helpers
 * build sine tones, wrap them in 16 kHz mono WAV bytes, and encode or decode them. assertClose
 * compares sounds by relative error, because the codec does not give back exact samples.
 */
package com.ZenriRa.StorytellingSootherCA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import tortenia.com.A4800codecdemo.A4800;
import tortenia.com.A4800codecdemo.C_A4800Codec;
import tortenia.com.A4800codecdemo.C_A4800Codec.ErrorCode;

/** Recording, playing and joining A4800 sounds, and the codec under them. */
public class SoundTest extends AppHarness {
    /**
     * Every byte written to any AudioTrack, once listenToSpeaker is on.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Test
    public void recordingRunsToItsMaximumAndIsConvertedToA4800() throws Exception {
        // 16000 samples last 1 s, longer than the 500 ms limit, so capture stops at 8000 samples.
        short[] voice = tone(16000, 300);
        ShadowAudioRecord.setSource(new Microphone(voice));
        run("ESAudio.StartRecording('take', 500)");
        await("ESAudio.IsConvertionComplete()");
        // 500 ms is 8000 samples * 1000 / 16000.
        assertEquals("false,500", eval("ESAudio.IsRecording(), ESAudio.GetRecordingTime()"));
        short[] decoded = decode(new File(tmpFolder(), "take.a48"));
        assertClose(Arrays.copyOf(voice, 8000), Arrays.copyOf(decoded, 8000));
    }

    @Test
    public void stopRecordingEndsTheCaptureAndConvertsWhatWasCaptured() throws Exception {
        // Sleeping 20 ms per read keeps the 60 s recording running while the test checks it.
        ShadowAudioRecord.setSource(new Microphone(tone(16000, 300)) {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.readInShortArray(buffer, offset, size, isBlocking);
            }
        });
        run("ESAudio.StartRecording('long', 60000)");
        await("ESAudio.GetRecordingTime() > 0");
        assertEquals("true,false", eval("ESAudio.IsRecording(), ESAudio.IsConvertionComplete()"));
        run("ESAudio.StopRecording()");
        await("ESAudio.IsConvertionComplete()");
        // A time under 60000 shows that the stop, not the limit, ended the capture.
        assertEquals("false,true", eval("ESAudio.IsRecording(), ESAudio.GetRecordingTime() < 60000"));
        assertTrue(new File(tmpFolder(), "long.a48").length() > 6);
    }

    @Test
    public void recordingWaitsUntilTheMicrophoneIsAllowed() throws Exception {
        // The app must ask for the permission before it records.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        run("ESAudio.StartRecording('take', 100)");
        assertEquals("false", eval("ESAudio.IsRecording()"));
        grantRequestedPermission(Manifest.permission.RECORD_AUDIO);
        await("ESAudio.IsConvertionComplete()");
        assertTrue(new File(tmpFolder(), "take.a48").isFile());
    }

    @Test
    public void playSoundPlaysTheDecodedSoundThenTheSilence() throws Exception {
        // 4096 samples; with 100 ms of silence at 16000 Hz, 1600 zero samples should follow.
        short[] sound = tone(4096, 300);
        encode(sound, new File(tmpFolder(), "tone.a48"), 48000);
        listenToSpeaker();
        run("ESAudio.PlaySound('tone.a48', 100)");
        await("not ESAudio.IsPlaying()");
        short[] heard = A4800.byteArrayToShortArray(played.toByteArray());
        assertEquals(4096 + 1600, heard.length);
        assertClose(sound, Arrays.copyOf(heard, 4096));
        assertArrayEquals(new short[1600], Arrays.copyOfRange(heard, 4096, heard.length));
        // (4096 + 1600) * 1000 / 16000 = 356 ms.
        assertEquals("356", eval("ESAudio.GetPlaybackTime()"));
    }

    @Test
    public void stopSoundEndsThePlay() throws Exception {
        encode(tone(32000, 300), new File(tmpFolder(), "long.a48"), 48000);
        // Each write waits 50 ms, so the 2 s tone is still playing when the test stops it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        run("ESAudio.PlaySound('long.a48', 0)");
        await("ESAudio.GetPlaybackTime() > 0");
        assertEquals("true", eval("ESAudio.IsPlaying()"));
        run("ESAudio.StopSound()");
        // Checked at once: StopSound waits for the play thread, and only part of the 2000 ms has
        // played.
        assertEquals("false,true", eval("ESAudio.IsPlaying(), ESAudio.GetPlaybackTime() < 2000"));
    }

    @Test
    public void playSoundListPlaysTheZipEntriesJoinedInNameOrder() throws Exception {
        short[] first = tone(4096, 300);
        short[] second = tone(2048, 200);
        installStory(first, second);
        listenToSpeaker();
        // The prefix picks story/1.a48 and story/2.a48; it skips notes.txt and other/3.a48.
        run("ESAudio.PlaySoundList('story/', 48000)");
        await("not ESAudio.IsPlaying()");
        assertClose(join(first, second), A4800.byteArrayToShortArray(played.toByteArray()));
    }

    @Test
    public void concateAudioJoinsTheZipEntriesOrAnswersZero() throws Exception {
        short[] first = tone(4096, 300);
        short[] second = tone(2048, 200);
        installStory(first, second);
        assertEquals("1,0,0", eval("ESAudio.ConcateAudio('story/', 48000, 'joined.a48'),"
                + " ESAudio.ConcateAudio('none/', 48000, 'none.a48'), ESAudio.ConcateAudio('story/', 20000, 'bad.a48')"));
        assertClose(join(first, second), decode(new File(tmpFolder(), "joined.a48")));
    }

    @Test
    public void getFreeSpaceGivesTheFreeMegabytesOfTheTmpFolder() {
        double free = Double.parseDouble(eval("ESAudio.GetFreeSpace()"));
        // A 64 MB margin covers free space changing between the two readings.
        assertEquals(tmpFolder().getUsableSpace() / 1048576.0, free, 64);
    }

    @Test
    public void codecRefusesBadModesWavesAndCodeFiles() throws Exception {
        String out = new File(tmpFolder(), "out.a48").getPath();
        C_A4800Codec.Samplerate rate = new C_A4800Codec.Samplerate();
        byte[] wave = wave(tone(1024, 300));
        // Mode 20000 is refused before the WAV is read.
        assertEquals(ErrorCode.INVALID_MODE.ordinal(), C_A4800Codec.Encode(new ByteArrayInputStream(wave), out, rate, 20000));

        byte[] notRiff = wave.clone();
        // Changes the first byte of the RIFF tag.
        notRiff[0] = 'X';
        // Two extra bytes make the file size disagree with the header.
        byte[] wrongSize = Arrays.copyOf(wave, wave.length + 2);
        for (byte[] bad : new byte[][] {notRiff, wrongSize}) {
            assertEquals(ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal(), C_A4800Codec.Encode(new ByteArrayInputStream(bad), out, rate, 48000));
        }

        byte[] shortCode = {(byte) 0xe8, 3, 0, 0, (byte) 0x80, (byte) 0xbb, 1, 2};
        assertEquals(ErrorCode.CODE_FILE_FORMAT_ERR.ordinal(), C_A4800Codec.Decode(new ByteArrayInputStream(shortCode), "out.wav", rate));
    }

    @Test
    public void codecGivesBackASignalCloseToItself() throws Exception {
        // 8192 samples at 440 Hz, coded at mode 40000.
        short[] signal = tone(8192, 440);
        File code = new File(tmpFolder(), "signal.a48");
        encode(signal, code, 40000);
        assertClose(signal, decode(code));
    }

    private static short[] tone(int length, double hertz) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // Amplitude 8000, sampled at 16 kHz.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * hertz * i / 16000));
        }
        return samples;
    }

    private static short[] join(short[] first, short[] second) {
        short[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** The samples must match in number and differ by under a fifth of the signal, as root mean square. */
    private static void assertClose(short[] expected, short[] actual) {
        assertEquals(expected.length, actual.length);
        double error = 0;
        double signal = 0;
        for (int i = 0; i < expected.length; i++) {
            error += Math.pow(expected[i] - actual[i], 2);
            signal += Math.pow(expected[i], 2);
        }
        // error < signal / 25 holds exactly when sqrt(error / signal) < 0.2.
        assertTrue("error " + Math.sqrt(error / signal), error < signal / 25);
    }

    private byte[] wave(short[] samples) throws IOException {
        File file = new File(tmpFolder(), "in.wav");
        C_A4800Codec.CEzWaveHeader header = new C_A4800Codec.CEzWaveHeader();
        header.Set(16000, 1);
        // Length in bytes: two per sample.
        header.SetWaveLen(samples.length * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            header.write(out);
            out.write(A4800.shortArrayToByteArray(samples));
        }
        return Files.readAllBytes(file.toPath());
    }

    private void encode(short[] samples, File code, int mode) throws IOException {
        // Encode gives 0 on success.
        assertEquals(0, C_A4800Codec.Encode(new ByteArrayInputStream(wave(samples)), code.getPath(), new C_A4800Codec.Samplerate(), mode));
    }

    private short[] decode(File code) throws IOException {
        try (InputStream in = new FileInputStream(code)) {
            assertEquals(0, C_A4800Codec.Decode(in, "decoded.wav", new C_A4800Codec.Samplerate()));
        }
        // Decode writes decoded.wav under external storage; the 44 header bytes are skipped to
        // leave the samples.
        byte[] wave = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "decoded.wav").toPath());
        return A4800.byteArrayToShortArray(Arrays.copyOfRange(wave, 44, wave.length));
    }

    private void installStory(short[] first, short[] second) throws IOException {
        File one = new File(tmpFolder(), "one.a48");
        File two = new File(tmpFolder(), "two.a48");
        encode(first, one, 48000);
        encode(second, two, 48000);
        // Map.of has no fixed order, and notes.txt and other/3.a48 must not be joined, so the test
        // shows that ordering and filtering come from ESAudio.
        installExpansionFile(Map.of("story/2.a48", Files.readAllBytes(two.toPath()), "story/1.a48", Files.readAllBytes(one.toPath()),
                "story/notes.txt", new byte[] {1}, "other/3.a48", Files.readAllBytes(one.toPath())));
    }

    private void listenToSpeaker() {
        // Gets the data of each track write in the order written.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }
}
