package com.zalvavio;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Allows having multiple X509TrustManager delegates.
 */
public class CombinedTrustManager implements X509TrustManager
{
    private ArrayList<X509TrustManager> x509TrustManagers;

    ///<summary>
    /// Initializes a new instance of the <see cref="CombinedTrustManager"/> class.
    ///</summary>
    public CombinedTrustManager()
    {
        this.x509TrustManagers = new ArrayList<X509TrustManager>();
    }

    ///<summary>
    /// Adds a new TrustManager delegate.
    ///</summary>
    ///<param name="trustManager">Trust manager.</param>
    public void addTrustManager(X509TrustManager trustManager)
    {
        this.x509TrustManagers.add(trustManager);
    }

    ///<inheritDoc/>
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        // Delegates are tried in the order they were added, and the first one that accepts the
        // chain ends the check. A rejection only moves on to the next delegate. With no delegates,
        // this always throws.
        for (X509TrustManager trustManager : this.x509TrustManagers)
        {
            try
            {
                trustManager.checkClientTrusted(certificates, authType);
                return;
            }
            catch (CertificateException e)
            {
            }
        }

        // Since we reached this point, it means none of our trust managers accepted the certificate. Throw here.
        throw new CertificateException();
    }

    /**
     * Same first-accept-wins rule as the client check. Each delegate's exception is discarded, so
     * the exception thrown at the end carries no cause.
     */
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        for (X509TrustManager trustManager : this.x509TrustManagers)
        {
            try
            {
                trustManager.checkServerTrusted(certificates, authType);
                return;
            }
            catch (CertificateException e)
            {
            }
        }

        // Since we reached this point, it means none of our trust managers accepted the certificate. Throw here.
        throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();

        // Result is the union of every delegate's issuers in delegate order. Duplicates are not
        // removed.
        for (X509TrustManager trustManager : this.x509TrustManagers)
        {
            certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }

        return certificates.toArray(new X509Certificate[certificates.size()]);
    }
}
