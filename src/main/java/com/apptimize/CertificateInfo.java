package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * Error report: the app is flagged debuggable but signed with another certificate.
 */
class CertificateInfo {
    final X509Certificate cert;

    CertificateInfo(X509Certificate cert) {
        this.cert = cert;
    }

    @Override
    public String toString() {
        return cert.getSubjectX500Principal().getName();
    }
}
