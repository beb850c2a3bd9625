package com.Pelletro.Pelletro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// the plug-in's background service: stays started, binds nothing
public class SERVICE extends Service
{
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		return START_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
}
