// Stand-in for the app's content server: plain HTTP on this machine, serving sticker packs made
// from the placeholder images in stubs/content/stickers.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
    private static final Pattern STICKER_THUMB = Pattern.compile("/stickers/th_(\\w+)/th_\\1_(\\d+)\\.png");
    private static final Pattern STICKER_PACK = Pattern.compile("/stickers/(\\w+)\\.zip");

    private final HttpServer server;
    private final File root;

    // Listens on the loopback address at the port of the given URL (one of the app's URL strings)
    public ContentServer(String url, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private File[] stickerImages() {
        File[] images = new File(root, "stickers").listFiles((dir, name) -> name.endsWith(".png"));
        Arrays.sort(images);
        return images;
    }

    // A pack <key>.zip holds <key>/<key>_NN.png and its thumbnail <key>/th_<key>_NN.png per image
    private byte[] stickerPack(String key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] images = stickerImages();
            for (int i = 0; i < images.length; i++) {
                String name = String.format("%s_%02d.png", key, i + 1);
                for (String entry : new String[]{key + "/" + name, key + "/th_" + name}) {
                    zip.putNextEntry(new ZipEntry(entry));
                    zip.write(Files.readAllBytes(images[i].toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        Matcher thumb = STICKER_THUMB.matcher(path);
        Matcher pack = STICKER_PACK.matcher(path);
        if (thumb.matches()) {
            File[] images = stickerImages();
            body = Files.readAllBytes(images[(Integer.parseInt(thumb.group(2)) - 1) % images.length].toPath());
        } else if (pack.matches()) {
            body = stickerPack(pack.group(1));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
