package com.selbenia.bb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.TabHost;

import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.service.FileService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.PathUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import backend.Backend;

public class UploadTest extends BackendTestBase {

    private static final String PHONE = "13800000003";

    private static byte[] image(String size, String id) throws IOException {
        URL url = new URL(App.IMAGE_HOST + "/" + size + "/" + PathUtils.to(id) + "/" + id);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        return connection.getResponseCode() == 200 ? connection.getInputStream().readAllBytes() : null;
    }

    // Job 84: FileService uploads a queued photo and the user's avatar, whose earlier upload broke
    // off half-way and resumes from the server's offset; the image host then serves both.
    @Test
    public void uploadQueue() throws Exception {
        login(PHONE, 1);
        String pid;
        synchronized (backend.store) {
            pid = backend.store.newId();
        }
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        ImageUtils.saveDraft("1700000000000", bitmap);
        ImageUtils.saveTempAvatar(bitmap, PHONE);
        byte[] avatar = Files.readAllBytes(new File(FileUtils.AVATAR_PATH + "temp/" + PHONE).toPath());
        try (Socket socket = new Socket(App.FILE_HOST, App.FILE_PORT)) {
            socket.getOutputStream().write(ByteBuffer.allocate(40).put((byte) 3).put(Backend.unhex(App.getApp().getXid()))
                    .put((PHONE + "0").getBytes()).putLong(avatar.length).array());
            socket.getInputStream().readNBytes(8);
            socket.getOutputStream().write(avatar, 0, avatar.length / 2);
            socket.shutdownOutput();
            socket.getInputStream().read(); // the server closes when it has kept the half
        }
        FileService fileService = ServiceFactory.create(FileService.class);
        fileService.put("1700000000000", pid, 1);
        fileService.put(null, PHONE, 3);
        waitFor(() -> !new File(FileUtils.AVATAR_PATH + PHONE).exists());
        assertFalse(new File(FileUtils.DRAFT_PATH + pid + ".raw").exists());
        assertNotNull(image("min", pid));
        assertArrayEquals(avatar, image("max", PHONE));
        synchronized (backend.store) {
            assertTrue(backend.store.user(PHONE).uploads.contains(PHONE));
        }
    }

    // Job 92: the Home tab shows the user's avatar; ImageUtils loads it from the image host, sizes
    // it to a seventh of the screen width and keeps it in its cache and the avatar folder. Native
    // graphics, so that a file which is no image does not decode.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromImageHost() throws IOException {
        login(PHONE, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        synchronized (backend.store) {
            backend.store.images.put("max/" + PHONE, jpeg.toByteArray());
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
        waitFor(() -> new File(FileUtils.AVATAR_PATH + PHONE).exists());
        assertEquals(App.getApp().getScreenWidth() / 7, ImageUtils.readAvatar(PHONE, 1).getWidth());
        // An avatar file that cannot be decoded gives the default avatar.
        Files.write(new File(FileUtils.AVATAR_PATH + "13800000009").toPath(), new byte[1]);
        assertNotNull(ImageUtils.readAvatar("13800000009", 1));
    }
}
