package com.selbero.azimov;

import android.app.Application;

/**
 * The application. Gives the app context to code that has none and initializes Settings.
 */
public class Controller extends Application {

	private static Controller instance;

	public static Controller getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Settings.initialize(this);
	}

}
