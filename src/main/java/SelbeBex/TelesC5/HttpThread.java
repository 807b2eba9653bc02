/*
 * Performs one HTTP/1.1 exchange on its own thread. run picks a URL and connect opens a plain or
 * TLS socket, with keyManagers supplying an optional client identity. exchange writes the request
 * and reads the status and headers, and readBody, copy and readLine move the body. A 2xx answer
 * goes into the RestHttpResponseStream as headers and then the body. Other statuses, connection
 * failures and exceptions during the exchange all reach the stream through propogateRuntimeError.
 * The stream is given the socket before any bytes are written, and the socket is closed when run
 * leaves its try block.
 */
package SelbeBex.TelesC5;

import SelbeBex.logging.HttpLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends one HTTP request and streams the answer into a RestHttpResponseStream.
 */
public class HttpThread extends Thread
{
    private static final String CRLF = "\r\n";
    private final HttpLog log = HttpLog.getInstance();
    private final String host;
    private final int port;
    private final ConnectParams params;
    private final String method;
    private final String url;
    private final String[] headers;
    private final byte[] body;
    private final RestHttpResponseStream out;

    /**
     * @param host the address to reach, or null for the URL's own
     * @param headers "Name: value" lines
     * @param body sent when not null
     */
    public HttpThread( String host, int port, ConnectParams params, String method, String url,
                       String[] headers, byte[] body, RestHttpResponseStream out )
    {
        this.host = host;
        this.port = port;
        this.params = params;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.out = out;
    }

    /**
     * When altServerUrls is set it replaces url entirely, so url itself is not tried. URLs are
     * tried in order until one connects.
     */
    public void run()
    {
        // With alternate URLs the second is tried when the first can't be reached
        String[] urls = params.altServerUrls != null ? params.altServerUrls : new String[] { url };
        // Each failed connection overwrites this, so only the last failure is reported. With an
        // empty altServerUrls array the loop never runs and the reported error is this empty
        // string.
        String failure = "";
        for( int i = 0; i < urls.length; i++ )
        {
            Socket socket;
            URI uri;
            try
            {
                uri = URI.create( urls[ i ] );
                boolean tls = "https".equals( uri.getScheme() );
                int uriPort = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 80;
                // The given host and port stand for the first URL only
                boolean given = i == 0 && host != null;
                // The server name stays the URL's host even when another address is reached. That
                // keeps SNI and hostname verification on the URL's name. A failed TLS handshake
                // also lands in the catch below, so the next URL is tried.
                socket = connect( given ? host : uri.getHost(), given ? port : uriPort, tls, uri.getHost() );
            }
            catch( Exception e )
            {
                failure = "Connection to " + urls[ i ] + " failed: " + e;
                log.warn( failure );
                continue;
            }
            try( Socket s = socket )
            {
                // The stream gets the socket before any request bytes are sent. try-with-resources
                // closes the socket after the exchange or its failure.
                out.setSocket( s );
                exchange( s, uri );
            }
            catch( Exception e )
            {
                log.err( "HttpThread", e );
                out.propogateRuntimeError( "Request to " + urls[ i ] + " failed: " + e );
            }
            // The first URL that connects ends the run whatever the exchange's outcome. A failure
            // after connecting never falls back to the next URL.
            return;
        }
        out.propogateRuntimeError( failure );
    }

    /**
     * Connects with a ten-second timeout. For TLS, an SSLSocket is layered over the already
     * connected plain socket, with autoClose true so that closing it also closes the plain one.
     * The handshake runs here, before the request is written.
     */
    private Socket connect( String toHost, int toPort, boolean tls, String serverName ) throws Exception
    {
        Socket plain = new Socket();
        plain.connect( new InetSocketAddress( toHost, toPort ), 10000 );
        if( !tls )
        {
            return plain;
        }
        SSLContext ctx = SSLContext.getInstance( "TLS" );
        // Null key or trust managers make SSLContext use the JSSE defaults. When verifyServer is
        // false, a trust manager that accepts any chain replaces the default one.
        ctx.init( keyManagers(), params.verifyServer ? null : new TrustManager[] { new X509TrustManager()
        {
            public void checkClientTrusted( X509Certificate[] chain, String authType ) {}

            public void checkServerTrusted( X509Certificate[] chain, String authType ) {}

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[ 0 ];
            }
        } }, null );
        SSLSocket socket = (SSLSocket)ctx.getSocketFactory().createSocket( plain, serverName, toPort, true );
        // Endpoint identification "HTTPS" makes the handshake check the certificate against
        // serverName. It is set only when verifyServer is true.
        if( params.verifyServer )
        {
            SSLParameters sslParams = socket.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
            socket.setSSLParameters( sslParams );
        }
        socket.startHandshake();
        return socket;
    }

    // The client certificate and key as the TLS client identity, when both are set
    private KeyManager[] keyManagers() throws Exception
    {
        // Both values must be non-empty. Otherwise null is returned and the handshake offers no
        // client certificate.
        if( params.clientCertificates == null || params.clientCertificates.isEmpty()
            || params.clientCertKey == null || params.clientCertKey.isEmpty() )
        {
            return null;
        }
        Certificate cert = CertificateFactory.getInstance( "X.509" ).generateCertificate(
            new ByteArrayInputStream( Base64.decode( params.clientCertificates ) ) );
        // The key algorithm follows the certificate's public key, so an RSA certificate needs an
        // RSA PKCS#8 key.
        PrivateKey key = KeyFactory.getInstance( cert.getPublicKey().getAlgorithm() )
            .generatePrivate( new PKCS8EncodedKeySpec( Base64.decode( params.clientCertKey ) ) );
        KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType() );
        // load(null, null) initialises an empty keystore, which setKeyEntry requires. The empty
        // password given here must match the one passed to kmf.init.
        store.load( null, null );
        store.setKeyEntry( "client", key, new char[ 0 ], new Certificate[] { cert } );
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( store, new char[ 0 ] );
        return kmf.getKeyManagers();
    }

    private void exchange( Socket socket, URI uri ) throws IOException
    {
        String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if( uri.getRawQuery() != null )
        {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder( method + " " + path + " HTTP/1.1" + CRLF );
        // The Host header names the URL's host even when connect reached another address. The port
        // is appended only when the URL states one.
        request.append( "Host: " + uri.getHost() + ( uri.getPort() > 0 ? ":" + uri.getPort() : "" ) + CRLF );
        boolean connectionHeader = false;
        for( String header : headers )
        {
            request.append( header + CRLF );
            // This is a case-insensitive check of the header's first 11 characters. Without a
            // caller-supplied Connection header, "Connection: close" is added, so the server ends
            // the stream after the answer; readBody relies on that end for bodies with neither a
            // length nor chunking.
            connectionHeader |= header.regionMatches( true, 0, "Connection:", 0, 11 );
        }
        if( !connectionHeader )
        {
            request.append( "Connection: close" + CRLF );
        }
        if( body != null )
        {
            // An empty, non-null body still sends "Content-Length: 0". The request line and
            // headers are encoded as UTF-8.
            request.append( "Content-Length: " + body.length + CRLF );
        }
        OutputStream os = socket.getOutputStream();
        os.write( ( request + CRLF ).getBytes( StandardCharsets.UTF_8 ) );
        if( body != null )
        {
            os.write( body );
        }
        os.flush();

        InputStream in = new BufferedInputStream( socket.getInputStream() );
        String status = readLine( in );
        List<String> lines = new ArrayList<String>();
        // Header lines are collected up to the blank line that ends them. The stream ending first
        // throws EOFException from readLine.
        for( String line = readLine( in ); !line.isEmpty(); line = readLine( in ) )
        {
            lines.add( line );
        }
        // The code is the second space-separated token, so "HTTP/1.1 200 OK" gives 200. An
        // unparsable status line throws, and run reports it.
        int code = Integer.parseInt( status.split( " " )[ 1 ] );
        log.info( "HttpThread: " + status );
        if( code / 100 == 2 )
        {
            // The status line goes first with a null name. Each header is then split at its first
            // colon, with the value trimmed.
            out.writeHeader( null, status );
            for( String line : lines )
            {
                int colon = line.indexOf( ':' );
                out.writeHeader( line.substring( 0, colon ), line.substring( colon + 1 ).trim() );
            }
            readBody( in, lines, code, out );
            out.flush();
        }
        else
        {
            // A non-2xx body is buffered in memory. It is reported in raw-response form: status
            // line, headers, a blank line, then the body.
            ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
            readBody( in, lines, code, errorBody );
            out.propogateRuntimeError( status + CRLF + String.join( CRLF, lines ) + CRLF + CRLF
                                       + errorBody.toString( StandardCharsets.UTF_8 ) );
        }
    }

    // Copies the body as it arrives: by Content-Length, chunked, or up to the end of the stream
    private void readBody( InputStream in, List<String> lines, int code, OutputStream sink ) throws IOException
    {
        // HEAD answers and 204 and 304 statuses carry no body, and reading one would wait for the
        // connection to close.
        if( "HEAD".equals( method ) || code == 204 || code == 304 )
        {
            return;
        }
        long length = -1;
        boolean chunked = false;
        for( String line : lines )
        {
            String lower = line.toLowerCase();
            if( lower.startsWith( "content-length:" ) )
            {
                // "content-length:" is 15 characters long. When the header repeats, the last value
                // wins.
                length = Long.parseLong( lower.substring( 15 ).trim() );
            }
            chunked |= lower.startsWith( "transfer-encoding:" ) && lower.contains( "chunked" );
        }
        // Chunked transfer takes precedence over any Content-Length. A length of -1 means copying
        // until the connection closes.
        if( !chunked )
        {
            copy( in, sink, length );
            return;
        }
        // Each size line is hex, with any ";" extension dropped, so "1a;x=y" gives 26. A size of 0
        // ends the loop. The readLine after each chunk consumes the CRLF that follows its data.
        for( long size; ( size = Long.parseLong( readLine( in ).split( ";" )[ 0 ].trim(), 16 ) ) > 0; )
        {
            copy( in, sink, size );
            readLine( in );
        }
        while( !readLine( in ).isEmpty() )
        {
            // trailer lines
        }
    }

    /**
     * A negative length copies until EOF. A positive length copies exactly that many bytes and
     * throws EOFException if the stream ends first, and 0 copies nothing. For example, 10000 reads
     * up to 8192 bytes and then the remaining 1808.
     */
    private static void copy( InputStream in, OutputStream sink, long length ) throws IOException
    {
        byte[] buf = new byte[ 8192 ];
        while( length != 0 )
        {
            int n = in.read( buf, 0, length < 0 ? buf.length : (int)Math.min( buf.length, length ) );
            if( n < 0 )
            {
                if( length > 0 )
                {
                    throw new EOFException();
                }
                return;
            }
            sink.write( buf, 0, n );
            // An unknown length stays at -1, so only EOF ends the loop.
            length -= length < 0 ? 0 : n;
        }
    }

    /**
     * Reads byte by byte up to LF, so the buffered stream is not read past the line. One trailing
     * CR is stripped. The whole line is decoded as UTF-8 at once, which keeps multibyte characters
     * intact. Reaching EOF before LF throws.
     */
    private static String readLine( InputStream in ) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for( int b = in.read(); b != '\n'; b = in.read() )
        {
            if( b < 0 )
            {
                throw new EOFException();
            }
            line.write( b );
        }
        return line.toString( StandardCharsets.UTF_8 ).replaceAll( "\r$", "" );
    }
}
