// Stand-in for the album web server (index.php) that AffectiveSpeech talks to; the real one is not
// part of this project. A plain HTTP server on 127.0.0.1, run as: java stubs/AlbumServer.java PORT ALBUMS_DIR
// Each album is a sub-folder of ALBUMS_DIR holding client.txt (the client's name), question.txt
// (the question to ask) and the photos (image files, in name order, counted from 0). Answers are
// kept in memory while the server runs.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class AlbumServer implements HttpHandler {

    private final File root;
    // "album/index" -> "yes" or "no", the last answer given for that photo
    private final Properties answers = new Properties();

    public AlbumServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new AlbumServer(new File(args[1])));
        server.start();
        System.out.println("Album server on http://127.0.0.1:" + args[0] + "/albums/index.php");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("GET " + exchange.getRequestURI());
        Properties params = new Properties();
        String[] pairs = (query == null) ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.setProperty(pairs[i].substring(0, eq),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        String command = params.getProperty("command");
        String mode = params.getProperty("mode");
        String name = params.getProperty("directory");
        File album = (name == null) ? null : new File(root, name);
        if (!exchange.getRequestURI().getPath().endsWith("index.php")) {
            text(exchange, 404, "Not found");
        } else if ("listAlbums".equals(command)) {
            File[] dirs = root.listFiles();
            Arrays.sort(dirs);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    sb.append(sb.length() > 0 ? "<br>" : "").append(dirs[i].getName());
                }
            }
            text(exchange, 200, sb.toString());
        } else if (album == null || !album.isDirectory()) {
            text(exchange, 404, "No album " + name);
        } else if ("getClient".equals(command)) {
            text(exchange, 200, read(new File(album, "client.txt")));
        } else if ("getQuestion".equals(command)) {
            text(exchange, 200, read(new File(album, "question.txt")));
        } else if ("countPhotos".equals(command)) {
            text(exchange, 200, String.valueOf(photos(album).length));
        } else if ("photo".equals(mode)) {
            File photo = photos(album)[Integer.parseInt(params.getProperty("image"))];
            reply(exchange, 200, "image/" + photo.getName().replaceAll(".*\\.", "").toLowerCase(),
                    Files.readAllBytes(photo.toPath()));
        } else if ("newsletter".equals(mode)) {
            newsletter(exchange, name, album, params);
        } else {
            text(exchange, 400, "Unknown request");
        }
    }

    private void newsletter(HttpExchange exchange, String name, File album, Properties params)
            throws IOException {
        String image = params.getProperty("image");
        String ans = params.getProperty("ans");
        String client = read(new File(album, "client.txt"));
        StringBuffer page = new StringBuffer("<html><body>");
        if (image == null) {
            page.append("<h1>Newsletter for " + client + "</h1>");
            File[] photos = photos(album);
            for (int i = 0; i < photos.length; i++) {
                if ("yes".equals(answers.getProperty(name + "/" + i))) {
                    page.append("<p>Photo " + i + ": " + img(name, i) + "</p>");
                }
            }
        } else {
            if (ans != null) {
                answers.setProperty(name + "/" + image, ans);
                System.out.println("Album " + name + ", photo " + image + ": answered " + ans);
                page.append("<p>Answer " + ans + " recorded for photo " + image + ".</p>");
            }
            page.append("<p>Photo " + image + ": " + img(name, Integer.parseInt(image)) + "</p>");
        }
        reply(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes("UTF-8"));
    }

    private static String img(String album, int i) {
        return "<img src=\"index.php?mode=photo&amp;directory=" + album + "&amp;image=" + i + "\">";
    }

    private static File[] photos(File album) {
        File[] photos = album.listFiles(new java.io.FileFilter() {
            public boolean accept(File f) {
                return f.getName().toLowerCase().matches(".*\\.(png|jpg|jpeg|gif)");
            }
        });
        Arrays.sort(photos);
        return photos;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "text/plain", body.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                type.startsWith("text") ? type + "; charset=utf-8" : type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
