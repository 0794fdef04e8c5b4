// Stands in for the TCP upload service at App.FILE_HOST:App.FILE_PORT, as the app's
// service/UploadHandler speaks it: a 40-byte header, then 8-byte offsets, resuming from the bytes
// already held. Completed uploads go to the image host.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Header (big-endian, zero-padded to 40 bytes): type (1 photo, 2 baby avatar, 3 user avatar),
 * 12 bytes xid, 12 bytes id (hex-decoded; for type 3 the ASCII phone right-padded with '0' to 12),
 * 8 bytes file length. The server answers the offset it holds; the client sends the rest; the
 * server answers the length when it has it all. An unknown session or a bad header closes the
 * connection.
 */
class UploadService {

    private static final long MAX_LENGTH = 20 << 20;

    private static class Partial {
        byte[] data;
        int received;
    }

    private final Backend backend;
    private final ServerSocket server;
    /** Bytes held by "type/id", kept after an interrupted upload; guarded by the Store. */
    private final Map<String, Partial> partials = new HashMap<>();

    UploadService(Backend backend, InetAddress local, int port) throws IOException {
        this.backend = backend;
        server = new ServerSocket(port, 50, local);
        daemon(this::accept);
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "backend-upload");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        Store store = backend.store;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] header = new byte[40];
            in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header);
            int type = buffer.get();
            byte[] xid = new byte[12];
            byte[] pid = new byte[12];
            buffer.get(xid);
            buffer.get(pid);
            long length = buffer.getLong();
            String id = type == 3 ? new String(pid, StandardCharsets.US_ASCII) : Backend.hex(pid);
            String uid;
            Partial partial;
            synchronized (store) {
                Store.Session session = store.sessions.get(Backend.hex(xid));
                if (session == null || session.uid == null || type < 1 || type > 3
                        || length < 0 || length > MAX_LENGTH || (type == 3 && !id.startsWith(session.uid))) {
                    System.out.println("upload refused: type " + type + ", id " + id);
                    return;
                }
                uid = session.uid;
                if (type == 3) {
                    id = uid; // the avatar is served under the unpadded phone
                }
                partial = partials.get(type + "/" + id);
                if (partial == null || partial.data.length != length) {
                    partial = new Partial();
                    partial.data = new byte[(int) length];
                    partials.put(type + "/" + id, partial);
                }
            }
            System.out.println("upload type " + type + " " + id + ": " + partial.received + " of " + length + " held");
            out.writeLong(partial.received);
            if (partial.received == length) {
                return;
            }
            while (partial.received < length) {
                int n = in.read(partial.data, partial.received, (int) length - partial.received);
                if (n == -1) {
                    System.out.println("upload type " + type + " " + id + ": broken at " + partial.received);
                    return;
                }
                partial.received += n;
            }
            complete(type, id, uid, partial.data);
            if (type != 1) {
                synchronized (store) {
                    partials.remove(type + "/" + id);
                }
            }
            System.out.println("upload type " + type + " " + id + ": complete");
            out.writeLong(length);
        } catch (IOException e) {
            System.out.println("upload: " + e);
        }
    }

    /** Photos get max and min; avatars go out as they are and into the family's /event/get uploads. */
    private void complete(int type, String id, String uid, byte[] data) {
        Store store = backend.store;
        if (type == 1) {
            ImageHost.putPhoto(store, id, data);
            return;
        }
        synchronized (store) {
            store.images.put("max/" + id, data);
            Set<String> users = new LinkedHashSet<>();
            users.add(uid);
            if (type == 2) {
                users.addAll(store.family(id));
            } else {
                for (Store.Relation relation : store.relationsOf(uid)) {
                    users.addAll(store.family(relation.bid));
                }
            }
            for (String user : users) {
                store.user(user).uploads.add(id);
            }
        }
    }
}
