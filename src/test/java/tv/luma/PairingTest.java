/*
 * Checks the session life cycle of Pairing against a local AccountServer, then stops the server
 * and checks the message shown when the service cannot be reached at all.
 */
package tv.luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Paths;

import org.junit.Test;

import tv.luma.stubs.AccountServer;

public class PairingTest {
    /**
     * Once closed, the session can no longer be polled; after the server stops, quick hits an
     * IOException, which send turns into its fixed message.
     */
    @Test public void aClosedSessionIsGoneAndAnUnreachableServiceIsSaidSo() throws Exception {
        AccountServer service = new AccountServer(0, Paths.get("stubs/accounts.json"), "http://localhost:1");
        System.setProperty("luma.pairing", service.address());
        Pairing.Session session = Pairing.create();
        assertEquals("waiting", Pairing.poll(session).getString("state"));
        Pairing.close(session);
        assertThrows(Exception.class, () -> Pairing.poll(session));
        service.stop();
        assertEquals("Service Tom TV injoignable. Vérifiez la connexion Internet.", assertThrows(Exception.class, () -> Pairing.quick("cinema-du-jeudi")).getMessage());
    }
}
