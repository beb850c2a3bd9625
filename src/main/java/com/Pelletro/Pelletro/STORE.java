/*
 * Keeps three kinds of data as files in one folder: named values in a properties file, exclusion
 * lines "file|name", and a text log. Every change is a read-modify-write of the whole file. The
 * synchronized methods keep those steps from interleaving within one STORE instance.
 */
package com.Pelletro.Pelletro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// named values, exclusions and the log, in files under the given folder
public class STORE
{
	/**
	 * The paths are fixed at construction. The folder must already exist for any write to succeed.
	 */
	String values_path;
	String excl_path;
	String log_path;

	public STORE( String folder )
	{
		values_path = new File( folder, "values.properties" ).getAbsolutePath();
		excl_path = new File( folder, "exclusions.txt" ).getAbsolutePath();
		log_path = new File( folder, "logs.txt" ).getAbsolutePath();
	}

	/**
	 * A missing or unreadable file gives empty Properties.
	 */
	synchronized Properties loadValues()
	{
		Properties p = new Properties();
		try
		{
			FileInputStream in = new FileInputStream( values_path );
			p.load( in );
			in.close();
		}
		catch( IOException e )
		{
		}
		return p;
	}

	synchronized void saveValues( Properties p )
	{
		try
		{
			FileOutputStream out = new FileOutputStream( values_path );
			p.store( out, null );
			out.close();
		}
		catch( IOException e )
		{
		}
	}

	public String getValueString( String name )
	{
		return loadValues().getProperty( name, "" );
	}

	/**
	 * This is synchronized together with loadValues and saveValues, so two concurrent setValue
	 * calls cannot drop each other's change.
	 */
	public synchronized void setValue( String name, String value )
	{
		Properties p = loadValues();
		p.setProperty( name, value );
		saveValues( p );
	}

	public synchronized void deleteValue( String name )
	{
		Properties p = loadValues();
		p.remove( name );
		saveValues( p );
	}

	public String listValues()
	{
		String s = "";
		for( String name : loadValues().stringPropertyNames() )
		{
			s += name + "\n";
		}
		return s;
	}

	public void setAppAcceptTime( String app )
	{
		setValue( app, Long.toString( System.currentTimeMillis() ) );
	}

	public String getExclusions()
	{
		return ATOOLS.loadFileToString( excl_path );
	}

	public synchronized void addExclusion( String file, String name )
	{
		// Appends one line without checking for duplicates or for a "|" in file.
		ATOOLS.saveStringToFile( excl_path, getExclusions() + file + "|" + name + "\n" );
	}

	public synchronized void removeExclusion( String entry )
	{
		String s = "";
		for( String line : getExclusions().split("\n") )
		{
			// Drops blank lines and every exact copy of entry.
			if( !line.isEmpty() && !line.equals( entry ) ) s += line + "\n";
		}
		ATOOLS.saveStringToFile( excl_path, s );
	}

	public boolean isExcluded( String file )
	{
		// The leading "\n" lets the first line match too. Requiring the trailing "|" keeps "/a"
		// from matching "/a.apk|Trojan".
		return ( "\n" + getExclusions() ).indexOf( "\n" + file + "|" ) >= 0;
	}

	public synchronized void addToLog( String line )
	{
		ATOOLS.saveStringToFile( log_path, loadLogs() + line + "\n" );
	}

	public String loadLogs()
	{
		return ATOOLS.loadFileToString( log_path );
	}

	public void deleteLogs()
	{
		// A failed delete is ignored.
		new File( log_path ).delete();
	}
}
