/*
 * Compile-time switches for the TLink and JuLink Bluetooth modes, both off.
 */
package com.evvonix.rechargelibrary.util;

public class DebugConfig
{
	public static final boolean TLINK_BLUETOOTH = false;
	public static final boolean JULINK_BLUETOOTH = false;
}
