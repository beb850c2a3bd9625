/*
 * Static helpers for the rest of the plug-in. They read and write UTF-8 files, walk folders, fetch
 * and download over HTTP, hash text to hex and parse one JSON setting. They also format times and
 * sizes and query the device, its packages, usage stats and settings screens. Most methods catch
 * failures and return "", null or false instead of throwing, so callers must check the result.
 * loadFileToString builds on loadBinaryFile, ping builds on readUrl, and the screen launchers all
 * go through startActivity.
 */
package com.Pelletro.Pelletro;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// static helpers of the plug-in: files, network, text and the device
public class ATOOLS
{
	/**
	 * Reads the whole file into memory; a missing file, a directory or any read error all give
	 * null.
	 */
	public static byte[] loadBinaryFile( String path )
	{
		try
		{
			return Files.readAllBytes( new File( path ).toPath() );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	public static String loadFileToString( String path )
	{
		byte[] b = loadBinaryFile( path );
		// An absent or unreadable file reads as "", so callers such as STORE treat a missing file
		// as empty.
		if( b == null ) return "";
		return new String( b, StandardCharsets.UTF_8 );
	}

	/**
	 * Creates or truncates the file; parent folders must already exist. Any failure, including a
	 * null s, is swallowed.
	 */
	public static void saveStringToFile( String path, String s )
	{
		try
		{
			Files.write( new File( path ).toPath(), s.getBytes( StandardCharsets.UTF_8 ) );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Collects readable regular files depth-first into list. Directories are entered recursively;
	 * symbolic links and unreadable entries are skipped. A path that is not a readable directory
	 * adds nothing.
	 */
	public static void listFiles( String path, ArrayList<File> list )
	{
		File[] files = new File( path ).listFiles();
		if( files == null ) return;

		for( File f : files )
		{
			// The cap is checked before each entry at every depth. After a nested call returns,
			// the parent loop stops at its next entry, so this walk never grows list past 4000.
			if( list.size() >= 4000 ) return;
			// Skipping links stops the walk from following a link back to "/" or into a loop.
			if( Files.isSymbolicLink( f.toPath() ) || !f.canRead() ) continue;

			if( f.isDirectory() ) listFiles( f.getAbsolutePath(), list );
			else list.add( f );
		}
	}

	public static String readUrl( String url )
	{
		String s = "";
		try
		{
			InputStreamReader in = new InputStreamReader( new URL( url ).openConnection().getInputStream(), StandardCharsets.UTF_8 );
			char[] buf = new char[4096];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while( ( n = in.read( buf ) ) > 0 )
			{
				s += new String( buf, 0, n );
			}
			in.close();
		}
		catch( Exception e )
		{
			// A failure part way through discards the text read so far.
			s = "";
		}
		return s;
	}

	/**
	 * Streams the body of url to path, creating the parent folders and replacing any existing
	 * file. It returns false on any failure, including a path with no parent folder.
	 */
	public static boolean saveUrl( String path, String url )
	{
		try
		{
			InputStream in = new URL( url ).openConnection().getInputStream();
			File file = new File( path );
			file.getParentFile().mkdirs();
			Files.copy( in, file.toPath(), StandardCopyOption.REPLACE_EXISTING );
			in.close();
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	public static void ping( String msg )
	{
		try
		{
			// The message is URL-encoded into the query, and the reply is ignored.
			readUrl( "http://updsvc.vendor.example/ping?msg=" + URLEncoder.encode( msg, "UTF-8" ) );
		}
		catch( Exception e )
		{
		}
	}

	public static String sha1( String s )
	{
		try
		{
			byte[] d = MessageDigest.getInstance( "SHA-1" ).digest( s.getBytes( StandardCharsets.UTF_8 ) );
			String hex = "";
			// For a Byte, %02x prints negative values unsigned, so every byte gives two digits and
			// the result is 40 lowercase hex characters (byte -1 gives "ff").
			for( byte b : d ) hex += String.format( "%02x", b );
			return hex;
		}
		catch( Exception e )
		{
			return "";
		}
	}

	/**
	 * Returns true only when cfg parses as a JSON object whose field name reads as value. Bad
	 * JSON, a missing key or a null cfg give false.
	 */
	public static boolean isValue( String cfg, String name, String value )
	{
		try
		{
			return new JSONObject( cfg ).getString( name ).equals( value );
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/**
	 * Takes decimal seconds since the Unix epoch (surrounding spaces are allowed) and multiplies
	 * by 1000 for milliseconds. The result uses the JVM's default time zone: "0" in UTC gives
	 * "1970.01.01 00:00:00". Non-numeric text throws NumberFormatException.
	 */
	public static String linux_time_to_string( String seconds )
	{
		Date d = new Date( Long.parseLong( seconds.trim() ) * 1000L );
		return new SimpleDateFormat( "yyyy.MM.dd HH:mm:ss", Locale.US ).format( d );
	}

	public static String formatSize( long size )
	{
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double s = size;
		int i = 0;
		// Divides by 1024 per unit and stops at TB. 1536 gives "1.5 KB" and 1048576 gives "1.0
		// MB", while negative sizes stay in B.
		while( s >= 1024 && i < units.length - 1 )
		{
			s /= 1024;
			i++;
		}
		return String.format( Locale.US, "%.1f %s", s, units[i] );
	}

	public static String getDeviceName()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static long getMemory( Context ctx )
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		( (ActivityManager) ctx.getSystemService( Context.ACTIVITY_SERVICE ) ).getMemoryInfo( mi );
		// Total RAM in bytes.
		return mi.totalMem;
	}

	public static String getAndroidVersion()
	{
		return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}

	public static String getMyId( Context ctx )
	{
		return Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID );
	}

	public static String getScreenInches( Context ctx )
	{
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Pixels divided by dots per inch gives each side in inches.
		double x = dm.widthPixels / dm.xdpi;
		double y = dm.heightPixels / dm.ydpi;
		// The diagonal comes from Pythagoras and is rounded to one decimal. For example, 1080x1920
		// at 400 dpi gives 2.7 and 4.8, sqrt(30.33), "5.5".
		return String.format( Locale.US, "%.1f", Math.sqrt( x * x + y * y ) );
	}

	public static String getAppName( Context ctx, String pck )
	{
		PackageManager pm = ctx.getPackageManager();
		try
		{
			return pm.getApplicationLabel( pm.getApplicationInfo( pck, 0 ) ).toString();
		}
		catch( PackageManager.NameNotFoundException e )
		{
			// An unknown package gives "" rather than an exception.
			return "";
		}
	}

	public static String getPackagePerm( Context ctx, String pck )
	{
		try
		{
			String[] perms = ctx.getPackageManager().getPackageInfo( pck, PackageManager.GET_PERMISSIONS ).requestedPermissions;
			// Permissions are comma-joined; a package that requests none gives "".
			return perms == null ? "" : TextUtils.join( ",", perms );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return "";
		}
	}

	public static String listApp_pure( Context ctx )
	{
		Intent mainIntent = new Intent( Intent.ACTION_MAIN, null );
		mainIntent.addCategory( Intent.CATEGORY_LAUNCHER );
		String s = "";
		for( ResolveInfo ri : ctx.getPackageManager().queryIntentActivities( mainIntent, 0 ) )
		{
			// Yields "(app)pkg|" for each launcher activity, so "(app)com.a|(app)com.b|"; a
			// package with two launcher activities appears twice.
			s += "(app)" + ri.activityInfo.packageName + "|";
		}
		return s;
	}

	public static Bitmap drawableToBitmap( Drawable d )
	{
		// Reuses the backing bitmap when there is one.
		if( d instanceof BitmapDrawable && ( (BitmapDrawable) d ).getBitmap() != null ) return ( (BitmapDrawable) d ).getBitmap();

		// Drawables without a size, such as colours, report -1. The max with 1 keeps createBitmap
		// from rejecting the size.
		Bitmap b = Bitmap.createBitmap( Math.max( 1, d.getIntrinsicWidth() ), Math.max( 1, d.getIntrinsicHeight() ), Bitmap.Config.ARGB_8888 );
		Canvas c = new Canvas( b );
		d.setBounds( 0, 0, c.getWidth(), c.getHeight() );
		d.draw( c );
		return b;
	}

	public static String BitmapToBase64( Bitmap b )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress( Bitmap.CompressFormat.PNG, 100, out );
		// PNG ignores the quality value. NO_WRAP keeps the Base64 on one line without breaks.
		return Base64.encodeToString( out.toByteArray(), Base64.NO_WRAP );
	}

	public static boolean hasUsageAccess( Context ctx )
	{
		AppOpsManager aom = (AppOpsManager) ctx.getSystemService( Context.APP_OPS_SERVICE );
		int mode = aom.checkOpNoThrow( AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.getPackageName() );
		// MODE_DEFAULT and MODE_IGNORED both count as no access; only MODE_ALLOWED gives true.
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	public static String getTasksString( Context ctx )
	{
		UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService( Context.USAGE_STATS_SERVICE );
		long now = System.currentTimeMillis();
		// Covers usage in the last 24 hours.
		List<UsageStats> stats = usm.queryUsageStats( UsageStatsManager.INTERVAL_DAILY, now - DateUtils.DAY_IN_MILLIS, now );
		// The newest last use comes first, one package name per line.
		Collections.sort( stats, ( a, b ) -> Long.compare( b.getLastTimeUsed(), a.getLastTimeUsed() ) );

		String s = "";
		for( UsageStats us : stats )
		{
			s += us.getPackageName() + "\n";
		}
		return s;
	}

	static void startActivity( Context ctx, Intent intent )
	{
		// Starting an activity from a non-activity Context throws unless FLAG_ACTIVITY_NEW_TASK is
		// set.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		ctx.startActivity( intent );
	}

	public static void showApp( Context ctx, String pck )
	{
		startActivity( ctx, new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse( "package:" + pck ) ) );
	}

	public static void showAndroidSettings( Context ctx )
	{
		startActivity( ctx, new Intent( Settings.ACTION_SETTINGS ) );
	}

	public static void minimize( Context ctx )
	{
		startActivity( ctx, new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_HOME ) );
	}

	public static String uninstallApp( Context ctx, String pck )
	{
		try
		{
			startActivity( ctx, new Intent( Intent.ACTION_DELETE, Uri.parse( "package:" + pck ) ) );
			// "ok" means the uninstall screen was requested, not that the app was removed.
			return "ok";
		}
		catch( Exception e )
		{
			return "error";
		}
	}
}
