// Stand-in (stubs/) for a LAN thermal printer, which is a device: it listens on 127.0.0.1 at the
// given port, and for each connection prints how many bytes it received and appends them to a file.
// Run: java stubs/printer/LanPrinter.java PORT FILE
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LanPrinter {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String file = args.length > 1 ? args[1] : "received.bin";
        try (ServerSocket server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress())) {
            System.out.println("LAN printer listening on 127.0.0.1:" + port + ", writing to " + file);
            while (true) {
                try (Socket socket = server.accept();
                     InputStream in = socket.getInputStream();
                     OutputStream out = new FileOutputStream(file, true)) {
                    long count = 0;
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) >= 0; count += n) {
                        out.write(buffer, 0, n);
                    }
                    System.out.println("received " + count + " bytes");
                }
            }
        }
    }
}
