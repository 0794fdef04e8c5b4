// Stands in for one path of the app's HTTP API (App.HTTP_HOST): a handler registered in Backend.
package backend;

import java.util.Map;

/**
 * Gets the caller's session and the decrypted JSON params (Gson: numbers are Double) and answers
 * a Reply. It runs while the Store's monitor is held.
 */
@FunctionalInterface
public interface Endpoint {

    Reply handle(Store.Session session, Map<String, Object> params);

    /** X-Status and the body that is sent as encrypted JSON (null: no body, for Void). */
    record Reply(String status, Object body) {

        public static Reply ok(Object body) {
            return new Reply("1", body);
        }

        public static Reply status(String status) {
            return new Reply(status, null);
        }
    }
}
