/*
 * Stand-in for the game's HTTP server, which is not rebuilt: it answers highscore.php,
 * upload_challenge.php and download_challenge.php on 127.0.0.1 with the byte layouts that Main's
 * worker threads write and read, and keeps everything in memory until it stops.
 * Start: java -cp target/classes server.GameServer <port>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer implements HttpHandler {
    private static final int MAGIC = 0xCAFEBABE;
    private static final int TRACKS = 6;

    private final HttpServer http;
    /** Per track, the best five as {time, name}, lowest time first. */
    private final List<List<Object[]>> scores = new ArrayList<List<Object[]>>();
    /** Challenge code to the stored challenge, in the download reply's field order. */
    private final Map<String, Challenge> challenges = new HashMap<String, Challenge>();
    private final Random random = new Random();

    private static final class Challenge {
        int slot, character, track, seed, time;
        byte[] data;
        String name, host;
    }

    public GameServer(int port) throws IOException {
        for (int i = 0; i < TRACKS; i++) {
            scores.add(new ArrayList<Object[]>());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = null;
        try {
            byte[] request = readAll(exchange.getRequestBody());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && in.readInt() == MAGIC) {
                synchronized (this) {
                    if (path.endsWith("/highscore.php")) {
                        reply = highscores(in);
                    } else if (path.endsWith("/upload_challenge.php")) {
                        reply = upload(in);
                    } else if (path.endsWith("/download_challenge.php")) {
                        reply = download(in);
                    }
                }
            }
        } catch (IOException e) {
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    /** Merges the sent bests into each track's top five and replies with all six tables. */
    private byte[] highscores(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int track = in.readUnsignedByte();
            int time = in.readInt();
            String name = readString(in);
            if (track < TRACKS) {
                insert(scores.get(track), time, name);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int track = 0; track < TRACKS; track++) {
            List<Object[]> table = scores.get(track);
            out.writeByte(table.size());
            for (int i = 0; i < table.size(); i++) {
                out.writeInt(((Integer) table.get(i)[0]).intValue());
                writeString(out, (String) table.get(i)[1]);
            }
        }
        return bytes.toByteArray();
    }

    /** A time already held under the same name is not added twice. */
    private static void insert(List<Object[]> table, int time, String name) {
        int at = 0;
        for (int i = 0; i < table.size(); i++) {
            Object[] entry = table.get(i);
            int held = ((Integer) entry[0]).intValue();
            if (held == time && name.equals(entry[1])) {
                return;
            }
            if (held <= time) {
                at = i + 1;
            }
        }
        table.add(at, new Object[] {Integer.valueOf(time), name});
        if (table.size() > 5) {
            table.remove(5);
        }
    }

    private byte[] upload(DataInputStream in) throws IOException {
        Challenge challenge = new Challenge();
        challenge.slot = in.readUnsignedByte();
        challenge.character = in.readUnsignedByte();
        challenge.track = in.readUnsignedByte();
        challenge.seed = in.readInt();
        challenge.time = in.readInt();
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("bad data length");
        }
        challenge.data = new byte[length];
        in.readFully(challenge.data);
        challenge.name = readString(in);
        challenge.host = readString(in);
        String code;
        do {
            code = "";
            for (int i = 0; i < 6; i++) {
                code += (char) ('a' + random.nextInt(26));
            }
        } while (challenges.containsKey(code));
        challenges.put(code, challenge);
        return (code + "\0").getBytes("ISO-8859-1");
    }

    private byte[] download(DataInputStream in) throws IOException {
        Challenge challenge = challenges.get(readString(in));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (challenge == null) {
            out.writeByte(0);
            return bytes.toByteArray();
        }
        out.writeByte(1);
        out.writeByte(challenge.slot);
        out.writeByte(challenge.character);
        out.writeByte(challenge.track);
        out.writeInt(challenge.seed);
        out.writeInt(challenge.time);
        out.writeInt(challenge.data.length);
        // the byte the client skips
        out.writeByte(0);
        out.write(challenge.data);
        writeString(out, challenge.name);
        writeString(out, challenge.host);
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** 0-terminated, one byte per character, as the client's readCString reads it. */
    private static String readString(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.readUnsignedByte()) != 0;) {
            text.append((char) c);
        }
        return text.toString();
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes("ISO-8859-1"));
        out.writeByte(0);
    }
}
