package com.Pelletro.Pelletro;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the example: each line "cmd<TAB>arg" of the file named by -Dcommands, run through the plug-in as its host does
@RunWith( RobolectricTestRunner.class )
public class PelletroExample
{
	@Test
	public void commands() throws Exception
	{
		Host host = new Host();
		for( String line : Files.readAllLines( Paths.get( System.getProperty( "commands" ) ) ) )
		{
			if( line.isEmpty() ) continue;
			String[] c = ( line + "\t" ).split( "\t", -1 );
			System.out.println( "> " + line.replace( '\t', ' ' ) + "\n" + host.run( c[0], c[1] ) );
		}
	}
}
