package hba.run_10_20_30.utils.web;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Naive security provider for SSL connections
 * 
 */
public class NaiveSslTrustProvider extends Provider {
    /** Display name and Provider ID and Algorithm. */

    protected static final String TRUST_PROVIDER_ID  = "NaiveSslTrustProvider";
    protected static final String TRUST_PROVIDER_ALG = "NaiveSslTrustAlgorithm";

    /** Platform trust manager algorithm in use before this provider is installed. */
    protected static volatile String platformTrustAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

    /** Default constructor. */
    public NaiveSslTrustProvider() {
        super(TRUST_PROVIDER_ID, 0.1d, "NaiveSslTrustProvider (provides all secure socket factories with the platform's checks of the chain of certificate trust)");
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                // Registers the factory class under the key "TrustManagerFactory.<algorithm>" so
                // TrustManagerFactory.getInstance(TRUST_PROVIDER_ALG) finds it.
                put("TrustManagerFactory." + NaiveSslTrustManagerFactory.getAlgorithm(), NaiveSslTrustManagerFactory.class.getName());
                return(null);
            }
        });
    }

    /** Set this provider for all https connections. */
    public static void setAlwaysTrust(boolean mode) {
        if (mode) {
            // Insert provider once only
            if (Security.getProvider(TRUST_PROVIDER_ID) == null) {
                // Position 1 puts this provider before all others in preference order.
                // Calling this static method initialises the class first, so
                // platformTrustAlgorithm already holds the previous default before the property
                // below replaces it.
                Security.insertProviderAt(new NaiveSslTrustProvider(), 1);
                // Set ConfigProperty.
                Security.setProperty("ssl.TrustManagerFactory.algorithm", TRUST_PROVIDER_ALG);
            }
        } else { // Switch off usage
            // Passing false always throws; once installed, the provider stays in place.
            throw new UnsupportedOperationException("Disable Naive trust provider not yet implemented");
        }
    }

    /** Hostname verifier using the platform's default verifier. */
    public class NaiveSslHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return(HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
        }
    }


    /** Trust manager. */
    public static final class NaiveSslTrustManagerFactory extends TrustManagerFactorySpi {
        protected TrustManager[] engineGetTrustManagers() {
            // Each call returns a fresh trust manager that loads the platform one anew.
            return new TrustManager[] { new NaiveSslTrustManager() };
        }

        public static String getAlgorithm() {
            return(TRUST_PROVIDER_ALG);
        }

        /**
         * The keystore is ignored; trust managers from this factory always check against the
         * platform's default store.
         */
        protected void engineInit(KeyStore keystore) {
            // nothing to do
        }

        protected void engineInit(ManagerFactoryParameters mgrparams) {
            // nothing to do
        }
    }
}
