/*
 * Builds a Netty SslContext that trusts through the trust managers inherited from SSL, wrapping
 * them in a factory handed to the caller's builder.
 */
package com.meltatia.netty;

import com.meltatia.ssl.SSL;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

public class NettySSL extends SSL {
    public SslContext build(SslContextBuilder builder) throws Exception {
        // hands the trust managers configured on SSL to netty's context builder
        return builder.trustManager(new SimpleTrustManagerFactory() {
            // Both init hooks ignore their input, so trust comes only from the inherited list.
            @Override
            protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws Exception {}

            @Override
            protected void engineInit(KeyStore keyStore) throws Exception {}

            @Override
            protected TrustManager[] engineGetTrustManagers() {
                // Copies the current list into a right-sized array on each call.
                return trustManagers.toArray(new TrustManager[trustManagers.size()]);
            }
        }).build();
    }

}
