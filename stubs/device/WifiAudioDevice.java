/*
 * Stand-in for the Wi-Fi audio device, which can't be had. Run: java WifiAudioDevice.java PORT FOLDER
 * It listens on loopback, keeps each file sent to it in FOLDER, answers a data transfer start
 * that asks for data from the device with a JSON list of the files it holds (name and size), and
 * prints each vendor command it gets, in hex.
 *
 * Framing, both ways (as in stubs/native/WifiAudioLib.c): mode (1 byte), command (1 byte),
 * payload length (4 bytes, little-endian), payload. Mode 3 is data transfer (command 0 start,
 * with di and dt, di 1 asking for data from the device; 1 stop; 2 raw data), mode 255 a vendor command.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WifiAudioDevice {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("device listening on port " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket, folder);
                } catch (IOException e) {
                    System.out.println("connection ended: " + e);
                }
            }
        }
    }

    private static void serve(Socket socket, File folder) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        OutputStream file = null;
        while (true) {
            int mode;
            try {
                mode = in.readUnsignedByte();
            } catch (EOFException e) {
                return;
            }
            int command = in.readUnsignedByte();
            byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(payload);
            if (mode == 255) {
                StringBuilder hex = new StringBuilder();
                for (byte b : payload) {
                    hex.append(String.format("%02x ", b & 0xff));
                }
                System.out.println("vendor command: " + hex.toString().trim());
            } else if (mode == 3 && command == 0 && payload[0] == 1) {
                sendFileList(out, folder);
            } else if (mode == 3 && command == 0) {
                File kept = new File(folder, "file" + (folder.list().length + 1));
                file = new FileOutputStream(kept);
                System.out.println("receiving " + kept.getName());
            } else if (mode == 3 && command == 2 && file != null) {
                file.write(payload);
            } else if (mode == 3 && command == 1 && file != null) {
                file.close();
                file = null;
                System.out.println("file kept");
            }
        }
    }

    private static void sendFileList(OutputStream out, File folder) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File file : files) {
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(file.getName())
                    .append("\",\"size\":").append(file.length()).append('}');
        }
        byte[] list = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        send(out, 0, new byte[] {1, 0});
        for (int offset = 0; offset < list.length; offset += 1024) {
            send(out, 2, Arrays.copyOfRange(list, offset, Math.min(list.length, offset + 1024)));
        }
        send(out, 1, new byte[] {0});
    }

    private static void send(OutputStream out, int command, byte[] payload) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 3).put((byte) command).putInt(payload.length);
        out.write(header.array());
        out.write(payload);
        out.flush();
    }
}
