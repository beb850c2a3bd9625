/*
 * Robolectric tests that drive the plug-in only through Host.run, the execute("doCommand", [cmd,
 * arg]) path a Cordova app uses, and compare the text answers of its commands. Each test gets a
 * fresh Host and a JUnit temporary folder. The helpers create files and fake installed apps before
 * any command runs. The tests cover scanning and deleting, the system report, app names,
 * permissions and listing, file listing, exclusions, logs and values, the password, serial checks,
 * system screens, usage access and recent tasks.
 */
package com.Pelletro.Pelletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith( RobolectricTestRunner.class )
public class PelletroMasterTest
{
	/**
	 * The standard EICAR antivirus test string. The doubled backslash is Java escaping, so the
	 * file holds a single one.
	 */
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Host host;
	Application app;

	/**
	 * A new Host per test gives each test fresh plug-in state. app is Robolectric's application,
	 * whose shadows the tests set up.
	 */
	@Before
	public void start()
	{
		host = new Host();
		app = RuntimeEnvironment.getApplication();
	}

	String file( String name, String content ) throws Exception
	{
		File f = tmp.newFile( name );
		// ISO-8859-1 turns each character below 256 into exactly one byte, so the file holds the
		// string as written.
		Files.write( f.toPath(), content.getBytes( "ISO-8859-1" ) );
		return f.getAbsolutePath();
	}

	/**
	 * Registers the package with the shadow package manager for info and label lookups. It also
	 * adds a launcher ResolveInfo so launcher queries list the package; nonLocalizedLabel is what
	 * getApplicationLabel returns.
	 */
	void installApp( String pck, String label, String... perms )
	{
		PackageInfo pi = new PackageInfo();
		pi.packageName = pck;
		pi.requestedPermissions = perms;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pck;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf( app.getPackageManager() ).installPackage( pi );

		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pck;
		ri.activityInfo.name = pck + ".Main";
		ri.activityInfo.applicationInfo = pi.applicationInfo;
		Intent main = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER );
		shadowOf( app.getPackageManager() ).addResolveInfoForIntent( main, ri );
	}

	@Test
	public void scanFindsTheBasePatternsAndDeletesFiles() throws Exception
	{
		String eicar = file( "eicar.com", EICAR );
		String text = file( "notes.txt", "just text" );

		assertEquals( "2015.10.15 12:00:00", host.run( "get_version", "" ) );
		assertEquals( "ok:scanengine", host.run( "initse", "" ) );
		assertEquals( "testdone=1", host.run( "testse", "" ) );
		// Infected answers read "infected|path|name" and clean ones "clean : path". A path that
		// does not exist also answers clean.
		assertEquals( "infected|" + eicar + "|EICAR-Test-File", host.run( "scan", eicar ) );
		assertEquals( "clean : " + text, host.run( "scan", text ) );
		assertEquals( "clean : /no/such/file", host.run( "scan", "/no/such/file" ) );

		assertEquals( "ok:" + eicar, host.run( "delete_file", eicar ) );
		assertFalse( new File( eicar ).exists() );
		// Deleting a missing file still answers ok.
		assertEquals( "ok:/no/such/file", host.run( "delete_file", "/no/such/file" ) );
	}

	@Test
	public void systemReportIsStoredAsValue() throws Exception
	{
		assertEquals( "system_report", host.run( "get_system_report", "" ) );
		String report = host.run( "get_value_string", "system_report" );
		// The report is stored as the value system_report. Its SDK line follows the "RELEASE
		// (SDK_INT)" form of ATOOLS.getAndroidVersion for the SDK Robolectric runs.
		assertTrue( report, report.contains( "Android SDK : 15 (35)" ) );
		assertTrue( report, report.endsWith( "[base01] : 153\n" ) );
	}

	@Test
	public void appNamePermissionsAndList() throws Exception
	{
		installApp( "com.example.sms", "Sms Sender", "android.permission.SEND_SMS", "android.permission.INTERNET" );

		assertEquals( "Sms Sender", host.run( "get_app_name", "com.example.sms" ) );
		assertEquals( "", host.run( "get_app_name", "com.example.none" ) );
		// The answer is "perm : pkg : " followed by the comma list, and stays empty after the
		// colon for an unknown package.
		assertEquals( "perm : com.example.sms : android.permission.SEND_SMS,android.permission.INTERNET", host.run( "check_perm", "com.example.sms" ) );
		assertEquals( "perm : com.example.none : ", host.run( "check_perm", "com.example.none" ) );

		// Each listapp entry is "package|label|Base64 PNG icon".
		String[] line = host.run( "listapp", "" ).split( "[|]" );
		assertEquals( "com.example.sms", line[0] );
		assertEquals( "Sms Sender", line[1] );
		assertTrue( line[2].startsWith( "iVBORw0KGgo" ) ); // a PNG
	}

	@Test
	public void listFilesOfAFolderAndOfTheDefaultPlaces() throws Exception
	{
		installApp( "com.example.game", "Game" );
		String a = file( "a.txt", "a" );
		File sub = tmp.newFolder( "sub" );
		Files.write( new File( sub, "b.txt" ).toPath(), "b".getBytes() );
		// A link to "/" must be skipped, or the listing would walk the whole file system.
		Files.createSymbolicLink( new File( sub, "link" ).toPath(), new File( "/" ).toPath() );

		String list = host.run( "listfiles", tmp.getRoot().getAbsolutePath() );
		assertTrue( list, list.startsWith( "(app)com.example.game|" ) );
		assertTrue( list, list.contains( "|" + a + "|" ) );
		assertTrue( list, list.contains( "|" + sub + "/b.txt|" ) );
		// There are three fields: the launcher entry, a.txt and b.txt. split drops the empty text
		// after the final "|".
		assertEquals( list, 3, list.split( "[|]" ).length );

		String own = new File( app.getFilesDir(), "own.txt" ).getAbsolutePath();
		Files.write( new File( own ).toPath(), "x".getBytes() );
		// An empty argument lists the default places, which include the app's files folder.
		String[] all = host.run( "listfiles", "" ).split( "[|]" );
		assertTrue( java.util.Arrays.asList( all ).contains( own ) );
		// At most 4000 files plus the one launcher entry.
		assertTrue( all.length <= 4001 );
	}

	@Test
	public void exclusionsLogsAndValues() throws Exception
	{
		assertEquals( "/sd/a.apk|Trojan", host.run( "add_excl", "/sd/a.apk|Trojan" ) );
		host.run( "add_excl", "/sd/b.apk|Worm" );
		// An entry without "|" is accepted but not stored, as the next get_excl shows.
		host.run( "add_excl", "no separator" );
		assertEquals( "/sd/a.apk|Trojan\n/sd/b.apk|Worm\n", host.run( "get_excl", "" ) );
		host.run( "remove_excl", "/sd/a.apk|Trojan" );
		assertEquals( "/sd/b.apk|Worm\n", host.run( "get_excl", "" ) );

		assertEquals( "", host.run( "get_logs", "" ) );
		assertEquals( "ok", host.run( "add_logs", "first" ) );
		host.run( "add_logs", "second" );
		assertEquals( "first\nsecond\n", host.run( "get_logs", "" ) );
		host.run( "del_logs", "" );
		assertEquals( "", host.run( "get_logs", "" ) );

		// Name and value are split at \001. The value may hold a newline, which survives the
		// properties file. Without the separator the answer is "error:color".
		assertEquals( "ok:color", host.run( "set_value_string", "color\001multi\nline" ) );
		assertEquals( "error:color", host.run( "set_value_string", "color" ) );
		assertEquals( "multi\nline", host.run( "get_value_string", "color" ) );
		long before = System.currentTimeMillis();
		assertEquals( "ok:com.example.app", host.run( "save_app_accept", "com.example.app" ) );
		assertTrue( Long.parseLong( host.run( "get_value_string", "com.example.app" ) ) >= before );
		// Two names at this point: color and com.example.app.
		assertEquals( 2, host.run( "list_values", "" ).split( "\n" ).length );
		assertEquals( "ok:delete:color", host.run( "delete_value", "color" ) );
		assertEquals( "", host.run( "get_value_string", "color" ) );
		assertEquals( "com.example.app\n", host.run( "list_values", "" ) );
	}

	@Test
	public void passwordIsStoredAsSha1() throws Exception
	{
		// The answer is the 40-digit hex SHA-1 in ATOOLS.sha1's format. Saving "" deletes the
		// password, after which checks answer with "error".
		assertEquals( "e53e230f35ee1f058832fec639bce320e95a6ebf", host.run( "save_password", "secret" ) );
		assertEquals( "ok", host.run( "check_password", "secret" ) );
		assertEquals( "error", host.run( "check_password", "wrong" ) );
		assertTrue( host.run( "check_password", "" ).startsWith( "error" ) );
		assertEquals( "deleted", host.run( "save_password", "" ) );
		assertTrue( host.run( "check_password", "secret" ).startsWith( "error" ) );
	}

	@Test
	public void licenceCheckRefusesSerials() throws Exception
	{
		assertEquals( "bad serial", host.run( "check_serial", "ABCD-EFGH-IJKL-MNOP" ) );
		assertEquals( "bad serial", host.run( "check_serial", "" ) );
		assertEquals( "-1", host.run( "days_left", "ABCD-EFGH-IJKL-MNOP" ) );
		// A refused serial must not be stored under pelletro_serial_number.
		assertEquals( "", host.run( "get_value_string", "pelletro_serial_number" ) );
	}

	@Test
	public void systemScreensAndService() throws Exception
	{
		assertEquals( "ok", host.run( "show_app", "com.example.app" ) );
		// getNextStartedActivity removes the intents in start order, so each read sees the screen
		// from the command just before it.
		Intent i = shadowOf( app ).getNextStartedActivity();
		assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction() );
		assertEquals( "package:com.example.app", i.getDataString() );

		host.run( "show_android_settings", "" );
		assertEquals( Settings.ACTION_SETTINGS, shadowOf( app ).getNextStartedActivity().getAction() );

		host.run( "minimize", "" );
		assertTrue( shadowOf( app ).getNextStartedActivity().hasCategory( Intent.CATEGORY_HOME ) );

		assertEquals( "ok:com.example.app", host.run( "uninstall_app", "com.example.app" ) );
		i = shadowOf( app ).getNextStartedActivity();
		assertEquals( Intent.ACTION_DELETE, i.getAction() );
		assertEquals( "package:com.example.app", i.getDataString() );

		assertEquals( "ok:service", host.run( "start_service", "" ) );
		assertEquals( new ComponentName( app, SERVICE.class ), shadowOf( app ).getNextStartedService().getComponent() );

		// sayHello shows its message in an alert dialog.
		host.plugin.sayHello( "hello" );
		assertEquals( "hello", shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage() );
	}

	@Test
	public void screenUsageAccessAndTasks() throws Exception
	{
		assertTrue( Double.parseDouble( host.run( "inches", "" ) ) > 1 );

		AppOpsManager aom = (AppOpsManager) app.getSystemService( Context.APP_OPS_SERVICE );
		// MODE_IGNORED must answer "0" and MODE_ALLOWED "1".
		shadowOf( aom ).setMode( AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED );
		assertEquals( "0", host.run( "check_usage_access", "" ) );
		shadowOf( aom ).setMode( AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED );
		assertEquals( "1", host.run( "check_usage_access", "" ) );

		long now = System.currentTimeMillis();
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService( Context.USAGE_STATS_SERVICE );
		for( String pck : new String[] { "com.older", "com.newer" } )
		{
			// com.newer was used 1 s ago and com.older 1 h ago, both within the past day, so
			// get_tasks lists com.newer first.
			long used = pck.equals( "com.newer" ) ? now - 1000 : now - 3600000;
			shadowOf( usm ).addUsageStats( UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName( pck )
					.setFirstTimeStamp( now - 7200000 ).setLastTimeStamp( now ).setLastTimeUsed( used ).build() );
		}
		assertEquals( "com.newer\ncom.older\n", host.run( "get_tasks", "" ) );
	}
}
