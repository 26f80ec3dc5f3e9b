/*
 * Forwards each request to the absolute URL given as the whole query string and relays the
 * target's status, headers and body back to the client. The incoming method and headers are copied
 * onto an HttpURLConnection, and a POST body is streamed to the target after connecting. One
 * redirect (301, 302 or 303) is followed, carrying the first response's Set-Cookie as a Cookie. A
 * gzip body is decoded. An HTML body is rewritten to route its src and action URLs back through
 * this servlet, but only when the request URI contains /webextensionhttpproxy.
 */
package webextension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpProxy extends HttpServlet
{
	@Override
	public void service( final ServletRequest request, final ServletResponse response ) throws IOException, ServletException
	{
		HttpServletRequest httpReq = (HttpServletRequest)request;
		HttpServletResponse httpResp = (HttpServletResponse)response;

		// Upper-casing lets "post" also count as POST and hands setRequestMethod the upper-case
		// name.
		String requestMethod = httpReq.getMethod().toUpperCase();
		boolean isPostRequest = requestMethod.equals( "POST" );

		try
		{
			String forwardUrlStr = httpReq.getQueryString();
			System.out.println("Http proxy: URL=(" + forwardUrlStr + ")" );

			URL forwardUrl = new URL( forwardUrlStr );

			HttpURLConnection forwardConn = (HttpURLConnection) forwardUrl.openConnection();
			forwardConn.setRequestMethod( requestMethod );
			copyRequestHeaders( httpReq, forwardConn );
			forwardConn.setUseCaches( false );
			forwardConn.setDoInput( true );
			// Output is enabled only for POST, whose body is written after connect() and before
			// the status is read.
			forwardConn.setDoOutput( isPostRequest );
			forwardConn.connect();

			if ( isPostRequest )
				copyStream( httpReq.getInputStream(), forwardConn.getOutputStream() );

			// Reading the status sends the request and waits for the response line.
			int forwardResponseCode = forwardConn.getResponseCode();

			// Only one hop is followed; the second connection's status is used as it comes.
			if ( isRedirect( forwardResponseCode ) )
			{
				String newUrl = forwardConn.getHeaderField( "Location" );
				forwardUrl = new URL( newUrl );
				String sessionCookie = forwardConn.getHeaderField( "Set-Cookie" );
				forwardConn.disconnect();
				
				forwardConn = (HttpURLConnection) forwardUrl.openConnection();
				copyRequestHeaders( httpReq, forwardConn );
				// The second connection never gets setRequestMethod, so it uses
				// HttpURLConnection's default GET.
				forwardConn.setRequestProperty( "Cookie", sessionCookie );
				forwardResponseCode = forwardConn.getResponseCode();

				System.out.println( "Http proxy: Redirect to URL=(" + newUrl + ")" );
			}

			httpResp.setStatus( forwardResponseCode );

			// copy response headers
			// a decoded gzip body is no longer gzip, and a decoded or rewritten body has another length
			boolean gzip = "gzip".equalsIgnoreCase( forwardConn.getContentEncoding() );
			boolean rewrite = isHtmlContent( forwardConn.getContentType() ) && isProxyUri( httpReq );
			// Numbering starts at 1 because index 0 holds the status line, whose key is null; the
			// loop ends at the first null key.
			for ( int i = 1; true; ++i )
			{
				String headerName = forwardConn.getHeaderFieldKey( i );
				if ( headerName == null )
					break;
				if ( headerName.equalsIgnoreCase( "Content-Encoding" ) && gzip ||
						headerName.equalsIgnoreCase( "Content-Length" ) && ( gzip || rewrite ) )
					continue;
				httpResp.setHeader( headerName, forwardConn.getHeaderField( i ) );
			}

			// Status 400 and above is read from the error stream, which can be null when there is
			// no body.
			InputStream forwardInputStream = forwardResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? forwardConn.getErrorStream() : forwardConn.getInputStream();
			// an error status with no body
			if ( forwardInputStream == null )
				return;
			String contentType = forwardConn.getContentType();
			if ( gzip )
			{
				forwardInputStream = new GZIPInputStream( forwardInputStream );
				if ( contentType != null )
					httpResp.setContentType( contentType );
			}

			if ( rewrite )
				copyAndUpdateStream( forwardInputStream, httpResp.getOutputStream(), forwardUrl, httpReq, toCharset( contentType ) );
			else
				copyStream( forwardInputStream, httpResp.getOutputStream() );
		}
		catch ( Throwable throwable )
		{
			throw new ServletException( "ERROR: Failed to forward request or response.", throwable );
		}
	}

	private static void copyStream( InputStream inputStream, OutputStream outputStream ) throws IOException
	{
		byte buffer[] = new byte[32*1024];
		// read returns -1 at the end of the stream, which ends the loop.
		for ( int i; (i = inputStream.read( buffer )) > 0; )
			outputStream.write( buffer, 0, i );
	}

	// rewrites src/action attributes of the HTML so that they are routed through this proxy
	private static void copyAndUpdateStream( InputStream inputStream, OutputStream outputStream, URL forwardUrl, HttpServletRequest httpReq, Charset charset ) throws IOException
	{
		// The whole body is buffered because the replacements run on the decoded text, not on byte
		// chunks.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte buffer[] = new byte[32*1024];
		for ( int i; (i = inputStream.read( buffer )) > 0; )
			bytes.write( buffer, 0, i );
		String html = new String( bytes.toByteArray(), charset );

		String uri = httpReq.getRequestURI();
		// With URI /app/webextensionhttpproxy, src="img/a.png" becomes
		// src="/app/webextensionhttpproxy?img/a.png".
		html = html.replace( "src=\"", "src=\"" + uri + "?" ).replace( "action=\"", "action=\"" + uri + "?" );

		int port = forwardUrl.getPort();
		// getPort is -1 when the URL names no port, so no ":port" is added.
		String base = forwardUrl.getProtocol() + "://" + forwardUrl.getHost() + ( port == -1 ? "" : ( ":" + port ) );

		String body = html.replace( "\"" + uri + "?/", "\"" + uri + "?" + base + "/" );
		outputStream.write( body.getBytes( charset ) );
	}

	private static boolean isProxyUri( HttpServletRequest httpReq )
	{
		String uri = httpReq.getRequestURI();
		// This is a case-insensitive substring match anywhere in the URI.
		return uri != null && uri.toLowerCase().indexOf( "/webextensionhttpproxy" ) != -1;
	}

	private static boolean isRedirect( int responseCode )
	{
		// Only 301, 302 and 303 count; other statuses such as 307 are passed through unchanged.
		if ( responseCode != HttpURLConnection.HTTP_OK )
			if ( responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
					responseCode == HttpURLConnection.HTTP_SEE_OTHER )
				return true;

		return false;
	}

	private static void copyRequestHeaders( HttpServletRequest httpReq, HttpURLConnection forwardConn )
	{
		Enumeration<String> headers = httpReq.getHeaderNames();
		while ( headers.hasMoreElements() )
		{
			String key = headers.nextElement();

			// Each value is added separately, so a header with several values is sent as repeated
			// properties.
			Enumeration<String> values = httpReq.getHeaders( key );
			while ( values.hasMoreElements() )
				forwardConn.addRequestProperty( key, values.nextElement() );
		}
	}

	private static boolean isHtmlContent( String contentType )
	{
		if ( contentType == null )
			return false;

		// Appending ";" lets "text/html" and "text/html; charset=x" both match the prefix, while
		// "text/htmlx" does not.
		String lc = contentType.toLowerCase().trim() + ";";
		return lc.startsWith( "text/html;" );
	}

	private static Charset toCharset( String contentType )
	{
		Charset defaultCharset = StandardCharsets.UTF_8;

		if ( contentType == null )
			return defaultCharset;

		int i;
		if ( ( i = contentType.toLowerCase().indexOf( "charset=" ) ) < 0 )
			return defaultCharset;

		// 8 is the length of "charset="; "text/html; charset=ISO-8859-1; x" yields "ISO-8859-1".
		contentType = contentType.substring( i + 8 );
		if ( ( i = contentType.indexOf( ";" ) ) >= 0 )
			contentType = contentType.substring( 0, i );

		try
		{
			// A quoted, padded or unknown name makes forName throw, and the catch falls back to
			// UTF-8.
			return Charset.forName( contentType );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return defaultCharset;
		}
	}
}
