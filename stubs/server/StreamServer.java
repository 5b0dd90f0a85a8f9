import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Shoutcast (v1) stream server the app's live stream and remote MP3 come from,
 * for running the app on this machine. It is not part of the app.
 *
 * Run from the project folder: java stubs/server/StreamServer.java [port [mp3 file]]
 * (port 8765 and stubs/server/remote.mp3 unless given). It answers on localhost:
 *   GET /live        the MP3's audio in an endless loop, paced at its bitrate (audio/mpeg)
 *   GET /remote.mp3  the MP3 file; a Range header gets its part (206)
 *   GET /7.html      the Shoutcast statistics line
 *                    <html><body>current,1,peak,max,unique,bitrate,title</body></html>
 *                    counted from the open /live connections; unique is the number of client
 *                    addresses among them, max is MAX_LISTENERS, bitrate and title come from
 *                    the file (its first frame, its ID3v1 title or else its name).
 *
 * remote.mp3 is a 2-second tone made with:
 *   sox -n -r 44100 -c 1 remote.wav synth 2 sine 523 vol 0.5
 *   lame --quiet -b 64 remote.wav remote.mp3
 *   id3v2 -t "Remote Tone" -a "Loopback Band" -A "Server Samples" -y 2024 remote.mp3
 */
public class StreamServer {
    /** Listener limit reported by /7.html */
    static final int MAX_LISTENERS = 32;

    static byte[] file;
    /** The file's audio frames, without its ID3 tags */
    static int audioStart, audioEnd;
    static int bitrate;
    static String title;

    static int currentListeners, peakListeners;
    /** Open /live connections per client address */
    static final Map<String, Integer> listeners = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path path = Paths.get(args.length > 1 ? args[1] : "stubs/server/remote.mp3");
        file = Files.readAllBytes(path);
        readFile(path.getFileName().toString());

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/live", StreamServer::live);
        server.createContext("/remote.mp3", StreamServer::remote);
        server.createContext("/7.html", StreamServer::stats);
        // Each live listener keeps a thread
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stream server on http://localhost:" + port + "/ (live, remote.mp3, 7.html)");
    }

    /**
     * Finds the audio between the ID3v2 and ID3v1 tags, the bitrate of the first MPEG-1 Layer III
     * frame and the title.
     */
    static void readFile(String name) {
        audioStart = 0;
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
            audioStart = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
        }
        audioEnd = file.length;
        title = name;
        if (file.length >= 128 && new String(file, file.length - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            audioEnd = file.length - 128;
            String tagTitle = new String(file, file.length - 125, 30, StandardCharsets.ISO_8859_1);
            tagTitle = tagTitle.replace("\0", "").trim();
            if (!tagTitle.isEmpty()) {
                title = tagTitle;
            }
        }
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        for (int i = audioStart; i + 2 < audioEnd; i++) {
            if ((file[i] & 0xff) == 0xff && (file[i + 1] & 0xfe) == 0xfa) {
                bitrate = kbps[(file[i + 2] >> 4) & 0x0f];
                audioStart = i;
                break;
            }
        }
    }

    static void live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listeners.merge(address, 1, Integer::sum);
        }
        // Shoutcast v1 answers with an "ICY 200 OK" status line; this stub sends a plain HTTP 200
        // with icy- headers and no in-stream metadata.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-name", title);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            // A quarter of a second of audio every quarter of a second
            int chunk = Math.max(bitrate, 8) * 1000 / 8 / 4;
            int position = audioStart;
            while (true) {
                int count = Math.min(chunk, audioEnd - position);
                out.write(file, position, count);
                out.flush();
                position += count;
                if (position >= audioEnd) {
                    position = audioStart;
                }
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone
        } finally {
            synchronized (listeners) {
                currentListeners--;
                if (listeners.merge(address, -1, Integer::sum) <= 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }

    static void remote(HttpExchange exchange) throws IOException {
        int from = 0;
        int to = file.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.contains("-")) {
            String[] parts = range.substring(6).split("-", 2);
            if (parts[0].isEmpty()) {
                from = Math.max(0, file.length - Integer.parseInt(parts[1].trim()));
            } else {
                from = Integer.parseInt(parts[0].trim());
                if (!parts[1].isEmpty()) {
                    to = Math.min(to, Integer.parseInt(parts[1].trim()));
                }
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, from, to - from + 1);
        } catch (IOException e) {
            // The client stopped reading
        }
        exchange.close();
    }

    static void stats(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            // The second field, stream status, is always 1 here; Shoutcast reports 0 while no
            // source feeds the stream.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size()
                + "," + bitrate + "," + title;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
