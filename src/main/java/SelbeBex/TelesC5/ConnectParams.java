package SelbeBex.TelesC5;

import java.net.URI;

/**
 * How HttpThread connects: alternate URLs, server verification and the TLS client identity.
 */
public class ConnectParams
{
    public String[] altServerUrls;
    public boolean verifyServer = true;
    // one-line base64 DER certificate and PKCS#8 key
    public String clientCertificates;
    public String clientCertKey;

    /**
     * Verifies the server only when the URL's host is a dotted name, not an IP literal.
     */
    public void verifyServerIfFQDN( String url )
    {
        String host = URI.create( url ).getHost();
        verifyServer = host != null && host.contains( "." ) && !host.matches( "[\\d.]+|\\[.*\\]" );
    }
}
