/*
 * Bridges string commands from a Cordova web layer to a native scan engine, a persistent value and
 * log store, and device helpers. execute creates the STORE in the app files directory on first
 * call, dispatches on the command in args[0], and answers through the callback with a text result
 * that the caller must parse. A file scan combines name matching against a list loaded from
 * andapk.dat, a native scan of the file bytes, and a server lookup by SHA-1 that may upload a
 * deflated copy. reloadScanengine, reached through "initse" or an update, loads the signature base
 * into the native engine and fills malicious_apps; until it runs, the list is empty and name
 * checks match nothing. Serial checks cache the native verdict in the store together with the day
 * it was first accepted.
 */
package com.Pelletro.Pelletro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PelletroMaster extends CordovaPlugin
{
// scanengine
	public static native String checkSerial(byte[] buffer,int buffer_size);

	/**
	 * Used only by testScanEngine, which wraps the returned number in a text reply.
	 */
	public static native int test();

	/**
	 * scanFile treats a non-empty result as a detection name and an empty one as no local
	 * detection.
	 */
	public static native String scan(byte[] buffer,int buffer_size);
	
	/**
	 * reloadScanengine passes the whole base file, either downloaded or bundled, in one call.
	 */
	public static native String setBase(byte[] buffer,int buffer_size);

	/**
	 * scanFile expects a 40-character hex digest; any other length stops the server lookup.
	 */
	public static native String getsha1(byte[] buffer,int buffer_size);


	/**
	 * Cache for getScanServer; an empty value means no server has been chosen yet in this
	 * instance.
	 */
	public String scan_server = "";
	/**
	 * Refreshed from the stored settings on each listfiles command; when false, scanPerm returns
	 * at once.
	 */
	boolean g_check_perm = true;

	/**
	 * Holds the lowercased lines of andapk.dat; lines containing [excl] name excluded packages,
	 * all other non-empty lines are substrings matched against scanned names.
	 */
	String[] malicious_apps = new String[0];
	
	

	
	/**
	 * Runs when the class is initialised, so the native methods are bound before any instance can
	 * call them.
	 */
	static
	{
		System.loadLibrary("scanengine");
	}

	protected void pluginInitialize() 
	{
	}
	
	/**
	 * Created lazily in execute; scanFile, checkSerialNumber, updatePackage and
	 * generateSystemReport2File use it and so rely on execute having run first.
	 */
	STORE ST = null;

	/**
	 * The argument is ignored; for example a native return of 1 yields "testdone=1".
	 */
	public String testScanEngine( String what)
	{	

		int v = PelletroMaster.test();			
		return "testdone="+v; 
	}


	/**
	 * Every recognised command replies through success, mostly with a prefixed text such as "ok:"
	 * or "error:", and returns true; any exception thrown inside, including a JSONException from a
	 * missing argument, is reported through error with its text.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
	    try
		{
			// The store is built once per plugin instance, rooted in the private files directory.
			if( ST == null )
			{
				String folder = getCtx().getFilesDir().getAbsolutePath();
				ST = new STORE( folder );
			}

			
			// Returning false lets Cordova report the action as unknown; all real work goes
			// through the single doCommand action.
			if( action.equals( "doCommand" ) == false ) return false;
			// args[1] carries the parameter for commands that need one; reading it when absent
			// throws and ends in the outer error reply.
			String cmd = args.getString(0);

			if ( cmd.equals("get_system_report") ) 
 		    { 
				 callbackContext.success( this.generateSystemReport2File() ); 			
				 return true; 
			 }

			if ( cmd.equals("get_app_name") ) 
 		    { 
				 String pck = args.getString(1); 
				 String name = ATOOLS.getAppName( getCtx(), pck );
				 callbackContext.success( name );				
				 return true; 
			 }

			if ( cmd.equals("get_excl") ) 
 		    { 
				 String res = ST.getExclusions();
				 callbackContext.success( res ); 			
				 return true; 
			 }

			if ( cmd.equals("remove_excl") ) 
 		    { 
				 String excl = args.getString(1); 
				 ST.removeExclusion( excl );
				 callbackContext.success( excl ); 			
				 return true; 
			 }

			if ( cmd.equals("add_excl") ) 
 		    { 
				 String excl = args.getString(1);
				 // The parameter must be two parts joined by a literal pipe; "a|b" stores an
				 // exclusion, while "a" or "a|b|c" stores nothing yet still replies with success.
				 String[] ea = excl.split("[|]"); 
				 if( ea.length == 2 ) ST.addExclusion( ea[0], ea[1] );
				 callbackContext.success( excl ); 			
				 return true; 
			 }
			

			if ( cmd.equals("check_perm") ) 
 		    { 
				 String pck = args.getString(1);
				 String perm = ATOOLS.getPackagePerm( getCtx(), pck );
				 callbackContext.success( "perm : " +pck +" : " + perm ); 
				 return true; 
			}
			 

			if ( cmd.equals("check_serial") ) 
 		    { 
				 String serial_number = args.getString(1);
				 String serial_info = checkSerialNumber(serial_number);
				 // Both outcomes use success, so the caller tells them apart only by the "ok : "
				 // prefix.
				 if( serial_info.indexOf("serial_ok") >= 0 )
				 {
					 callbackContext.success( "ok : " + serial_info ); // serial is ok
				 }
				 else
				 {
					 callbackContext.success( "bad serial" ); // bad serial
				 }

				return true;
			}

			if ( cmd.equals("days_left") ) 
 		    { 
				 String serial_number = args.getString(1);
				 // daysLeft yields -1 when the serial is not accepted, which is sent as the text
				 // "-1".
				 long days_left = daysLeft(serial_number);
				 callbackContext.success( Long.toString(days_left) );
				 return true;
			}

			if ( cmd.equals("add_logs") ) 
 		    { 
				 
				 String newLine = args.getString(1);
				 ST.addToLog( newLine );
				 String res = "ok";
				 callbackContext.success( res );
				 return true;
			}

			if ( cmd.equals("del_logs") ) 
 		    { 
				 ST.deleteLogs();
				 String res = "ok";
				 callbackContext.success( res );
				 return true;
			}			

			if ( cmd.equals("get_logs") ) 
 		    { 
				 String logs = ST.loadLogs();
				 callbackContext.success( logs );
				 return true;
			}

			if ( cmd.equals("show_app") ) 
 		    { 
				String app = args.getString(1);
				ATOOLS.showApp( getCtx(), app ); 				 
				callbackContext.success("ok"); 
				return true; 
			 }

			if ( cmd.equals("show_android_settings") ) 
 		    { 
				ATOOLS.showAndroidSettings( getCtx() ); 				 
				callbackContext.success("ok"); 
				return true; 
			 }


			if ( cmd.equals("minimize") ) 
 		    { 
				ATOOLS.minimize( getCtx() ); 				 
				callbackContext.success("ok"); 
				return true; 
			 }				


			if ( cmd.equals("save_app_accept") ) 
 		    { 
				String app = args.getString(1);
				ST.setAppAcceptTime(app); 				 
				callbackContext.success("ok:" + app); 
				return true; 
			 }


			if ( cmd.equals("inches") ) 
 		    { 
				callbackContext.success( ATOOLS.getScreenInches( getCtx() ) ); 				 
				return true; 
			 }

			if ( cmd.equals("check_password") ) 
 		    { 
				// The stored value is the SHA-1 text written by save_password, so the user input
				// is hashed the same way before comparing.
				String pwd_from_user = ATOOLS.sha1( args.getString(1) );
				String pwd_stored = ST.getValueString( "password" );
				if( pwd_stored.indexOf( pwd_from_user ) >= 0  )
				{
					callbackContext.success( "ok" ); 
				}
				else
				{
					callbackContext.success( "error" ); 
				}
				
				return true; 	
			 }
			 
			if ( cmd.equals("save_password") ) 
 		    { 
				String pass = args.getString(1);
				
				// An empty password removes the stored hash, after which check_password compares
				// against whatever getValueString returns for a missing name.
				if( pass.isEmpty() == false )
				{
					String pwd = ATOOLS.sha1( pass ); 
					ST.setValue( "password", pwd );			 
					callbackContext.success( pwd );
				}	
				else
				{
					ST.deleteValue( "password" );
					callbackContext.success( "deleted" );
				}

				 
				return true; 
			 }

			if ( cmd.equals("check_usage_access") ) 
 		    { 
				
				boolean b = ATOOLS.hasUsageAccess( getCtx() );
				if( b ) callbackContext.success( "1" ); 
				else callbackContext.success( "0" ); 
				return true; 
			 }

			if ( cmd.equals("get_tasks") ) 
 		    { 
				String s = ATOOLS.getTasksString( getCtx() );
				callbackContext.success( s ); 				 
				return true; 
			 }	


			if ( cmd.equals("start_service") ) 
 		    { 
				getCtx().startService( new Intent( getCtx(), SERVICE.class ) );				
				callbackContext.success( "ok:service" ); 				 
				return true; 
			 }	


			if ( cmd.equals("list_values") ) 
 		    { 
				 String res = ST.listValues();
				 callbackContext.success( res ); 			
				 return true; 
			 }


			if ( cmd.equals("delete_value") ) 
 		    { 
				 String name = args.getString(1);
				 ST.deleteValue( name );
				 callbackContext.success("ok:delete:" + name  ); 			
				 return true; 
			 }

			if ( cmd.equals("set_value_string") ) 
 		    { 
				 String v = args.getString(1);
				 // Name and value are separated by the \001 control character; "k\001v" stores
				 // k=v, while a value that itself contains \001 splits into more than two parts
				 // and is rejected.
				 String[] v1 = v.split("\001");
				 if( v1.length == 2 )
				 {
					 ST.setValue( v1[0], v1[1] );
					 callbackContext.success("ok:" + v1[0]  ); 
				 }
				 else
				 {	
					callbackContext.success("error:" + v1[0] ); 
				 }
					
				 return true; 
			 }

			if ( cmd.equals("get_value_string") ) 
 		    { 
				 String name = args.getString(1);
				 String value = ST.getValueString(name);
				 callbackContext.success( value ); 
				 return true; 
			 }

			if ( cmd.equals("listapp") ) 
 		    { 
				 String s = listApp();
				 callbackContext.success( s ); 			
				 return true; 
			 }


			if ( cmd.equals("scan") )
			{ 
				 String filename = args.getString(1);
				 String virusname = this.scanFile( filename );
				 // A detection is sent as "infected|path|name" so the caller can split it on the
				 // pipe.
				 if( !virusname.isEmpty() )
				 {
					 callbackContext.success( "infected|" + filename + "|" +  virusname ); 
				 }
				 else
				 {
					 callbackContext.success( "clean : " + filename ); 
				 }
				
				 return true; 
			 }

			if ( cmd.equals("delete_file") )
			{
				String filename = args.getString(1);

				try
		    	{
					File file = new File(filename);
		
					// A path that does not exist counts as deleted and replies "ok:".
					boolean deleted = true;
					if(file.exists())
					{
						deleted = file.delete();
					}
				
					if( deleted )callbackContext.success( "ok:" + filename ); 
					 else callbackContext.success( "error1:" + filename ); 
				
				}
				catch(Exception e)
				{
					callbackContext.success( "error2:" + filename );
				}
				return true;
			}

			if ( cmd.equals("uninstall_app") )
			{
				String app = args.getString(1);
				String res = ATOOLS.uninstallApp( getCtx(), app );
				callbackContext.success( res + ":" + app ); 
			 }

			if ( cmd.equals("get_version") )
			{
				callbackContext.success( getVersion() ); 
				return true;
			}

			if ( cmd.equals("testse") )
			{
				String what = args.getString(1);
				callbackContext.success( this.testScanEngine( what ) );
				return true;
			}

			if ( cmd.equals("initse")){
				try
				{
					if( reloadScanengine() )
					{
						callbackContext.success("ok:scanengine");
					}
					else
					{
						callbackContext.error("error:scanengine");
					}		

				}				
				catch(Exception e)
			    {
					callbackContext.error("Error loading/initializing Vendor scanengine library. " + e.getMessage());
				}

				return true;
			 }

			if ( cmd.equals("update") )
			{
				ATOOLS.ping("[android][update]");
				String update_res = updatePackage();
				callbackContext.success( update_res );
				return true;
			}

			if ( cmd.equals("update_apk") )
			{
				String current_version = args.getString(1);
				String res = updateApk( current_version );
				callbackContext.success( res );
				return true;
			}

			if ( cmd.equals("listfiles") )
			{
				
				try
				{
					String cfg = ST.getValueString("pelletro_settings");

					// The permission check flag is re-read from the settings value before each
					// file listing so scanFile uses the current setting.
					this.g_check_perm = ATOOLS.isValue( cfg, "check_perm", "true");
					

					String folder = args.getString(1);
				
					ArrayList<File> flist = new ArrayList<File>();
					

					// A null or empty folder means the default locations are walked in order until
					// about 4000 entries are collected.
					if( folder == null || folder.isEmpty() ) 
					{
						// collect files from all default locations
						Context ctx = getCtx();
											
						
						ATOOLS.listFiles( ctx.getFilesDir().getAbsolutePath(), flist );

						// Each further location is walked only while fewer than 4000 entries
						// exist; one walk can push the list past 4000, which the loop below trims.
						if( flist.size() < 4000 )
							ATOOLS.listFiles( (new File(ctx.getFilesDir(), "Documents")).getAbsolutePath(), flist );
						
						if( flist.size() < 4000 )
							ATOOLS.listFiles( ctx.getCacheDir().getAbsolutePath(), flist );

						if( flist.size() < 4000 )
							ATOOLS.listFiles( "/", flist );
				
						
						if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
						{
							// getExternalFilesDir and getExternalCacheDir can return null when
							// external storage is unavailable; the catch skips the remaining
							// external locations in that case.
							try
							{
								if( flist.size() < 4000 )
									ATOOLS.listFiles( ctx.getExternalFilesDir(null).getAbsolutePath(), flist );
								
								if( flist.size() < 4000 )				
									ATOOLS.listFiles( Environment.getExternalStorageDirectory().getAbsolutePath(), flist );
				  
								
								if( flist.size() < 4000 )
								ATOOLS.listFiles( ctx.getExternalCacheDir().getAbsolutePath(), flist );
							}
							catch( NullPointerException e)
							{
								
							}
						}
						
						
						
					}
					else
					{
						// check only one folder
						ATOOLS.listFiles( folder, flist );
					}					
				
					// The reply begins with the app list text and then appends each path followed
					// by "|", so every path, including the last, ends with a pipe.
					String s_list = ATOOLS.listApp_pure( this.getCtx() );				
					
					int max_size = flist.size();
					// Caps the reply at 4000 paths however many were collected.
					if( max_size > 4000 ) max_size = 4000;
					
					for( int i = 0 ; i < max_size ; i ++ )
					{
						String ff = flist.get(i).getAbsolutePath();
						s_list += ff;
						s_list += "|";
					}
					callbackContext.success( s_list);
				}
				catch( Exception e )
				{
					// A failure anywhere in the listing replies with an empty success rather than
					// an error.
					callbackContext.success( "" );
				}
				return true;
			}

			// unknown commands are still reported as handled
			return true;
	    }
	    catch(Exception e)
	    {
			callbackContext.error( e.toString() );
		}

	    return true;
	}


    /**
     * Builds one newline-terminated line per launcher activity as package|label|base64 icon; any
     * exception replaces the whole result with "error".
     */
    public String listApp()
    {
	String s = "";
	try
    {
        Context ctx = this.getCtx();
	
	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	List<ResolveInfo> pkgAppsList  = ctx.getPackageManager().queryIntentActivities( mainIntent, 0);

	s = "";
	Iterator<ResolveInfo> i = pkgAppsList.iterator();
	while(i.hasNext())
	{
	    ResolveInfo packageInfo = i.next();
	    
	    String name = packageInfo.activityInfo.loadLabel(ctx.getPackageManager()).toString();
	    Bitmap b_icon = ATOOLS.drawableToBitmap( packageInfo.activityInfo.loadIcon(ctx.getPackageManager())  );
	    
	    s = s + packageInfo.activityInfo.packageName +"|" + name + "|" + ATOOLS.BitmapToBase64( b_icon )  +  "\n";
	}
    }
    catch( Exception e )
	{
	    s = "error";
	}    

    return s;
    }
	
	/**
	 * Downloaded databases and version files live under the app files directory, where getBase and
	 * getVersion look first.
	 */
	public String getUpdatedBasePath( String filename )
	{
		Context ctx = this.getCtx();
		File basePath = new File(ctx.getFilesDir(), filename);
		return basePath.getAbsolutePath();
	}
	
	/**
	 * Resolves a name under a temp subfolder of the cache directory; the folder is not created
	 * here.
	 */
	public String getTmpPath( String filename )
	{
		Context ctx = this.getCtx();
		File basePath = new File(ctx.getCacheDir() + "/temp", filename);
		return basePath.getAbsolutePath();
	}	

	public byte[] getUpdatedBase()
	{
		// Returns whatever loadBinaryFile gives for the downloaded base; getBase treats null as
		// absent.
		String base_path = this.getUpdatedBasePath( "android.dat" );
		return ATOOLS.loadBinaryFile(base_path);
	}

	public byte[] getDefaultBase()
	{
		byte[] base_file = null;
		
		try
		{
			Context ctx = this.getCtx();
			
			// The bundled base from the APK assets, used when no downloaded base exists; an
			// IOException yields null.
			InputStream is = ctx.getAssets().open("base/android.dat");
			
			int size = is.available();
			base_file = new byte[size];
			is.read(base_file);
			is.close();
		}
		catch (IOException e)
		{
			base_file = null;
		}
		
		return base_file;
	}

	/**
	 * Prefers the downloaded base over the bundled one; the result is null when neither can be
	 * read, which makes reloadScanengine return false and generateSystemReport throw.
	 */
	public byte[] getBase()
	{
		byte[] base = getUpdatedBase();
		if(base == null) base = getDefaultBase();
		return base;
	}

	/**
	 * Returns the response body with line breaks removed, or "general error : " plus the last step
	 * reached and the exception text; callers compare the text, and the error form never equals
	 * "send" or starts with "v:".
	 */
	public String sendPost(String url, byte[] data) 
	{
		// last reached step, reported on failure
		String step = "0.0";
		try 
		{
			URL obj = new URL(url);
			step = "0.1";
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			step = "1";
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible) Vendor");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setRequestProperty("Content-Length", ""+data.length);

			step = "2";
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.write(data);

			wr.flush();
			wr.close();
			step = "3";
			int responseCode = con.getResponseCode();
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			step = "4";
			// readLine drops line terminators, so a multi-line reply arrives joined into a single
			// line.
			while ((inputLine = in.readLine()) != null) 
			{
				response.append(inputLine);
			}
			in.close();
			step = "5";


 
			return response.toString();
		} 
		catch (Exception e) 
		{
			    step += " : " + e.toString();
	    }
	   
	    return "general error : " + step;
	}
	
	/**
	 * Reads two hex characters per byte, e.g. "1f" gives (1 << 4) + 15 = 31; scanFile uses it to
	 * turn the 40-character digest into 20 raw bytes.
	 */
	public byte[] hexStringToByteArray(String s) 
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) 
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
								 + Character.digit(s.charAt(i+1), 16));
		return data;
	}
	
	/**
	 * Deflates with default settings into a growing buffer; returns null on any exception, which
	 * makes scanFile stop before uploading.
	 */
	public byte[] compress(byte[] data) 
	{
		byte[] output = null;
		
		try
		{
			Deflater deflater = new Deflater();
			deflater.setInput(data);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

			deflater.finish();
			byte[] buffer = new byte[1024];
			// finish was called first, so deflate keeps producing output in 1024-byte chunks until
			// finished reports the stream is complete.
			while (!deflater.finished()) 
			{
				int count = deflater.deflate(buffer);
				outputStream.write(buffer, 0, count);
			}
			deflater.end();
			outputStream.close();

			output = outputStream.toByteArray();
		}
		catch(Exception e)
		{
		}
		

		return output;
	}

	/**
	 * Chooses the scan server once per instance by fetching a page and checking whether it
	 * contains a fixed address, then caches the choice in scan_server.
	 */
	public String getScanServer()
	{		
		if( this.scan_server.isEmpty() == false )
		{
			return this.scan_server;
		}
		
		String s = ATOOLS.readUrl("https://vendor.example/myip.html");
		
		if( s.indexOf("203.0.113.89") >= 0 )
		{
			this.scan_server =  "http://10.0.0.5:9000";
		}
		else
		{
			this.scan_server =  "http://mx.vendor.example:9000";
		}
		
		return scan_server;
	}


	/**
	 * Names prefixed with "(app)" first go through the name list and permission checks; then the
	 * file bytes are scanned natively and, for supported executable or archive types, looked up on
	 * the server. An empty result means nothing found, and any exception returns an empty result.
	 */
	public String scanFile( String filename )
	{
		String vn = "";
		
		try
		{
			if( filename.indexOf("(app)") == 0 )
			{
				vn = scanAndApk(filename);
				if( !vn.isEmpty() )
				{
					// A name-list hit is suppressed when the store lists the name as excluded, and
					// checking continues with the next stage.
					if( this.ST.isExcluded( filename ) == false ) 
					{
						return vn;
					}
				}
				
				vn = scanPerm(filename);
				if( !vn.isEmpty() )
				{
					if( this.ST.isExcluded( filename ) == false ) 
					{
						return vn;
					}
				}
				
			}
			
			byte[] fb = ATOOLS.loadBinaryFile(filename);
			// A path that cannot be read, such as a bare "(app)" entry, ends the scan with the
			// current result.
			if( fb == null ) return vn;
			
			vn = PelletroMaster.scan( fb, fb.length);
		
			if( vn.isEmpty() == false ) return vn;
		
			// 52480000 - 50 MB Limit
			if( fb.length <= 4 || fb.length >= 52480000 ) return vn;
			
			// only ELF : \x7fELF, PE : MZ, ZIP : PK
			if( ( fb[1] != 69 || fb[2] != 76 || fb[3] != 70) && 
				( fb[0] != 80 || fb[1] != 75 ) &&
				( fb[0] != 77 || fb[1] != 90 ) ) return vn;			
		
			// calculate sha1
			String sha1 = PelletroMaster.getsha1( fb, fb.length );
			// Anything other than a 40-character digest skips the server lookup.
			if( sha1.length() != 40 ) return vn;
		
			// The request body carries the 20 raw digest bytes, while the query string carries the
			// hex form and the URL-encoded path.
			byte[] cnt = hexStringToByteArray( sha1 );
		
			// query server
			String response = sendPost( getScanServer() + "/check?sha1="+sha1+"&fnm="+ URLEncoder.encode( filename, "UTF-8" ) + "&guid=ANDROID_GENERIC", cnt );
		
		
		
			//  need file
			if( response.equals("send") == true )
			{
				// The server asked for the file itself, so the full contents are deflated and sent
				// with the same query fields.
				byte[] compressed = compress(fb);
				if( compressed == null ) return vn;

			    String res1 = sendPost( getScanServer() + "/scan?sha1="+sha1+"&fnm="+ URLEncoder.encode( filename, "UTF-8" ) + "&guid=ANDROID_GENERIC", compressed );


				// A reply shorter than two characters throws here, and the outer catch returns an
				// empty name.
				if( res1.substring(0,2).equals("v:") == true )
				{
					vn = res1.substring(2);
					return vn;
				}
			}
			else
			{
				//  infected from server
				if( response.substring(0,2).equals("v:") == true )
				{
					vn = response.substring(2);
					return vn;
				}
			}
		
		}
		catch(Exception e)
		{
			return "";
		}
		
		return vn;
	}

	
	/**
	 * Returns an empty string on every path; it exits early when the flag is off, the list has
	 * fewer than two lines or the package is excluded, and otherwise only reports a SEND_SMS
	 * permission through ping.
	 */
	public String scanPerm( String pck )
	{
		
		if( !this.g_check_perm ) return "";
		if( malicious_apps.length < 2 ) return "";
		
		
		// Removes the five-character "(app)" prefix so the package name can be looked up.
		if( pck.indexOf("(app)") == 0 ) pck = pck.substring(5);
		if( this.isAppExcluded( pck ) ) return "";
		
		String perm = ATOOLS.getPackagePerm( getCtx(), pck );

		if( perm.indexOf("SEND_SMS") >= 0 )
		{
			ATOOLS.ping("[android][perm_SEND_SMS]" + pck);			
		}
		
		return "";
	}

	
	/**
	 * Matches each non-exclusion line as a substring of the lowercased name; for example a line
	 * "fakebank" matches "(app)com.fakebank.x" and yields the fixed detection label.
	 */
	public String scanAndApk( String fname)
	{
		String ret = "";
		String s = fname.toLowerCase();
		
		for( int i = 0; i < this.malicious_apps.length; i++ )
		{
			if( this.malicious_apps[i].isEmpty() ) continue;
			
			if( this.malicious_apps[i].indexOf( "[excl]" ) >= 0) continue;
			int pos = s.indexOf( this.malicious_apps[i] );
			if( pos >= 0 )
			{
				ret = "Potentially Malicious Application";
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Works in the opposite direction to scanAndApk: the lowercased name must occur inside an
	 * [excl] line, so "com.a.b" is excluded by a line such as "com.a.b[excl]".
	 */
	public boolean isAppExcluded( String fname)
	{
		boolean ret = false;
		String s = fname.toLowerCase();
		
		for( int i = 0; i < this.malicious_apps.length; i++ )
		{
			if( this.malicious_apps[i].isEmpty() ) continue;
			
			if( this.malicious_apps[i].indexOf( "[excl]" ) < 0) continue;
			int pos = this.malicious_apps[i].indexOf( s );
			if( pos >= 0 )
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	public Date addDays(Date date, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days); //minus number would decrement the days
		return cal.getTime();
	}
	
		
	/**
	 * Synchronized because it reads and writes store entries for the same serial. An empty
	 * argument falls back to the stored serial. On first acceptance the native verdict plus
	 * today's day number is cached under serial_data_ and the serial, so later calls skip the
	 * native check.
	 */
	public synchronized String checkSerialNumber( String serial)
	{
		String res = "";
		
		try
		{
			if( serial.isEmpty() ) serial = this.ST.getValueString("pelletro_serial_number");
			
			if( serial.isEmpty() ) 
			{
				res = "bad_serial";
				return res;
			}

			serial = serial.toUpperCase();			
			
			// Day number counted from the Unix epoch in UTC, used for both the cached day and the
			// expiry arithmetic.
			long today = System.currentTimeMillis() / 86400000L;
		
			
			String res1 = this.ST.getValueString( "serial_data_" + serial );
			
			if( res1.isEmpty() )
			{
				byte[] bser = serial.getBytes();
				res = PelletroMaster.checkSerial( bser, bser.length);
			
				if( res.indexOf("serial_ok") < 0 )
				{
					// serial error 
					return res;
				}
				
				// serial ok
				res1 = res + ":";
				res1 += Long.toString(today);
				this.ST.setValue( "serial_data_" + serial, res1 );
			}
			String[] _sdata = res1.split(":");

			// Fields 1 to 3 of the cached verdict must be integers; a missing or non-numeric field
			// throws and the method returns "serial_error".
			long dg = Integer.parseInt(_sdata[1]);
			long wg = Integer.parseInt(_sdata[2]);
			long wi = Integer.parseInt(_sdata[3]);

			
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, 2005);
			cal.set(Calendar.MONTH, 4);
			cal.set(Calendar.DAY_OF_MONTH, 30);
			

			// Days left is the smaller of two limits; with fixed reference day R, dg=3000, wg=365
			// and wi=30, ud1 = R+3365-today and ud2 = 30, so the result is whichever is smaller,
			// appended after a colon.
			long ed1 = (cal.getTimeInMillis() / 86400000L) + dg + wg;
			long ed2 = today + wi;

			
			long ud1  = ed1 - today;
			long ud2 = ed2 - today;
			
			long l = 0;
			
			l = (ud1 < ud2) ? ud1 : ud2;
			res1 += ":";
			res = res1 + Long.toString(l);
			// Remembering the serial lets later calls pass an empty argument and lets
			// updatePackage send it.
			this.ST.setValue( "pelletro_serial_number", serial );

			return res;
		}
		catch(Exception e)
		{
		}

		res = "serial_error";
		return res;
	}
	
	/**
	 * Parses the last colon-separated field of an accepted result, which checkSerialNumber sets to
	 * the days left; returns -1 when the serial is rejected or parsing fails.
	 */
	public long daysLeft( String serial )
	{
		long l = -1;
		try
		{
			String res = checkSerialNumber(serial);
			if( res.indexOf("serial_ok") >= 0 )
			{
				String[] _sdata = res.split(":");	
				l = Integer.parseInt( _sdata[ _sdata.length - 1 ] );
			}
		}
		catch(Exception e)
		{
		}
		
		return l;
	}
	
    /**
     * Replies with the message when it is non-empty and with a fixed error text otherwise.
     */
    private void echo(String message, CallbackContext callbackContext)
    {
        if (message != null && message.length() > 0)
        {
            callbackContext.success(message);
        }
        else
        {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

	/**
	 * Needs the Cordova activity rather than the application context to build a dialog; the OK
	 * button only cancels it.
	 */
	public void sayHello(String msg)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder( this.cordova.getActivity() );
        builder.setTitle("PelletroMaster").setMessage( msg ).setCancelable(true).setNeutralButton("OK", 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id){ dialog.cancel(); }  
            }
        );

        AlertDialog alert = builder.create();
        alert.show();

	}
	
	/**
	 * Downloads the base, the app name list and the version file from one mirror; true only when
	 * all three saves succeed, and an exception leaves the remaining flags false while earlier
	 * saved files stay in place.
	 */
	public boolean updateFrom( String url )
	{
		boolean[] rep = new boolean[3];
		
		rep[0] = false;
		rep[1] = false;
		
		
		try
		{
			
			rep[0] = ATOOLS.saveUrl( this.getUpdatedBasePath("android.dat"), url + "/android.dat" );
			rep[1] = ATOOLS.saveUrl( this.getUpdatedBasePath("andapk.dat"), url + "/andapk.dat" );
			rep[2] = ATOOLS.saveUrl( this.getUpdatedBasePath("version_rep.txt"), url + "/version.txt" );
		}
		catch(Exception e)
		{

		}

		return ( rep[0] && rep[1] && rep[2] );
	}	
	
	/**
	 * Tries each semicolon-separated mirror in turn and stops at the first one from which all
	 * files download; the version is taken from the URL text after "pub".
	 */
	public String updatePackage_2014()
	{
		String servers = "";
		
		servers = ATOOLS.readUrl("http://updsvc.vendor.example/getupdateserver?version=201464");
		
		

		String current_version = getVersion();
		String new_version = "";
		

		String[] ser = servers.split(";");
		
		for(int i = 0; i < ser.length; i++)
		{
			String ver = ser[i];
			
			if( updateFrom( ver ) )
			{
				// the version is the part of the url after "pub"
				int pos = ver.indexOf("pub");
				if( pos > 0 )
				{
					ver = ver.substring(  pos + 3 );
					
					ATOOLS.saveStringToFile( this.getUpdatedBasePath("version.txt"), ver );	
					new_version = this.getVersion();
				}
				
				
				this.reloadScanengine();
				
				try
				{
					// Only the first 14 characters are compared; a version shorter than that
					// throws, and the method then reports "ok".
					if( new_version.substring(0,14).equals(current_version.substring(0,14)) )
					{
						return "no_new_version:"+ver;
					}
					
				}
				catch(Exception e)
				{
					
				}		
				return "ok:"+ver;
			}
		}

		return "error:updatePackage";
	}

	/**
	 * The update service reply must start with "ok" and have at least four lines, the fourth
	 * holding a semicolon-separated mirror list; a serial shorter than ten characters is replaced
	 * by a fixed placeholder before the request.
	 */
	public String updatePackage()
	{
		
		String current_version = getVersion();
		String new_version = "";
		
		String serial = this.ST.getValueString("pelletro_serial_number");
		if( serial.length() < 10 )  
		  serial = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";	
		
		String myid = ATOOLS.getMyId( this.getCtx() );  
		
		String url = "http://updsvc.vendor.example/getupdate"
				+"?mc="
				+ myid 
				+ "&serial="
				+ serial;
		
		String reps = ATOOLS.readUrl( url );
		
		if( reps.indexOf("ok") != 0 )  
		{
			return "error:updatePackage";
		}
		String[] lines = reps.split("\n");
		String servers = null;
		if( lines.length < 4 )
		{
			return "error:updatePackage";
		}
		
		servers = lines[3];
		
		String[] ser = servers.split(";");

		
		
		for( int i=0; i < ser.length; i++ )
		{
			String ver = ser[i];
			if( updateFrom( ver ) )
			{
				try
				{
					String dt = ATOOLS.loadFileToString( getUpdatedBasePath( "version_rep.txt" ) );    
										
					// version_rep.txt holds a Unix time that is converted to text; it is kept only
					// if the text starts with "20", otherwise the version stays empty and the
					// comparison below throws, giving "ok".
					new_version = ATOOLS.linux_time_to_string(dt);
					if ( new_version.substring(0,2).equals("20") )
		  
					{
					 ATOOLS.saveStringToFile( this.getUpdatedBasePath("version.txt"), new_version );
					}
					else
					{
					 new_version = "";
					}
				}
				catch(Exception e)
				{
				}
				
				// Reloads after every successful download so the native engine and the name list
				// use the new files even when the version is unchanged.
				this.reloadScanengine();
				
				try
				{
					if( new_version.substring(0,14).equals(current_version.substring(0,14)) )
					{
						return "no_new_version:"+ver;
					}
				}
				catch(Exception e)
				{
					
				}
				return "ok:"+ver;
			}
		}
		return "error:updatePackage";
		
	}

	/**
	 * Returns false if the base is null, since reading its length throws, or if the name list
	 * cannot be read; lines are lowercased with carriage returns removed so matching ignores case
	 * and line-ending style.
	 */
	public  boolean reloadScanengine()
	{
		boolean res = false;
		
		try
		{
			byte[] base = this.getBase();
			PelletroMaster.setBase( base, base.length);
			
			this.malicious_apps = ATOOLS.loadFileToString( getUpdatedBasePath("andapk.dat") ).replace("\r","").toLowerCase().split("\n");
			
			res = true;
		}
		catch(Exception e)
		{
		  res = false;	
		}
		
		return res;
	}

	/**
	 * Falls back to a fixed default string when version.txt yields an empty result.
	 */
	public String getVersion()
	{
		 String version = ATOOLS.loadFileToString( getUpdatedBasePath("version.txt") );
		 if( version.isEmpty() ) version = "2015.10.15 12:00:00";
		 return version;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context; "ok" only means the installer screen was launched.
	 */
	public String installApk(String path) 
	{
		try
		{				
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(path);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getCtx().startActivity(intent);	
			return  "ok";
		}
		catch(Exception e)
		{}

		return  "apk_install_error";					
	}


	/**
	 * Compares case-insensitively over the length of the shorter string, so "1.2" and "1.2.5"
	 * count as the same and an empty string matches anything.
	 */
	public boolean sameVersion( String s1, String s2 )
	{
		
		boolean  ret;
		try
		{
			String s = s1.toUpperCase();
			String s3 = s2.toUpperCase();
			
			int len = s.length();
			if( len > s3.length() ) len = s3.length();
			String _s1 = s.substring(0,len);
			String _s2 = s3.substring(0,len);
				
			ret = _s1.equals(_s2);
		}
		catch( Exception e )
		{
			ret = false;
		}
		
		return ret;
		
	}
	
	/**
	 * An empty remote version or any exception gives "apk_update_error"; a different version is
	 * downloaded to the external download folder and handed to the installer.
	 */
	public String updateApk( String current_version )
	{
		try
		{
			String new_version = ATOOLS.readUrl("http://dnld1.vendor.example/android/apk_version.txt");
			if( new_version.isEmpty() ) return "apk_update_error";
			
			if( sameVersion( current_version, new_version) )
			{
				return "no_new_apk";
			}
			
			String apk_path = Environment.getExternalStorageDirectory() + "/download/vendor.apk";
			
			if( ATOOLS.saveUrl( apk_path , "http://dnld1.vendor.example/android/vendor.apk" ) )
			{
				if( installApk( apk_path ).equals("ok") == false ) return "apk_install_error";
				return "ok:" + new_version;
			}
			else
			{
				return "apk_download_error";
			}
			
		}
		catch( Exception e )
		{
				
		}

		return "apk_update_error";
	}
	
	/**
	 * Returns the application context of the Cordova activity, so it needs the plugin to be
	 * attached to an activity.
	 */
	public Context getCtx()
	{
		return this.cordova.getActivity().getApplicationContext();

	}
	
	/**
	 * Builds label and value lines; external storage size is block size times block count and
	 * stays "---" when storage is not mounted; a null base throws here and reaches the caller.
	 */
	public String generateSystemReport()
	{
		String s = "";
		
		s += "Model : " + ATOOLS.getDeviceName();
		s += "\n";
		
		
		s += "Pamiec : " + ATOOLS.formatSize( ATOOLS.getMemory(getCtx()) );
		s += "\n";
		
		
		s += "Android SDK : " + ATOOLS.getAndroidVersion();
		s += "\n";
		
		
		String ex_storage = "---";
		String ex_s_size = "---";
				
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
		{	
			try
			{
				ex_storage = Environment.getExternalStorageDirectory().getAbsolutePath();
									
				StatFs stat = new StatFs( ex_storage );
				long blockSize = stat.getBlockSize();
				   
				long totalBlocks = stat.getBlockCount();
				  
				ex_s_size = ATOOLS.formatSize( blockSize * totalBlocks );
			}
			catch(NullPointerException e)
			{
				
			}
		}	
		s += "Pamiec zewnetrzna : " + ex_storage + "\n";
		s += "Rozmiar pamieci zewnetrznej : " + ex_s_size + "\n";

		byte[] base = this.getBase();
		int base_size = base.length;
		s += "[base01] : "+Long.toString( base_size ) + "\n";
		
		
		return s;
	}
	
	/**
	 * Stores the report under the key "system_report" and returns that key, so the caller reads
	 * the text back with get_value_string.
	 */
	public String generateSystemReport2File()
	{
		String s = generateSystemReport();
		ST.setValue("system_report", s);
		return "system_report";
	}
}
