/*
 * Robolectric tests for update, update_apk and the cloud scan. They run against a local HTTP
 * server process started from stubs/VendorServer.java. start points the JVM's http proxy at that
 * server's port, so the plug-in's requests to the vendor host reach it, and it answers from files
 * under the temporary folder. Each test writes its files first, then starts the server, then runs
 * commands through Host.
 */
package com.Pelletro.Pelletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// update, update_apk and the cloud scan against stubs/VendorServer.java, reached through the proxy setting
@RunWith( RobolectricTestRunner.class )
public class VendorJobsTest
{
	/**
	 * /getupdate names this URL as the server list, so a successful update answers "ok:" followed
	 * by it.
	 */
	static final String PUB = "http://updsvc.vendor.example/pub";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Host host;
	Process server;
	int port;

	@Before
	public void start() throws Exception
	{
		host = new Host();
		// Port 0 lets the OS pick a free port. The socket is closed at once so the server process
		// can bind it.
		ServerSocket s = new ServerSocket( 0 );
		port = s.getLocalPort();
		s.close();
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", Integer.toString( port ) );
	}

	@After
	public void stop()
	{
		// Clearing the proxy keeps later tests in the same JVM from routing through a dead port.
		if( server != null ) server.destroy();
		System.clearProperty( "http.proxyHost" );
		System.clearProperty( "http.proxyPort" );
	}

	void startServer() throws Exception
	{
		String java = System.getProperty( "java.home" ) + "/bin/java";
		server = new ProcessBuilder( java, "stubs/VendorServer.java", Integer.toString( port ), tmp.getRoot().getAbsolutePath() )
				.redirectErrorStream( true ).redirectOutput( new File( tmp.getRoot(), "server.log" ) ).start();
		// Polls up to 300 times at 100 ms, about 30 s, until a connect works. If none does, it
		// returns quietly and the test fails on its first request.
		for( int i = 0; i < 300; i++ )
		{
			try
			{
				new Socket( "127.0.0.1", port ).close();
				return;
			}
			catch( Exception e )
			{
				Thread.sleep( 100 );
			}
		}
	}

	String serverLog() throws Exception
	{
		return new String( Files.readAllBytes( new File( tmp.getRoot(), "server.log" ).toPath() ) );
	}

	File put( String path, String content ) throws Exception
	{
		File f = new File( tmp.getRoot(), path );
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), content.getBytes( "ISO-8859-1" ) );
		return f;
	}

	@Test
	public void updateLoadsTheBaseAndTheMaliciousAppList() throws Exception
	{
		// With no server on the proxy port, update answers "error:updatePackage".
		assertEquals( "error:updatePackage", host.run( "update", "" ) );

		put( "pub/android.dat", "One=4142\nTwo=4344\n" );
		// The CRLF line checks that package names are read without the trailing \r.
		put( "pub/andapk.dat", "com.example.badapp\r\ncom.example.goodapp\n" );
		put( "pub/version.txt", "1765000000\n" );
		startServer();

		assertEquals( "ok:" + PUB, host.run( "update", "" ) );
		assertTrue( serverLog().contains( "ping: [android][update]" ) );
		assertEquals( ATOOLS.linux_time_to_string( "1765000000" ), host.run( "get_version", "" ) );
		assertEquals( "testdone=2", host.run( "testse", "" ) );
		// A second update with the same version.txt answers no_new_version.
		assertEquals( "no_new_version:" + PUB, host.run( "update", "" ) );

		String bad = "(app)com.example.BadApp";
		// "BadApp" in mixed case is still flagged, and the exclusion that follows turns the scan
		// clean.
		assertEquals( "infected|" + bad + "|Potentially Malicious Application", host.run( "scan", bad ) );
		host.run( "add_excl", bad + "|Potentially Malicious Application" );
		assertEquals( "clean : " + bad, host.run( "scan", bad ) );
	}

	@Test
	public void updateApkDownloadsAndInstallsANewerVersion() throws Exception
	{
		put( "android/apk_version.txt", "2.0" );
		put( "android/vendor.apk", "apk" );
		startServer();

		// An equal version answers no_new_apk. An older one downloads to download/vendor.apk and
		// opens it with ACTION_VIEW and the APK MIME type.
		assertEquals( "no_new_apk", host.run( "update_apk", "2.0" ) );
		assertEquals( "ok:2.0", host.run( "update_apk", "1.0" ) );
		File apk = new File( Environment.getExternalStorageDirectory(), "download/vendor.apk" );
		assertEquals( "apk", new String( Files.readAllBytes( apk.toPath() ) ) );
		Intent i = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, i.getAction() );
		assertEquals( "application/vnd.android.package-archive", i.getType() );
		assertEquals( apk.getAbsolutePath(), i.getData().getPath() );

		// checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
		// answer is apk_install_error.
		shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true ); // no installer
		assertEquals( "apk_install_error", host.run( "update_apk", "1.0" ) );
	}

	@Test
	public void cloudScanSendsUnknownElfFilesOnce() throws Exception
	{
		File base = put( "pub/android.dat", "Cloud-Sample=434C4F5544\n" );
		// The space and "&" test URL encoding of the name; the content starts with the ELF header
		// bytes.
		String elf = put( "my files/a&b.elf", "\177ELF CLOUD" ).getAbsolutePath();
		String text = put( "sample.txt", "CLOUD" ).getAbsolutePath();
		startServer();

		assertEquals( "ok:scanengine", host.run( "initse", "" ) );
		// The text file is answered clean while the ELF file below is flagged, so only ELF files
		// reach the cloud scan.
		assertEquals( "clean : " + text, host.run( "scan", text ) );
		assertEquals( "infected|" + elf + "|Cloud-Sample", host.run( "scan", elf ) );
		// With the base gone, /scan can no longer match. The infected answer must come from
		// /check, which remembers the SHA-1 found earlier, so the file is uploaded only once.
		base.delete(); // the second answer comes from /check
		assertEquals( "infected|" + elf + "|Cloud-Sample", host.run( "scan", elf ) );
		// The server logs the decoded name, which shows the space and "&" arrived intact.
		assertTrue( serverLog().contains( "check: " + elf + "\n" ) );
	}
}
