;; Stand-in for buddy.core.certificates, which no registry here serves: reads a PEM certificate
;; into a BouncyCastle X509CertificateHolder.
(ns buddy.core.certificates
  (:import (java.io StringReader)
           (org.bouncycastle.cert X509CertificateHolder)
           (org.bouncycastle.openssl PEMParser)))

(defn str->certificate ^X509CertificateHolder [^String pem]
  (with-open [parser (PEMParser. (StringReader. pem))]
    (let [o (.readObject parser)]
      (if (instance? X509CertificateHolder o)
        o
        (throw (ex-info "No certificate in PEM" {}))))))
