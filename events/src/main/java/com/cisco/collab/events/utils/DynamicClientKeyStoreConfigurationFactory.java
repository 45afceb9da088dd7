/*
 * Builds a Log4j KeyStoreConfiguration whose PKCS12 key store comes from Base64 text held in a
 * property, not from a file path. The constructor looks up the property named by location in the
 * given PropertyFactory. When that property has text, a Base64KeyStoreConfiguration keeps the text
 * as its location and decodes and loads it in load(). Otherwise a NullKeyStoreConfiguration is
 * used, whose load() returns no key store, for plain TLS without a client key. The choice is fixed
 * at construction, and callers read it back through getKeyStoreConfiguration().
 */
package com.cisco.collab.events.utils;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.net.ssl.KeyStoreConfiguration;
import org.apache.logging.log4j.core.net.ssl.StoreConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicClientKeyStoreConfigurationFactory {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicClientKeyStoreConfigurationFactory.class);
    private final KeyStoreConfiguration keyStoreConfiguration;
    private static final String KEY_STORE_TYPE = "PKCS12";

    public DynamicClientKeyStoreConfigurationFactory(final String location, final char[] password, final String keyManagerFactoryAlgorithm, final PropertyFactory propertyFactory) throws StoreConfigurationException {
        // The empty-string default means an unset key yields "" rather than null, so the check
        // below only has to handle empty text.
        final Property<String> keyStoreEncodedBytes = propertyFactory.getProperty(location).asString("");
        final String encodedKeyStoreBytes = keyStoreEncodedBytes.get();

        // isNotEmpty treats both null and "" as absent; whitespace-only text still takes the
        // Base64 path.
        if(StringUtils.isNotEmpty(encodedKeyStoreBytes)) {
            keyStoreConfiguration = new Base64KeyStoreConfiguration(encodedKeyStoreBytes, password, keyManagerFactoryAlgorithm);
        } else {
            LOG.info("Keystore wasn't loaded since {} environment variable wasn't set. This configuration is for regular TLS.", keyStoreEncodedBytes.getKey());
            keyStoreConfiguration = new NullKeyStoreConfiguration(keyManagerFactoryAlgorithm);
        }
    }

    /**
     * @deprecated Please use this constructor: {@link #DynamicClientKeyStoreConfigurationFactory(String, char[], String, PropertyFactory)}
     */
    @Deprecated
    public DynamicClientKeyStoreConfigurationFactory(final String location, final char[] password, final String keyManagerFactoryAlgorithm) throws StoreConfigurationException {
        // Keeps older callers working by reading the location key from process environment
        // variables only.
        this(location, password, keyManagerFactoryAlgorithm,
            new DefaultPropertyFactory(new EnvironmentConfig()));
    }

    public KeyStoreConfiguration getKeyStoreConfiguration() {
        return keyStoreConfiguration;
    }

    /**
     * Reuses the parent's location slot to carry the Base64 text itself, so load() reads it back
     * through getLocation() instead of opening a file.
     */
    private static final class Base64KeyStoreConfiguration extends KeyStoreConfiguration {

        Base64KeyStoreConfiguration(
            final String base64KeyStore,
            final char[] password,
            final String keyManagerFactoryAlgorithm) throws StoreConfigurationException {

            super(base64KeyStore, password, KEY_STORE_TYPE, keyManagerFactoryAlgorithm);
        }

        @Override
        protected KeyStore load() throws StoreConfigurationException {
            final String encodedKeyStoreBytes = getLocation();
            final byte[] decodedKeyStoreBytes;
            try {
                // Characters outside the Base64 alphabet or bad padding raise
                // IllegalArgumentException, which is rewrapped so callers only ever see
                // StoreConfigurationException.
                decodedKeyStoreBytes = Base64.getDecoder().decode(encodedKeyStoreBytes);
            } catch (final IllegalArgumentException e) {
                throw new StoreConfigurationException(e);
            }

            // The stream over the decoded bytes is closed by try-with-resources, and the store
            // type matches the KEY_STORE_TYPE passed to super.
            try (final InputStream keyStoreInputStream = new ByteArrayInputStream(decodedKeyStoreBytes)) {
                final KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
                ks.load(keyStoreInputStream, getPasswordAsCharArray());
                return ks;
            } catch (final CertificateException e) {
                throw new StoreConfigurationException(e);
            } catch (final KeyStoreException e) {
                throw new StoreConfigurationException(e);
            } catch (final NoSuchAlgorithmException e) {
                throw new StoreConfigurationException(e);
            } catch (final IOException e) {
                throw new StoreConfigurationException(e);
            }
        }
    }

    private static final class NullKeyStoreConfiguration extends KeyStoreConfiguration {
        NullKeyStoreConfiguration(final String keyManagerFactoryAlgorithm) throws StoreConfigurationException {
            super("", new char[0], KEY_STORE_TYPE, keyManagerFactoryAlgorithm);
        }

        @Override
        protected KeyStore load() {
            return null;
        }
    }
}
