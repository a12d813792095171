package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the content server: a small local HTTP server, bound to this machine only, serving
 * from a folder of its own. The folder holds inapp.txt, a line "id version price" a product, and
 * each product's content file, named by its id. GET /inapp answers a line "id\tversion\tprice\tsize"
 * a product, the size being the content file's length; GET /content/ID answers the content file,
 * from the offset that a "Range: bytes=N-" header names.
 */
public final class ContentServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private final File mFolder;
    private final HttpServer mServer;

    public ContentServer(File folder, int port) throws IOException {
        mFolder = folder;
        folder.mkdirs();
        new File(folder, "inapp.txt").createNewFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/inapp", this::sendInAppInfo);
        mServer.createContext("/content/", this::sendContent);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Puts a product's content, of the given size, in the folder, and its line in inapp.txt.
     */
    public synchronized void publish(String id, String version, String price, int size) throws IOException {
        byte[] content = new byte[size];
        new Random(id.hashCode()).nextBytes(content);
        Files.write(new File(mFolder, id).toPath(), content);
        StringBuilder list = new StringBuilder();
        for (String line : Files.readAllLines(new File(mFolder, "inapp.txt").toPath()))
            if (!line.startsWith(id + " "))
                list.append(line).append('\n');
        list.append(id).append(' ').append(version).append(' ').append(price).append('\n');
        Files.write(new File(mFolder, "inapp.txt").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void sendInAppInfo(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String line : Files.readAllLines(new File(mFolder, "inapp.txt").toPath())) {
            String[] fields = line.split(" ", 3);
            if (fields.length == 3)
                body.append(String.join("\t", fields)).append('\t')
                        .append(new File(mFolder, fields[0]).length()).append('\n');
        }
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendContent(HttpExchange exchange) throws IOException {
        File file = new File(mFolder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile() || file.getName().equals("inapp.txt")) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = RANGE.matcher(range != null ? range : "");
        long from = matcher.matches() ? Math.min(Long.parseLong(matcher.group(1)), file.length()) : 0;
        byte[] body = new byte[(int)(file.length() - from)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(body);
        }
        if (matcher.matches())
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        send(exchange, matcher.matches() ? 206 : 200, body);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
