/*
 * Builds the Retrofit PaymentApi that reaches the server at MainActivity.baseUrl(), over an OkHttp
 * client whose TLS uses the platform's default trust managers. The timeouts come from the minute
 * count given to the constructor. Each createApi call builds a fresh client and also stores the
 * result in the shared static api field, replacing any earlier one.
 */
package app.decoder;

import com.google.gson.Gson;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mit2.mit2canalp.MainActivity;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClientFactory {
    /**
     * Because it is static, every instance shares it: it holds the PaymentApi from the latest
     * createApi call and is null before the first call.
     */
    public static PaymentApi api;
    public Integer timeoutMinutes;

    public ApiClientFactory(Integer timeoutMinutes) {
        this.timeoutMinutes = timeoutMinutes;
    }

    public final PaymentApi createApi() {
        // The value must be non-null, because intValue is called on it for all three timeouts.
        Integer timeoutMinutes = this.timeoutMinutes;
        // Platform default trust managers, so server certificates are validated
        TrustManager[] trustManagers;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            trustManagers = trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            sslContext = null;
        }
        try {
            // Null key managers mean no client certificate is offered; only the trust managers
            // take part in the handshake checks.
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // The cast throws ClassCastException if the factory's first manager is not an
        // X509TrustManager. OkHttp needs this manager together with the socket factory.
        X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        builder.sslSocketFactory(sslSocketFactory, trustManager);
        builder.connectTimeout(timeoutMinutes.intValue(), TimeUnit.MINUTES);
        // Read and write get nine times the connect timeout: with 2 minutes, connect waits 2
        // minutes and read and write wait 18 each.
        builder.readTimeout(timeoutMinutes.intValue() * 9, TimeUnit.MINUTES);
        builder.writeTimeout(timeoutMinutes.intValue() * 9, TimeUnit.MINUTES);
        OkHttpClient client = builder.build();
        // The Gson converter turns each JSON reply body into the type named by the matching
        // PaymentApi method.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(MainActivity.baseUrl())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .client(client)
                .build();
        // The assignment also publishes this instance through the static field before returning
        // it.
        return api = retrofit.create(PaymentApi.class);
    }
}
