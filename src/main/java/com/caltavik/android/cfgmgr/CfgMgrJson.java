/*
 * Holds only public static final String constants, grouped by blank lines, with no methods or
 * state. Each constant's value is the same text as its identifier, except mapZoopPad, whose value
 * is mapZoomPad. Referring to a constant instead of retyping the literal turns a misspelled key
 * into a compile error.
 */
package com.caltavik.android.cfgmgr;

/**
 * Declared final so it cannot be subclassed, and every member is static, so it is used without
 * creating an instance.
 */
public final class CfgMgrJson
{
	/**
	 * Each value is a compile-time constant, so Java copies it into every class that uses it.
	 * Changing a value therefore means recompiling those classes as well.
	 */
	public static final String configDate = "configDate";
	public static final String mapping = "mapping";
	
	public static final String mapMaxZoom = "mapMaxZoom";
	public static final String defaultLat = "defaultLat";
	public static final String defaultLng = "defaultLng";
	public static final String mapZoom = "mapZoom";
	/**
	 * The identifier and the string differ here, so code gets the text mapZoomPad through the name
	 * mapZoopPad.
	 */
	public static final String mapZoopPad = "mapZoomPad";
	public static final String lastUpdate = "lastUpdate";
	
	public static final String areaLocs = "areaLocs";
	public static final String svcAreas = "svcAreas";
	
	public static final String payments = "payments";
	public static final String accountLogin = "accountLogin";
	public static final String outageReporting = "outageReporting";
	public static final String reportURL = "reportURL";
	public static final String reportURLToSkip = "reportURLToSkip";
	public static final String homeAlert = "homeAlert";
	public static final String ifcServiceURL = "ifcServiceURL";
	public static final String sloURL = "sloURL";
	public static final String payBill = "payBill";
	public static final String inactivityThresholdMinutes = "inactivityThresholdMinutes";

	public static final String utilName = "utilName";
	public static final String accountURL = "accountURL";
	public static final String outURL = "outURL";
	public static final String sumURL = "sumURL";
	public static final String safetyURL = "safetyURL";
	public static final String newsURL = "newsURL";
	public static final String paymentURL = "paymentURL";
	public static final String alertsURL = "alertsURL";
	public static final String privacyURL = "privacyURL";
	public static final String selfServiceURL = "selfServiceURL";
	public static final String facebookURL = "facebookURL";
	public static final String twitterURL = "twitterURL";
	public static final String youtubeURL = "youtubeURL";
	public static final String photoURL = "photoURL";
	public static final String flurryAPIKey = "flurryAPIKey";
	public static final String webServiceTimeoutSeconds = "webServiceTimeoutSeconds";
	
	public static final String outageStatus = "outageStatus";
	public static final String fullContent= "fullContent";
	
	public static final String minVer="minVer";
	public static final String curVer="curVer";
	
	public static final String viewBill = "viewBill";
	
	public static final String photoOrder = "photoOrder";
	
	public static final String bannerText = "bannerText";
	
	public static final String disabledFeatures = "disabledFeatures";
	public static final String disabledBelowVersion = "disabledBelowVersion";
	public static final String outageMapURLToSkip = "outageMapURLToSkip";
		
	public static final String maintenance = "maintenance";
	
	public static final String addConfig = "addConfig";
	public static final String upgrade = "upgrade";
	
	public static final String pakVer="pakVer";
	
	public static final String displayMessage = "displayMessage";
	
	public static final String isActive = "isActive";
}
