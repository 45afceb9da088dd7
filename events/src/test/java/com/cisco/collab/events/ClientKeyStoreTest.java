/*
 * Checks that DynamicClientKeyStoreConfigurationFactory turns a Base64-encoded PKCS12 store, read
 * from an Archaius property, into a key store. A valid store opened with the right password loads.
 * Text that can't be decoded, or a wrong password, makes the constructor throw
 * StoreConfigurationException. An empty property gives a null key store. encodedStore builds the
 * store in memory, and factory serves that text under KEY.
 */
package com.cisco.collab.events;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.collab.events.utils.DynamicClientKeyStoreConfigurationFactory;
import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.config.MapConfig;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;

import org.apache.logging.log4j.core.net.ssl.StoreConfigurationException;
import org.junit.jupiter.api.Test;

class ClientKeyStoreTest {

    /**
     * One name serves both as the property the factory reads and as the only key of the MapConfig
     * in factory, so the factory finds exactly the text a test passes in.
     */
    private static final String KEY = "eventBrokerClientKeyStoreEncodedBytes";
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Test
    void encodedPkcs12StoreIsLoaded() throws Exception {
        final KeyStore keyStore = factory(encodedStore(), PASSWORD).getKeyStoreConfiguration().getKeyStore();
        assertTrue(keyStore.containsAlias("client"));
    }

    @Test
    void badStoreIsRefusedAndUnsetStoreMeansRegularTls() throws Exception {
        // The space and the '!' are outside the Base64 alphabet, so decoding fails before any
        // store is parsed.
        assertThrows(StoreConfigurationException.class, () -> factory("not base64!", PASSWORD));
        // The store itself is valid, but it was saved with PASSWORD, so "wrong" can't open it.
        assertThrows(StoreConfigurationException.class, () -> factory(encodedStore(), "wrong".toCharArray()));
        assertNull(factory("", PASSWORD).getKeyStoreConfiguration().getKeyStore());
    }

    private static DynamicClientKeyStoreConfigurationFactory factory(final String encoded, final char[] password)
            throws StoreConfigurationException {
        return new DynamicClientKeyStoreConfigurationFactory(KEY, password, KeyManagerFactory.getDefaultAlgorithm(),
                new DefaultPropertyFactory(MapConfig.from(Collections.singletonMap(KEY, encoded))));
    }

    private static String encodedStore() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty store; without it, setEntry throws because
        // the store is not initialized.
        keyStore.load(null, null);
        // Only the alias is checked later, so any 16-byte AES key serves here; the entry uses the
        // same password as the store.
        keyStore.setEntry("client", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection(PASSWORD));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, PASSWORD);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
