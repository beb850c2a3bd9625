// Stand-in for the vendor's servers (the update service, the cloud scanner, the download host):
// one small HTTP server, run as `java stubs/VendorServer.java PORT FOLDER`. The plug-in reaches it
// through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests
// arrive with the vendor's URL and are answered by path:
//   /getupdate  "ok", the device id and serial asked for, then the server list
//   /check      prints the file name; "v:name" for a SHA-1 that /scan found bad before, else "send"
//   /scan       inflates the upload and matches the patterns of FOLDER/pub/android.dat ("Name=HEXBYTES" lines)
//   /ping       prints the message
//   any other   the file at FOLDER/path, 404 when missing
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

public class VendorServer
{
	static File folder;
	static Map<String, String> found = new ConcurrentHashMap<>();

	public static void main( String[] args ) throws IOException
	{
		folder = new File( args[1] );
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[0] ) ), 0 );
		server.createContext( "/", VendorServer::answer );
		server.start();
		System.out.println( "vendor stand-in on port " + args[0] + ", serving " + folder );
	}

	static void answer( HttpExchange ex ) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query( ex.getRequestURI().getRawQuery() );
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = null;
		try
		{
			if( path.equals( "/getupdate" ) ) text = "ok\n" + q.get( "mc" ) + "\n" + q.get( "serial" ) + "\nhttp://updsvc.vendor.example/pub\n";
			else if( path.equals( "/check" ) )
			{
				System.out.println( "check: " + q.get( "fnm" ) );
				text = found.containsKey( q.get( "sha1" ) ) ? "v:" + found.get( q.get( "sha1" ) ) : "send";
			}
			else if( path.equals( "/scan" ) ) text = scan( q.get( "sha1" ), inflate( body ) );
			else if( path.equals( "/ping" ) )
			{
				System.out.println( "ping: " + q.get( "msg" ) );
				text = "ok";
			}
		}
		catch( Exception e )
		{
			text = "error: " + e;
		}

		File file = new File( folder, path );
		byte[] out = text != null ? text.getBytes( StandardCharsets.UTF_8 ) : file.isFile() ? Files.readAllBytes( file.toPath() ) : null;
		ex.sendResponseHeaders( out == null ? 404 : 200, out == null ? -1 : out.length );
		if( out != null ) ex.getResponseBody().write( out );
		ex.close();
	}

	static String scan( String sha1, byte[] data ) throws IOException
	{
		for( String line : Files.readAllLines( new File( folder, "pub/android.dat" ).toPath() ) )
		{
			int eq = line.indexOf( '=' );
			if( eq > 0 && contains( data, hex( line.substring( eq + 1 ).trim() ) ) )
			{
				found.put( sha1, line.substring( 0, eq ) );
				return "v:" + line.substring( 0, eq );
			}
		}
		return "clean";
	}

	static byte[] inflate( byte[] data ) throws Exception
	{
		Inflater inflater = new Inflater();
		inflater.setInput( data );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while( !inflater.finished() )
		{
			int n = inflater.inflate( buffer );
			if( n == 0 && inflater.needsInput() ) throw new IOException( "truncated upload" );
			out.write( buffer, 0, n );
		}
		return out.toByteArray();
	}

	static byte[] hex( String s )
	{
		byte[] b = new byte[s.length() / 2];
		for( int i = 0; i < b.length; i++ ) b[i] = (byte) Integer.parseInt( s.substring( 2 * i, 2 * i + 2 ), 16 );
		return b;
	}

	static boolean contains( byte[] data, byte[] pattern )
	{
		if( pattern.length == 0 ) return false;
		outer:
		for( int i = 0; i + pattern.length <= data.length; i++ )
		{
			for( int j = 0; j < pattern.length; j++ ) if( data[i + j] != pattern[j] ) continue outer;
			return true;
		}
		return false;
	}

	static Map<String, String> query( String raw )
	{
		Map<String, String> q = new HashMap<>();
		if( raw == null ) return q;
		for( String pair : raw.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			if( eq > 0 ) q.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
		}
		return q;
	}
}
