/*
 * Checks X509 certificate chains by passing each call to the platform trust manager, which is
 * loaded from the algorithm that was the default before NaiveSslTrustProvider was installed. Each
 * instance loads its own delegate when it is created.
 */
package hba.run_10_20_30.utils.web;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for https transactions, checking certificates
 * against the platform's default trust store
 */
public class NaiveSslTrustManager implements X509TrustManager {
    private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    private static X509TrustManager loadPlatformTrustManager() {
        try {
            // Uses the previously captured algorithm because the current default may name this
            // provider's algorithm, which would build this class again.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(NaiveSslTrustProvider.platformTrustAlgorithm);
            // A null key store makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException ex) {
            // Any failure here makes construction of this manager fail.
            throw new IllegalStateException(ex);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    // Check client and server replies -----------------------------------------

    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        platformTrustManager.checkClientTrusted(cert, authType);
    }

    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // Throws CertificateException for an untrusted chain; returning normally accepts it.
        platformTrustManager.checkServerTrusted(cert, authType);
    }

    // Get accepted issuers list
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }
}
