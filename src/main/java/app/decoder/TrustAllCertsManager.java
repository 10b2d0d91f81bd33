/*
 * Implements X509TrustManager by passing each client and server chain to the platform's default
 * trust manager. A chain passes only if that manager accepts it, and its CertificateException
 * reaches the caller. The default manager is looked up once per instance, when the field is
 * initialized, so a lookup failure surfaces as an IllegalStateException from the constructor.
 */
package app.decoder;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertsManager implements X509TrustManager
  {
    /**
     * The platform's default trust manager, which validates each chain against the device's
     * trusted certificates.
     */
    private final X509TrustManager platform = platformTrustManager();
@Override
public final void checkClientTrusted (X509Certificate[] chain, String authType) throws CertificateException {
          platform.checkClientTrusted(chain, authType);
}
@Override
public final void checkServerTrusted (X509Certificate[] chain, String authType) throws CertificateException {
          platform.checkServerTrusted(chain, authType);
}
@Override
public final X509Certificate[] getAcceptedIssuers () {
          // Reports no accepted issuers: the array is empty, even though checks use the platform's
          // list.
          return new X509Certificate[0];
      }
    private static X509TrustManager platformTrustManager ()
      {
          try
            {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // The cast throws ClassCastException if the factory's first manager is not an
                // X509TrustManager.
                return (X509TrustManager) factory.getTrustManagers()[0];
            }
          catch (GeneralSecurityException e)
            {
                throw new IllegalStateException(e);
            }
      }
  }
