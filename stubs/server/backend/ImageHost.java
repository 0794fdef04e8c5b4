// Stands in for the image host at App.IMAGE_HOST: GET /max/<PathUtils.to(id)>/<id> and /min/...
// serve what the TCP upload service stored; 404 where nothing is.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageHost {

    /** The app's PathUtils.to: the first 8 hex digits n give "n % 3849/n % 7130". */
    static String to(String id) {
        int n = Integer.parseInt(id.substring(0, 8), 16);
        return n % 3849 + "/" + n % 7130;
    }

    static void handle(Backend backend, HttpExchange exchange) throws IOException {
        // /max/<a>/<b>/<id> -> ["", "max", a, b, id]
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] image = null;
        if (parts.length == 5 && (parts[1].equals("max") || parts[1].equals("min"))) {
            try {
                if (to(parts[4]).equals(parts[2] + "/" + parts[3])) {
                    synchronized (backend.store) {
                        image = backend.store.images.get(parts[1] + "/" + parts[4]);
                    }
                }
            } catch (RuntimeException e) {
                // not an id PathUtils.to takes
            }
        }
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Avatars change under the same URL: nothing may be cached.
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    /**
     * Stores an uploaded raw photo as the app's ImageUtils.saveDraft sizes it: max at most 720
     * square, min 128 square. Bytes that do not decode are served as they are.
     */
    static void putPhoto(Store store, String id, byte[] raw) {
        byte[] max = raw;
        byte[] min = raw;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(raw));
            if (image != null) {
                if (image.getWidth() > 720) {
                    max = jpeg(image, 720, 720);
                }
                min = jpeg(image, 128, 128);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (store) {
            store.images.put("max/" + id, max);
            store.images.put("min/" + id, min);
        }
    }

    private static byte[] jpeg(BufferedImage image, int width, int height) throws IOException {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }
}
