/*
 * Recording captures 16 kHz mono samples into memory and hands them to encode. Playing gets
 * samples from decode, or from join followed by decode, and streams them to an AudioTrack. Both
 * directions pass through a WAV file: encode writes one in the tmp folder, and the codec's Decode
 * writes one on external storage. The shared samplerate object carries the rate the last codec
 * call left, and both playback and playback time read it. Every Wi-Fi member goes through
 * wifiAudio, which only initWIFI creates, so initWIFI must run first.
 */
package com.ZenriRa.StorytellingSootherCA;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import tortenia.com.A4800codecdemo.A4800;
import tortenia.com.A4800codecdemo.C_A4800Codec;
import tortenia.com.GPLib.WifiAudioLibWrapper;

/**
 * The sound and Wi-Fi work behind the ESAudio Lua library: recording into A4800 files, playing and
 * joining them, and talking to the Wi-Fi audio device. Work runs on threads of its own, and the
 * Is/Get members report its state. The codec keeps one state, so one stream is coded at a time.
 * A sound is named by a file path, a file in the tmp folder, or an entry of the expansion zip.
 */
public class ESAudio {
    /**
     * Sample rate in Hz for capture and for a recording's WAV header; one second at this rate is
     * 16000 samples.
     */
    private static final int RECORDING_RATE = 16000;
    /**
     * Mode handed to Encode for recordings; join instead takes its mode from the caller.
     */
    private static final int RECORDING_MODE = 48000;
    /**
     * decode strips this many bytes of WAV header from Decode's output to leave only the samples.
     */
    private static final int WAVE_HEADER_SIZE = 44;
    /**
     * Decode writes here and decode reads the file back from external storage, so every decode
     * overwrites this one file.
     */
    private static final String DECODED_WAVE = "ESAudio.wav";
    /**
     * Bytes per AudioTrack.write call and per piece sent to the device, so a stop request or a
     * send failure takes effect within one piece.
     */
    private static final int PIECE_SIZE = 1024;
    /** The directions of WASendDataTransStart. */
    private static final int TO_DEVICE = 0;
    private static final int FROM_DEVICE = 1;

    /**
     * Download folder for the device; its parent is the tmp folder.
     */
    private final String savedDir;
    private final File tmpFolder;
    /**
     * volatile so a replacement from setExpansionFile reaches the playing threads; readers copy it
     * to a local before the null check so it cannot change between the check and the use.
     */
    private volatile ESZipResourceFile expansionFile;
    /** Encode hands back the recording's rate in it, and Decode writes it in its output. */
    private final C_A4800Codec.Samplerate samplerate = new C_A4800Codec.Samplerate();
    /**
     * Held around each Encode, and around each Decode together with the read of its output file,
     * so another decode cannot overwrite that file in between.
     */
    private final Object codecLock = new Object();

    /**
     * True from startRecording until capture ends; it turns false before the conversion starts.
     */
    private volatile boolean recording;
    private volatile boolean recordingStopped;
    /**
     * True only once encode has written the recording.
     */
    private volatile boolean conversionComplete;
    private volatile long recordedSamples;

    /**
     * Guarded by this object's monitor, since play and stopPlaySound are synchronized.
     */
    private Thread playThread;
    private volatile boolean audioPlaying;
    /**
     * Counts 2-byte samples handed to the track, trailing silence included.
     */
    private volatile long playedSamples;

    private WifiAudioLibWrapper wifiAudio;
    private volatile boolean connected;
    /**
     * 0 until a send ends, then 1 for success or -1 for failure.
     */
    private volatile int sendResult;
    private volatile int byteSend;
    /**
     * Collects the bytes of the answer still arriving; the listener locks it while it appends.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile String recvResult;
    /**
     * Counts complete answers, so a poller can tell a new answer from the last one.
     */
    private volatile int recvID;

    public ESAudio(String savedDir, ESZipResourceFile expansionFile) {
        this.savedDir = savedDir;
        this.tmpFolder = new File(savedDir).getParentFile();
        this.expansionFile = expansionFile;
        // Starts at the recording rate, so playback time has a nonzero divisor before any codec
        // call.
        samplerate.value = RECORDING_RATE;
    }

    public void setExpansionFile(ESZipResourceFile expansionFile) {
        this.expansionFile = expansionFile;
    }

    /** A file of that path, else of that name in the tmp folder, else an entry of the expansion zip. */
    private InputStream open(String name) throws IOException {
        File file = new File(name);
        // A name that is not an existing file path falls back to the tmp folder.
        if (!file.isFile()) {
            file = new File(tmpFolder, name);
        }
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        ESZipResourceFile zip = expansionFile;
        // null when neither a file nor a zip entry matches; send checks for this.
        return zip == null ? null : zip.getInputStream(name);
    }

    /** Decodes an A4800 stream; returns its 16-bit samples, or null when it can't be decoded. */
    private byte[] decode(InputStream code) throws IOException {
        // The try closes the caller's stream even when decoding fails.
        try (InputStream in = code) {
            synchronized (codecLock) {
                // Besides writing the WAV, Decode stores the stream's rate in samplerate, which
                // playSamples then uses.
                if (C_A4800Codec.Decode(in, DECODED_WAVE, samplerate) != C_A4800Codec.ErrorCode.A4800_NO_ERR.ordinal()) {
                    return null;
                }
                byte[] wave = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), DECODED_WAVE).toPath());
                // For example, a file of 44 + 8192 bytes leaves 8192 bytes, which is 4096 samples.
                return Arrays.copyOfRange(wave, WAVE_HEADER_SIZE, wave.length);
            }
        }
    }

    /** Encodes 16-bit samples at the rate into an A4800 file at the mode; true when it is written. */
    private boolean encode(byte[] samples, int rate, String outputFile, int mode) throws IOException {
        // createTempFile gives each call its own name in the tmp folder, so two encodes do not
        // clash.
        File wave = File.createTempFile("ESAudio", ".wav", tmpFolder);
        try {
            C_A4800Codec.CEzWaveHeader header = new C_A4800Codec.CEzWaveHeader();
            header.Set(rate, 1);
            // Length in bytes, because samples is already a byte array.
            header.SetWaveLen(samples.length);
            try (FileOutputStream out = new FileOutputStream(wave)) {
                header.write(out);
                out.write(samples);
            }
            try (InputStream in = new FileInputStream(wave)) {
                synchronized (codecLock) {
                    // Encode reads the WAV back; only A4800_NO_ERR counts as written, so a mode
                    // the codec refuses gives false.
                    return C_A4800Codec.Encode(in, outputFile, samplerate, mode) == C_A4800Codec.ErrorCode.A4800_NO_ERR.ordinal();
                }
            }
        } finally {
            // The WAV is deleted on success and on failure alike.
            wave.delete();
        }
    }

    /** Decodes the .a48 entries of the expansion zip that start with prefix, in name order, and encodes them joined. */
    private boolean join(String prefix, int mode, String outputFile) throws IOException {
        ESZipResourceFile zip = expansionFile;
        if (zip == null) {
            return false;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        boolean matched = false;
        // getEntryNames sorts, so story/1.a48 comes before story/2.a48; entries with other
        // endings, such as notes.txt, are skipped.
        for (String name : zip.getEntryNames(prefix)) {
            if (name.endsWith(".a48")) {
                byte[] samples = decode(zip.getInputStream(name));
                if (samples == null) {
                    // One entry that fails to decode fails the whole join.
                    return false;
                }
                joined.write(samples);
                matched = true;
            }
        }
        // With no matching .a48 entry nothing is written. All the joined samples are encoded at
        // the rate of the last entry decoded.
        return matched && encode(joined.toByteArray(), samplerate.value, outputFile, mode);
    }

    // Recording

    public void startRecording(final String file, final double maxTimeMS) {
        // Set before the thread starts, so IsRecording is true at once and a stop left from an
        // earlier recording does not end this one.
        recording = true;
        recordingStopped = false;
        conversionComplete = false;
        recordedSamples = 0;
        new Thread(() -> record(file, maxTimeMS), "ESAudio recording").start();
    }

    private void record(String file, double maxTimeMS) {
        // For example, 500 ms gives 500 * 16000 / 1000 = 8000 samples.
        long maxSamples = (long) (maxTimeMS * RECORDING_RATE / 1000);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            int bufferSize = AudioRecord.getMinBufferSize(RECORDING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDING_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Two bytes per 16-bit sample.
            short[] buffer = new short[bufferSize / 2];
            try {
                recorder.startRecording();
                while (!recordingStopped && recordedSamples < maxSamples) {
                    // Never asks for more than the remaining samples, so capture ends exactly at
                    // maxSamples.
                    int count = recorder.read(buffer, 0, (int) Math.min(buffer.length, maxSamples - recordedSamples));
                    // A negative count is an AudioRecord error; capture ends, and what was read so
                    // far is kept.
                    if (count < 0) {
                        break;
                    }
                    // copyOf keeps only the samples this read filled.
                    pcm.write(A4800.shortArrayToByteArray(Arrays.copyOf(buffer, count)));
                    recordedSamples += count;
                }
                recorder.stop();
            } finally {
                recorder.release();
                // In finally so IsRecording turns false even when the loop throws; during encoding
                // a poller therefore sees false, false.
                recording = false;
            }
            // On a failed or throwing encode, conversionComplete stays false.
            conversionComplete = encode(pcm.toByteArray(), RECORDING_RATE, file, RECORDING_MODE);
        } catch (IOException | RuntimeException e) {
            recording = false;
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        recordingStopped = true;
    }

    public boolean isRecording() {
        return recording;
    }

    public double getRecordingTime() {
        // For example, 8000 samples give 8000 * 1000 / 16000 = 500 ms.
        return recordedSamples * 1000.0 / RECORDING_RATE;
    }

    public boolean isConversionComplete() {
        return conversionComplete;
    }

    // Playing

    public void playSoundFile(final String name, final double totalSilenceMS) {
        // The decode runs on the play thread, so the caller never waits for the codec.
        play(() -> decode(open(name)), totalSilenceMS);
    }

    public void playSoundFileList(final String filePrefix, final int bitrate) {
        play(() -> {
            // join writes its result to a path, so the joined file goes to a temp file that
            // finally deletes after decode has read it, and also when join throws.
            File joined = File.createTempFile("ESAudioList", ".a48", tmpFolder);
            try {
                return join(filePrefix, bitrate, joined.getPath()) ? decode(new FileInputStream(joined)) : null;
            } finally {
                joined.delete();
            }
        }, 0);
    }

    private synchronized void play(final Callable<byte[]> sound, final double totalSilenceMS) {
        // Ends and waits for any earlier play, so at most one play thread runs.
        stopPlaySound();
        // Set before the start so IsPlaying is true at once; the thread's finally clears it even
        // when decode throws or gives null.
        audioPlaying = true;
        playedSamples = 0;
        playThread = new Thread(() -> {
            try {
                byte[] samples = sound.call();
                if (samples != null) {
                    playSamples(samples, totalSilenceMS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                audioPlaying = false;
            }
        }, "ESAudio playing");
        playThread.start();
    }

    private void playSamples(byte[] samples, double totalSilenceMS) {
        // The rate the decode just run on this thread left in samplerate.
        int rate = samplerate.value;
        int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        try {
            track.play();
            write(track, samples);
            // Silence in bytes: 100 ms at 16000 Hz is 1600 samples, so 3200 zero bytes.
            write(track, new byte[2 * (int) (totalSilenceMS * rate / 1000)]);
            track.stop();
        } finally {
            track.release();
        }
    }

    /** Writes bytes to the track until they are all written or the play is stopped. */
    private void write(AudioTrack track, byte[] bytes) {
        int offset = 0;
        // The interrupt from stopPlaySound ends the loop between pieces.
        while (offset < bytes.length && !Thread.currentThread().isInterrupted()) {
            int count = track.write(bytes, offset, Math.min(PIECE_SIZE, bytes.length - offset));
            // Zero, or a negative error code, ends the writing.
            if (count <= 0) {
                return;
            }
            offset += count;
            // Two bytes per sample.
            playedSamples += count / 2;
        }
    }

    public synchronized void stopPlaySound() {
        if (playThread != null) {
            playThread.interrupt();
            try {
                // join returns only after the thread's finally has run, so IsPlaying is already
                // false when this method returns.
                playThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; playThread is still cleared.
                Thread.currentThread().interrupt();
            }
            playThread = null;
        }
    }

    public boolean isAudioPlaying() {
        return audioPlaying;
    }

    public double getCurrentPlaybackTime() {
        // For example, 5696 samples at 16000 Hz give 356 ms.
        return playedSamples * 1000.0 / samplerate.value;
    }

    /** Joins the zip's .a48 entries under scriptFolder into outputFile (a bare name goes into the tmp folder): 1 when written, else 0. */
    public int concateA4800File(String scriptFolder, int bitrate, String outputFile) {
        // A bare name such as joined.a48 becomes tmp/joined.a48.
        String path = outputFile.contains("/") ? outputFile : new File(tmpFolder, outputFile).getPath();
        try {
            return join(scriptFolder, bitrate, path) ? 1 : 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Free megabytes on the storage that holds the tmp folder. */
    public double getFreeSpace() {
        // Bytes to MiB: 1048576 bytes make 1.0.
        return tmpFolder.getUsableSpace() / (1024.0 * 1024.0);
    }

    // The Wi-Fi audio device

    public void initWIFI() {
        wifiAudio = new WifiAudioLibWrapper();
        wifiAudio.SetDisplayWAValuesHelper(new WifiAudioListener());
        // The folder is created before it is handed over as the download path.
        new File(savedDir).mkdirs();
        wifiAudio.WASetDownloadPath(savedDir);
    }

    private class WifiAudioListener extends WifiAudioLibWrapper.DisplayWAValuesHelper {
        /** Gathers the pieces of an answer until its last. */
        @Override
        public void getWAData(boolean bEnd, int nLength, byte[] dlbytes) {
            synchronized (received) {
                // Only the first nLength bytes of each piece are kept.
                received.write(dlbytes, 0, nLength);
                if (bEnd) {
                    // recvResult is set before recvID rises, so a poller that sees the new id
                    // finds the new text; the reset starts the next answer empty.
                    recvResult = new String(received.toByteArray(), StandardCharsets.UTF_8);
                    received.reset();
                    recvID++;
                }
            }
        }

        @Override
        public void getWAStatus(int iValue, int iTotalDataSize, int iCacheDataSize, int iDownloadSize, int iDownloadSpeed, byte[] vendorData) {
            // Status values other than these leave connected as it is.
            if (iValue == WifiAudioLibWrapper.GPTYPE_ConnectionStatus_Connected) {
                connected = true;
            } else if (iValue == WifiAudioLibWrapper.GPTYPE_ConnectionStatus_DisConnected
                    || iValue == WifiAudioLibWrapper.Error_LostConnection || iValue == WifiAudioLibWrapper.Error_SocketClosed) {
                connected = false;
            }
        }
    }

    public void TCPClientInit(final String ip, final int port) {
        // Connecting runs off the caller's thread; the outcome arrives through getWAStatus.
        new Thread(() -> wifiAudio.WAConnectToDevice(ip, port), "ESAudio connecting").start();
    }

    public void TCPClientFinish() {
        wifiAudio.WADisconnect();
    }

    public boolean isConnect() {
        return connected;
    }

    public void SendFile(final String name) {
        // Reset before the thread starts, so a poller sees 0 until this send ends.
        sendResult = 0;
        byteSend = 0;
        new Thread(() -> sendResult = send(name) ? 1 : -1, "ESAudio sending").start();
    }

    private boolean send(String name) {
        try (InputStream in = open(name)) {
            // A missing name or a refused start gives -1 and sends nothing.
            if (in == null || wifiAudio.WASendDataTransStart(TO_DEVICE, 0) < 0) {
                return false;
            }
            byte[] piece = new byte[PIECE_SIZE];
            // For example, 3000 bytes go as pieces of 1024, 1024 and 952.
            for (int count; (count = in.read(piece)) > 0; ) {
                if (wifiAudio.WASendDataTransRawData(piece, count) < 0) {
                    return false;
                }
                // Counts only the pieces the library accepted.
                byteSend += count;
            }
            return wifiAudio.WASendDataTransStop(false) >= 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getByteSend() {
        return byteSend;
    }

    public int getSendResult() {
        return sendResult;
    }

    public void SendVendorCmd(byte[] data) {
        // The whole array goes as one command.
        wifiAudio.WASendVendorCmd(data, data.length);
    }

    public void GetDataFromDevice() {
        // The answer comes back in pieces through getWAData, which fills recvResult.
        wifiAudio.WASendDataTransStart(FROM_DEVICE, 0);
    }

    public String getRecvResult() {
        return recvResult;
    }

    public int getRecvID() {
        return recvID;
    }
}
