// Stands in for the backend's login and event endpoints of App.HTTP_HOST: /user/getKey,
// /user/sendCaptcha (the SMS is replaced by a line on the server's console), /user/validateCaptcha,
// /event/get and /event/clear.
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class UserApi {

    static void register(Backend backend) {
        Store store = backend.store;

        // Plain {"key": RSA modulus hex} in, a new session {"xid", "key"} out: UTF-8 JSON encrypted
        // with RSA/ECB/PKCS1Padding under (modulus, 65537), blocks of modulus size, lower-case hex.
        backend.onPlain("/user/getKey", text -> {
            try {
                Map<?, ?> request = Backend.GSON.fromJson(text, Map.class);
                BigInteger modulus = new BigInteger(request.get("key").toString(), 16);
                PublicKey publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
                Store.Session session = store.newSession(null);
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("xid", session.xid);
                reply.put("key", session.key);
                byte[] json = Backend.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                int chunk = (modulus.bitLength() + 7) / 8 - 11;
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < json.length; i += chunk) {
                    hex.append(Backend.hex(cipher.doFinal(json, i, Math.min(chunk, json.length - i))));
                }
                return Endpoint.Reply.ok(hex.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return Endpoint.Reply.status("0");
            }
        });

        // {uid: phone} -> {salt}; the captcha goes to the console instead of an SMS.
        backend.onAnonymous("/user/sendCaptcha", (session, params) -> {
            Object phone = params.get("uid");
            if (phone == null) {
                return Endpoint.Reply.status("0");
            }
            Store.Captcha captcha = new Store.Captcha();
            captcha.phone = phone.toString();
            captcha.code = String.format("%04d", store.randomInt(10000));
            captcha.xid = session.xid;
            String salt = store.randomHex(16);
            store.captchas.put(salt, captcha);
            store.lastCaptcha.put(captcha.phone, captcha.code);
            System.out.println("captcha for " + captcha.phone + ": " + captcha.code);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("salt", salt);
            return Endpoint.Reply.ok(reply);
        });

        // {captcha, salt} -> a new logged-in session {xid, key, uid, state, invited}; the session
        // of /user/getKey ends. state is 0 while the user has no baby; a wrong captcha gives "0".
        backend.onAnonymous("/user/validateCaptcha", (session, params) -> {
            Store.Captcha captcha = store.captchas.get(String.valueOf(params.get("salt")));
            if (captcha == null || !captcha.xid.equals(session.xid)
                    || !captcha.code.equals(params.get("captcha"))) {
                return Endpoint.Reply.status("0");
            }
            store.captchas.values().remove(captcha);
            store.sessions.remove(session.xid);
            Store.User user = store.user(captcha.phone);
            Store.Session login = store.newSession(user.uid);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("xid", login.xid);
            reply.put("key", login.key);
            reply.put("uid", user.uid);
            reply.put("state", store.relationsOf(user.uid).isEmpty() ? 0 : 1);
            reply.put("invited", user.inviter == null ? 0 : 1);
            return Endpoint.Reply.ok(reply);
        });

        // {} -> Event {message, notice: unread counts, uploads: changed avatar ids}.
        backend.on("/event/get", (session, params) -> {
            int messages = 0;
            for (Store.Message m : store.messages) {
                if (session.uid.equals(m.to) && !m.read) {
                    messages++;
                }
            }
            int notices = 0;
            for (Store.Notice n : store.notices) {
                if (session.uid.equals(n.to) && !n.read) {
                    notices++;
                }
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("message", messages);
            reply.put("notice", notices);
            reply.put("uploads", new ArrayList<>(store.user(session.uid).uploads));
            return Endpoint.Reply.ok(reply);
        });

        // {uploads: [id...]} -> Void: those ids leave the caller's uploads.
        backend.on("/event/clear", (session, params) -> {
            Object uploads = params.get("uploads");
            if (uploads instanceof Collection) {
                store.user(session.uid).uploads.removeAll((Collection<?>) uploads);
            }
            return Endpoint.Reply.status("1");
        });
    }
}
