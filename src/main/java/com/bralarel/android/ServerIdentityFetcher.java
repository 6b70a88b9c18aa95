package com.bralarel.android;

import android.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads the identity that an HTTPS server shows in its TLS handshake, before any pin exists. Every
 * certificate is accepted here: the user confirms the identity, and the pin is what the runtime
 * checks afterwards.
 */
final class ServerIdentityFetcher {
    private static final int TIMEOUT_MILLIS = 10_000;

    private ServerIdentityFetcher() {
    }

    /**
     * The pin is the Base64 SHA-256 of the leaf certificate's SubjectPublicKeyInfo. A URL without
     * a port uses 443.
     */
    static ServerIdentity fetch(String serverUrl) throws IOException, GeneralSecurityException {
        URI uri = URI.create(serverUrl);
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IOException("server URL host is required");
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 443;
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new AcceptAnyCertificate()}, null);
        try (Socket plain = new Socket()) {
            plain.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            plain.setSoTimeout(TIMEOUT_MILLIS);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory()
                    .createSocket(plain, host, port, false)) {
                socket.startHandshake();
                Certificate[] chain = socket.getSession().getPeerCertificates();
                X509Certificate leaf = (X509Certificate) chain[0];
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(leaf.getPublicKey().getEncoded());
                return new ServerIdentity(
                        host,
                        Base64.encodeToString(digest, Base64.NO_WRAP),
                        leaf.getSubjectX500Principal().getName(),
                        leaf.getIssuerX500Principal().getName());
            }
        }
    }

    private static final class AcceptAnyCertificate implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
