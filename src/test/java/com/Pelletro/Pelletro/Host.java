package com.Pelletro.Pelletro;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

// the host's part, as a Cordova app does it: an activity, Cordova's CordovaInterfaceImpl, PelletroMaster initialised by privateInitialize
public class Host
{
	final PelletroMaster plugin = new PelletroMaster();

	Host()
	{
		AppCompatActivity activity = Robolectric.buildActivity( AppCompatActivity.class ).get();
		plugin.privateInitialize( "PelletroMaster", new CordovaInterfaceImpl( activity ), null, new CordovaPreferences() );
	}

	// execute("doCommand", [cmd, arg]) and the answer sent back
	String run( String cmd, String arg ) throws Exception
	{
		final String[] answer = new String[1];
		CallbackContext cb = new CallbackContext( "1", null )
		{
			@Override
			public void sendPluginResult( PluginResult result )
			{
				answer[0] = result.getStrMessage();
			}
		};
		plugin.execute( "doCommand", new JSONArray().put( cmd ).put( arg ), cb );
		return answer[0];
	}
}
