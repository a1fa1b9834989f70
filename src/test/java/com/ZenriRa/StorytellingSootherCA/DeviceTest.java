/*
 * Each test starts the device program as a separate Java process on a free loopback port, with a
 * fresh temp folder to keep its files. It waits for the program's first line to know it is
 * listening, then a background thread gathers every later line. Tests drive ESAudio through Lua,
 * then check both the Lua results and what the device printed or kept in its folder.
 */
package com.ZenriRa.StorytellingSootherCA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The Wi-Fi audio device functions, against the device stand-in on loopback. */
public class DeviceTest extends AppHarness {
    /**
     * The reader thread appends while the test thread reads, so the list must be safe for
     * concurrent use.
     */
    private final List<String> deviceOutput = new CopyOnWriteArrayList<>();
    private Process device;
    private File deviceFolder;
    private int port;

    @Before
    public void startDevice() throws Exception {
        deviceFolder = Files.createTempDirectory("device").toFile();
        port = freePort();
        // The java launcher runs the single source file directly; stderr is merged so all output
        // arrives on one stream.
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/device/WifiAudioDevice.java",
                String.valueOf(port), deviceFolder.getPath()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(device.getInputStream()));
        // Blocks until the first line; the test fails unless the device reports that it is
        // listening.
        assertTrue(output.readLine().startsWith("device listening"));
        new Thread(() -> output.lines().forEach(deviceOutput::add)).start();
    }

    @After
    public void stopDevice() {
        // Disconnects before the process is killed.
        run("ESAudio.StopConnect()");
        device.destroy();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return, so nothing is left
        // listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Waits up to 5 s for what the device prints. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // On failure, the message shows everything the device printed.
        assertTrue(deviceOutput.toString(), condition.getAsBoolean());
    }

    private void connect() throws Exception {
        run("ESAudio.StartConnect('127.0.0.1', " + port + ")");
        await("ESAudio.IsConnect()");
    }

    @Test
    public void startConnectAndStopConnectFollowTheConnection() throws Exception {
        connect();
        run("ESAudio.StopConnect()");
        // Checked at once, without waiting: StopConnect must leave IsConnect false on return.
        assertEquals("false", eval("ESAudio.IsConnect()"));
    }

    @Test
    public void startConnectWhereNothingListensLeavesItUnconnected() throws Exception {
        // A fresh free port has no listener, so the connection attempt can only fail.
        run("ESAudio.StartConnect('127.0.0.1', " + freePort() + ")");
        Thread.sleep(1000);
        assertEquals("false", eval("ESAudio.IsConnect()"));
    }

    @Test
    public void deviceClosingTheConnectionTurnsIsConnectFalse() throws Exception {
        connect();
        // Killing the process drops the connection from the device's side.
        device.destroy();
        await("not ESAudio.IsConnect()");
    }

    @Test
    public void sendFileKeepsTheFileOnTheDevice() throws Exception {
        byte[] song = new byte[3000];
        // Seed 7 makes the bytes the same on every run; 3000 bytes go as three pieces.
        new Random(7).nextBytes(song);
        Files.write(new File(tmpFolder(), "song.a48").toPath(), song);
        connect();
        run("ESAudio.SendFile('song.a48')");
        await("ESAudio.GetSendResult() ~= 0");
        // GetSendResult gives the result and the byte count.
        assertEquals("1,3000", eval("ESAudio.GetSendResult()"));
        // The device keeps the first file it receives as file1.
        File kept = new File(deviceFolder, "file1");
        waitFor(() -> deviceOutput.contains("file kept"));
        assertArrayEquals(song, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void sendFileFailsWithoutAConnectionOrForAMissingName() throws Exception {
        Files.write(new File(tmpFolder(), "song.a48").toPath(), new byte[] {1, 2});
        run("ESAudio.SendFile('song.a48')");
        await("ESAudio.GetSendResult() ~= 0");
        // The parentheses keep only the result and drop the byte count; sending without a
        // connection fails.
        assertEquals("-1", eval("(ESAudio.GetSendResult())"));
        connect();
        run("ESAudio.SendFile('missing.a48')");
        await("ESAudio.GetSendResult() ~= 0");
        assertEquals("-1", eval("(ESAudio.GetSendResult())"));
    }

    @Test
    public void sendVendorCmdSendsCommandAndDataAsOneCommand() throws Exception {
        connect();
        // The Lua escapes give the bytes 01 02 and ff, which the device must print as a single
        // command.
        run("ESAudio.SendVendorCmd('\\1\\2', '\\255')");
        waitFor(() -> deviceOutput.contains("vendor command: 01 02 ff"));
    }

    @Test
    public void getFileListGivesTheDevicesFilesAsJson() throws Exception {
        Files.write(new File(deviceFolder, "story.a48").toPath(), new byte[5]);
        connect();
        // Before any answer the id is 0.
        assertEquals("0,", eval("ESAudio.GetRecvResult()"));
        run("ESAudio.GetFileList()");
        // The id turns 1 once the first complete answer is in.
        await("ESAudio.GetRecvResult() == 1");
        assertEquals("1,[{\"name\":\"story.a48\",\"size\":5}]", eval("ESAudio.GetRecvResult()"));
    }
}
