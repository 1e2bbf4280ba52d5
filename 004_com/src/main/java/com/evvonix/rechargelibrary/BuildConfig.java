package com.evvonix.rechargelibrary;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
