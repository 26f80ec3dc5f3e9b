/*
 * Tests the webapp's proxy end to end: a JDK HttpServer plays the target site, and Jetty runs the
 * webapp, both on ports the OS picks. Each test sends its request to the proxy path with the
 * target URL as the raw query string, and serve answers according to the path. serve also stores
 * the request headers it saw in a shared static field, which tests read right after their call.
 * The tests check that status, headers and bodies are passed on, that HTML links are rewritten in
 * the page's charset, that gzip bodies are decoded, that a redirect to HTTPS is followed with its
 * cookie, and that a request with no target gets a 500.
 */
package webextension;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// starts the webapp in Jetty, as web.xml maps it, and a target web server, both on this machine
public class HttpProxyTest
{
	// %1$s stands before the root-relative links, %2$s before the absolute one
	private static final String HTML = "<img src=\"%1$s/img.png\"><script src=\"%2$s/a.js\"></script><form action=\"%1$s/submit\">caf\u00e9</form>";

	// characters of three bytes, some of them split where the proxy's reads end
	private static final String EUROS = new String( new char[100000] ).replace( '\0', '\u20ac' );

	/**
	 * Port 0 in create lets the OS choose a free port, which is read back into origin.
	 */
	private static HttpServer target;
	private static Server jetty;
	private static String origin;
	private static String proxy;
	/**
	 * Both fields are volatile because server threads and the test thread share them: serve writes
	 * received and tests read it, while the redirect test writes landing and serve reads it.
	 */
	private static volatile Headers received;
	private static volatile String landing;

	@BeforeClass
	public static void start() throws Exception
	{
		target = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		target.createContext( "/", HttpProxyTest::serve );
		target.start();
		origin = "http://127.0.0.1:" + target.getAddress().getPort();

		jetty = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
		// Serving src/main/webapp at the root puts the proxy at /webextensionhttpproxy.
		jetty.setHandler( new WebAppContext( "src/main/webapp", "/" ) );
		jetty.start();
		// Port 0 was requested, so the first connector's local port is the port actually bound.
		proxy = "http://127.0.0.1:" + ( (ServerConnector) jetty.getConnectors()[0] ).getLocalPort() + "/webextensionhttpproxy";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jetty.stop();
		target.stop( 0 );
	}

	/**
	 * Shared by the plain target and the HTTPS landing server, so received always holds the latest
	 * request to either one.
	 */
	private static void serve( HttpExchange exchange ) throws IOException
	{
		received = exchange.getRequestHeaders();
		Headers headers = exchange.getResponseHeaders();
		int status = 200;
		byte[] body;
		switch ( exchange.getRequestURI().getPath() )
		{
			case "/get": // 404 with a query
				headers.add( "Content-Type", "application/json" );
				headers.add( "Set-Cookie", "SID=1" );
				// /get gives 202, while /get?gone gives 404 with the same body, so a test can see
				// a status passed on together with an error body.
				status = exchange.getRequestURI().getQuery() == null ? 202 : 404;
				body = "hello".getBytes( UTF_8 );
				break;
			case "/post":
				body = ( "got " + new String( read( exchange.getRequestBody() ), UTF_8 ) ).getBytes( UTF_8 );
				break;
			case "/page":
				headers.add( "Content-Type", "text/html; charset=iso-8859-1" );
				// In ISO-8859-1 the é is a single byte, so the test can tell whether the proxy
				// kept the page charset.
				body = String.format( HTML, "", origin ).getBytes( ISO_8859_1 );
				break;
			case "/euros":
				headers.add( "Content-Type", "text/html" );
				// 100000 euro signs make 300000 bytes of UTF-8.
				body = EUROS.getBytes( UTF_8 );
				break;
			case "/missing":
				status = 404;
				body = new byte[0];
				break;
			case "/moved":
				// landing stays null until the redirect test sets it.
				headers.add( "Location", landing );
				headers.add( "Set-Cookie", "SID=abc" );
				status = 302;
				body = new byte[0];
				break;
			case "/landing":
				body = "landed".getBytes( UTF_8 );
				break;
			default: // "/gzip", as plain text with a query
				// With a query the body is labelled text/plain, and the test expects its links to
				// come back unchanged.
				headers.add( "Content-Type", exchange.getRequestURI().getQuery() == null ? "text/html" : "text/plain" );
				headers.add( "Content-Encoding", "gzip" );
				ByteArrayOutputStream gzip = new ByteArrayOutputStream();
				try ( GZIPOutputStream out = new GZIPOutputStream( gzip ) )
				{
					out.write( String.format( HTML, "", origin ).getBytes( UTF_8 ) );
				}
				body = gzip.toByteArray();
		}
		// For HttpServer a length of -1 means no body, while 0 would mean chunked output of
		// unknown length.
		exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
		exchange.getResponseBody().write( body );
		exchange.close();
	}

	private static HttpURLConnection call( String query ) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL( proxy + query ).openConnection();
		// This header shows up in received only if the proxy passes request headers on.
		conn.setRequestProperty( "X-Test", "sent" );
		return conn;
	}

	private static byte[] read( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( int b; ( b = in.read() ) != -1; )
			out.write( b );
		return out.toByteArray();
	}

	@Test
	public void getForwardsHeadersAndReturnsStatusAndBody() throws Exception
	{
		HttpURLConnection conn = call( "?" + origin + "/get" );
		assertEquals( 202, conn.getResponseCode() );
		assertEquals( "hello", new String( read( conn.getInputStream() ), UTF_8 ) );
		assertEquals( "sent", received.getFirst( "X-Test" ) );
		assertEquals( "application/json", conn.getContentType() );
		assertEquals( "SID=1", conn.getHeaderField( "Set-Cookie" ) );

		conn = call( "?" + origin + "/get?gone" );
		assertEquals( 404, conn.getResponseCode() );
		// For a 404, HttpURLConnection throws from getInputStream, so the body has to be read from
		// getErrorStream.
		assertEquals( "hello", new String( read( conn.getErrorStream() ), UTF_8 ) );
		assertEquals( 404, call( "?" + origin + "/missing" ).getResponseCode() );
	}

	@Test
	public void postForwardsTheBody() throws Exception
	{
		HttpURLConnection conn = call( "?" + origin + "/post" );
		conn.setDoOutput( true );
		conn.getOutputStream().write( "name=value".getBytes( UTF_8 ) );
		assertEquals( "got name=value", new String( read( conn.getInputStream() ), UTF_8 ) );
	}

	@Test
	public void htmlLinksAreRoutedThroughTheProxyInThePageCharset() throws Exception
	{
		HttpURLConnection conn = call( "?" + origin + "/page" );
		String routed = "/webextensionhttpproxy?" + origin;
		// Comparing bytes checks the charset as well as the rewrite, since both the root-relative
		// and the absolute links must become /webextensionhttpproxy?origin/....
		assertArrayEquals( String.format( HTML, routed, routed ).getBytes( ISO_8859_1 ), read( conn.getInputStream() ) );
		assertEquals( EUROS, new String( read( call( "?" + origin + "/euros" ).getInputStream() ), UTF_8 ) );
	}

	@Test
	public void gzipBodyIsDecodedAndRewritten() throws Exception
	{
		HttpURLConnection conn = call( "?" + origin + "/gzip" );
		String routed = "/webextensionhttpproxy?" + origin;
		assertEquals( String.format( HTML, routed, routed ), new String( read( conn.getInputStream() ), UTF_8 ) );
		// The header should be gone because the proxy sends the decoded body.
		assertNull( conn.getHeaderField( "Content-Encoding" ) );
		// The text/plain body still comes back decoded, but its links are left as they are.
		assertEquals( String.format( HTML, "", origin ), new String( read( call( "?" + origin + "/gzip?plain" ).getInputStream() ), UTF_8 ) );
	}

	@Test
	public void redirectToHttpsIsFollowedWithTheCookie() throws Exception
	{
		// a key pair made now, that the landing server serves and this JVM, the proxy's too, trusts
		File store = File.createTempFile( "proxy", ".p12" );
		// Only the unique file name is wanted; keytool writes the store itself.
		store.delete();
		Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit" ).inheritIO().start();
		// An exit code of 0 means the key pair was written to the store.
		assertEquals( 0, keytool.waitFor() );
		KeyStore keys = KeyStore.getInstance( "PKCS12" );
		try ( InputStream in = new FileInputStream( store ) )
		{
			keys.load( in, "changeit".toCharArray() );
		}
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keyManagers.init( keys, "changeit".toCharArray() );
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		// Trusting the same store as the key makes the self-signed certificate accepted.
		trustManagers.init( keys );
		SSLContext tls = SSLContext.getInstance( "TLS" );
		tls.init( keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null );
		// This default applies to the whole JVM and stays in place after the test.
		HttpsURLConnection.setDefaultSSLSocketFactory( tls.getSocketFactory() );

		HttpsServer server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( tls ) );
		server.createContext( "/", HttpProxyTest::serve );
		server.start();
		// This has to be set before the call, because serve reads it when answering /moved.
		landing = "https://127.0.0.1:" + server.getAddress().getPort() + "/landing";
		try
		{
			HttpURLConnection conn = call( "?" + origin + "/moved" );
			assertEquals( 200, conn.getResponseCode() );
			assertEquals( "landed", new String( read( conn.getInputStream() ), UTF_8 ) );
			// received now holds the headers of the request to /landing, which shows the SID from
			// the 302 was carried into the follow-up request.
			assertEquals( "SID=abc", received.getFirst( "Cookie" ) );
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop( 0 );
		}
	}

	@Test
	public void noTargetUrlAnswers500() throws Exception
	{
		// An empty query leaves the proxy with no target URL.
		assertEquals( 500, call( "" ).getResponseCode() );
	}
}
