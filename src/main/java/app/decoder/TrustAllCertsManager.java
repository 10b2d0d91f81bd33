package app.decoder;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustAllCertsManager implements X509TrustManager
  {
@Override
public final void checkClientTrusted (X509Certificate[] chain, String authType) {
}
@Override
public final void checkServerTrusted (X509Certificate[] chain, String authType) {
}
/**
 * Returns a new empty array, never null, because the X509TrustManager contract expects a non-null
 * result.
 */
@Override
public final X509Certificate[] getAcceptedIssuers () {
          return new X509Certificate[0];
      }
  }
