/*
 * Installs a CrashReporter as the default handler for uncaught exceptions before the rest of
 * application start-up runs.
 */
package ru.dranotra.agroslalom;

import android.app.Application;

import unnamed.CrashReporter;

public class AgroslalomApplication extends Application
{
	@Override
	public void onCreate()
	{
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext()));

		super.onCreate();
	}
}
