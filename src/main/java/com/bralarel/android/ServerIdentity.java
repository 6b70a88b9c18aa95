package com.bralarel.android;

/**
 * The TLS identity that a server showed: its host, the SPKI pin of its leaf certificate and that
 * certificate's subject and issuer.
 */
final class ServerIdentity {
    private final String host;
    private final String pin;
    private final String subject;
    private final String issuer;

    ServerIdentity(String host, String pin, String subject, String issuer) {
        this.host = host;
        this.pin = pin;
        this.subject = subject;
        this.issuer = issuer;
    }

    String host() {
        return host;
    }

    String pin() {
        return pin;
    }

    String subject() {
        return subject;
    }

    String issuer() {
        return issuer;
    }
}
