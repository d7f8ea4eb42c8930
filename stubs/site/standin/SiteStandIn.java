package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the image-board site that the app reads (its pref_domain), which these machines
 * cannot reach. A small HTTPS server on this machine that computes every page from a data file of
 * posts, read again on each request:
 *   /post/index/{page}[/{tags}]  75 posts a page, newest id first; "-tag" excludes a tag
 *   /post/show/{id}[/...]        the post's tags, each with the number of posts that carry it
 *   /data/[preview/|sample/]{id}.{type}  a generated image (or an empty Flash file) of that post
 * Data file lines: "ID[-LASTID] RATING SCORE TYPE TAG..." (a range gives one post per id; "#"
 * starts a comment). Run alone: java stubs/site/standin/SiteStandIn.java PORT DATAFILE [KEYSTORE]
 * from the project root, then set pref_domain to "localhost:PORT".
 */
public class SiteStandIn {

    static final int PAGE_SIZE = 75;

    static class Post {
        final int id;
        final String rating;
        final String score;
        final String type;
        final List<String> tags;

        Post(int id, String rating, String score, String type, List<String> tags) {
            this.id = id;
            this.rating = rating;
            this.score = score;
            this.type = type;
            this.tags = tags;
        }

        String file() {
            return id + "." + type;
        }
    }

    private final Path data;

    private SiteStandIn(Path data) {
        this.data = data;
    }

    /** Starts the server on the port (0 for a free one); the keystore password is "standin". */
    public static HttpsServer start(int port, Path data, Path keystore) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        SiteStandIn site = new SiteStandIn(data);
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                Paths.get(args.length > 2 ? args[2] : "stubs/localhost.p12"));
        System.out.println("Site stand-in on https://localhost:" + server.getAddress().getPort());
    }

    List<Post> posts() throws IOException {
        List<Post> posts = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            String[] ids = f[0].split("-");
            int first = Integer.parseInt(ids[0]);
            int last = ids.length > 1 ? Integer.parseInt(ids[1]) : first;
            List<String> tags = Arrays.asList(Arrays.copyOfRange(f, 4, f.length));
            for (int id = first; id <= last; id++) {
                posts.add(new Post(id, f[1].toUpperCase(), f[2], f[3], tags));
            }
        }
        posts.sort((a, b) -> Integer.compare(b.id, a.id));
        return posts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        byte[] body;
        String contentType = "text/html; charset=utf-8";
        int status = 200;
        try {
            if (path.length >= 4 && path[1].equals("post") && path[2].equals("index")) {
                String tags = path.length > 4 ? URLDecoder.decode(path[4], StandardCharsets.UTF_8) : "";
                body = index(Integer.parseInt(path[3]), tags, host).getBytes(StandardCharsets.UTF_8);
            } else if (path.length >= 4 && path[1].equals("post") && path[2].equals("show")) {
                body = show(Integer.parseInt(path[3])).getBytes(StandardCharsets.UTF_8);
            } else if (path.length >= 3 && path[1].equals("data")) {
                String variant = path.length > 3 ? path[2] : "";
                body = image(path[path.length - 1], variant);
                contentType = "application/octet-stream";
            } else {
                body = null;
            }
        } catch (NumberFormatException e) {
            body = null;
        }
        if (body == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Tags are split on spaces; "%-2F" stands for "/" and a leading "-" excludes the tag. */
    private String index(int page, String query, String host) throws IOException {
        List<String> wanted = new ArrayList<>();
        List<String> excluded = new ArrayList<>();
        for (String tag : query.replace("%-2F", "/").toLowerCase().split(" ")) {
            if (tag.startsWith("-")) {
                excluded.add(tag.substring(1));
            } else if (!tag.isEmpty()) {
                wanted.add(tag);
            }
        }
        List<Post> found = new ArrayList<>();
        for (Post post : posts()) {
            if (post.tags.containsAll(wanted) && excluded.stream().noneMatch(post.tags::contains)) {
                found.add(post);
            }
        }
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        List<Post> shown = from < found.size()
                ? found.subList(from, Math.min(found.size(), from + PAGE_SIZE)) : new ArrayList<>();

        StringBuilder html = new StringBuilder("<html><head><title>Posts</title></head><body><div id=\"posts\">\n");
        StringBuilder script = new StringBuilder("<script>Post.register_resp({\"posts\":[");
        for (Post post : shown) {
            html.append("<span class=\"thumb\" id=\"p").append(post.id).append("\"><a href=\"/post/show/")
                    .append(post.id).append('/').append(String.join("-", post.tags))
                    .append("\"><img class=\"preview\" src=\"https://").append(host).append("/data/preview/")
                    .append(post.file()).append("\"></a><span class=\"post-score\">").append(post.score)
                    .append(' ').append(post.rating).append("</span></span>\n");
            script.append("{\"id\":").append(post.id).append(",\"file_url\":\"https://").append(host)
                    .append("/data/").append(post.file()).append("\"},");
        }
        return html.append("</div>\n").append(script).append("]});</script></body></html>").toString();
    }

    private String show(int id) throws IOException {
        List<Post> posts = posts();
        for (Post post : posts) {
            if (post.id == id) {
                StringBuilder html = new StringBuilder("<html><body><ul id=\"tag-sidebar\">\n");
                for (String tag : post.tags) {
                    // A count here covers only the posts of the data file, where a live site would
                    // count all of its posts, and every tag is listed under the one class
                    // tag-type-general.
                    long count = posts.stream().filter(p -> p.tags.contains(tag)).count();
                    html.append("<li class=\"tag-type-general\"><a href=\"/wiki/show/").append(tag)
                            .append("\">?</a> <a href=\"/post/index/1/").append(tag).append("\">").append(tag)
                            .append("</a> <span class=\"post-count\">").append(count).append("</span></li>\n");
                }
                return html.append("</ul></body></html>").toString();
            }
        }
        return null;
    }

    /** A solid image in a colour of the post's id, larger for sample and full files. */
    private byte[] image(String file, String variant) throws IOException {
        for (Post post : posts()) {
            if (post.file().equals(file)) {
                if (post.type.equals("swf")) {
                    // An empty Flash movie: header, a zero-bit frame rectangle, rate, one frame, end tag.
                    return new byte[]{'F', 'W', 'S', 10, 15, 0, 0, 0, 0, 0, 12, 1, 0, 0, 0};
                }
                // Unlike a live site, which returns the uploaded file, every non-Flash post gets a
                // square of one colour, 64, 256 or 512 pixels a side for preview, sample and full
                // files, with its hue taken from the id modulo 36: post 8500 gives 8500 % 36 = 4,
                // a hue of 4/36.
                int size = variant.equals("preview") ? 64 : variant.equals("sample") ? 256 : 512;
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((post.id % 36) / 36f, 0.6f, 0.9f);
                for (int x = 0; x < size; x++) {
                    for (int y = 0; y < size; y++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, post.type.equals("jpg") ? "jpeg" : post.type, out);
                return out.toByteArray();
            }
        }
        return null;
    }
}
