// Stand-in for the app's content server: plain HTTP on this machine, serving sticker packs made
// from the placeholder images in stubs/content/stickers, and the templates of stubs/content/templates
// (each a folder <slug> with its document.json and images): their list, files and <slug>.zip.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
    private static final Pattern TEMPLATE_PACK = Pattern.compile("/templates/(\\w+)\\.zip");
    private static final Pattern TEMPLATE_FILE = Pattern.compile("/templates/(\\w+/[\\w.]+)");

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

    // {"data":[{"title","slug","thumb","width","height"}]}, the thumbnail being the template's background
    private byte[] templateList() throws IOException, JSONException {
        JSONArray data = new JSONArray();
        File[] folders = new File(root, "templates").listFiles(File::isDirectory);
        Arrays.sort(folders);
        for (File folder : folders) {
            JSONObject document = new JSONObject(new String(Files.readAllBytes(new File(folder, "document.json").toPath()), "UTF-8"));
            data.put(new JSONObject().put("title", document.getString("title")).put("slug", folder.getName())
                    .put("thumb", folder.getName() + "/" + document.getString("background"))
                    .put("width", document.getInt("width")).put("height", document.getInt("height")));
        }
        return new JSONObject().put("data", data).toString().getBytes("UTF-8");
    }

    private byte[] templatePack(String slug) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : new File(new File(root, "templates"), slug).listFiles()) {
                zip.putNextEntry(new ZipEntry(slug + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        Matcher thumb = STICKER_THUMB.matcher(path);
        Matcher pack = STICKER_PACK.matcher(path);
        Matcher templatePack = TEMPLATE_PACK.matcher(path);
        Matcher templateFile = TEMPLATE_FILE.matcher(path);
        if (path.equals("/templates/items.json")) {
            try {
                body = templateList();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (templatePack.matches() && new File(root, "templates/" + templatePack.group(1)).isDirectory()) {
            body = templatePack(templatePack.group(1));
        } else if (templateFile.matches() && new File(root, "templates/" + templateFile.group(1)).isFile()) {
            body = Files.readAllBytes(new File(root, "templates/" + templateFile.group(1)).toPath());
        } else if (thumb.matches()) {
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
