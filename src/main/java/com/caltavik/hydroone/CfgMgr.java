/*
 * Sets the inherited configuration download URL; the class cannot be instantiated.
 */
package com.caltavik.hydroone;

public class CfgMgr extends com.caltavik.android.cfgmgr.CfgMgr {

	private CfgMgr() {
		
	}
	
	public static void initialize() {
		CfgMgr.setConfigDownloadURL("https://settings.example/");
	}

}
