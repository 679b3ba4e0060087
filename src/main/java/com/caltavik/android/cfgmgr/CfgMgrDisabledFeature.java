/*
 * Holds the result of CfgMgr.getDisabledFeature for one feature: whether an app upgrade is
 * required or maintenance is active, and the message to show for each. Its defaults describe an
 * enabled feature.
 */
package com.caltavik.android.cfgmgr;

public final class CfgMgrDisabledFeature {
        
        /**
         * Stays empty unless setFeatureKey is called; getDisabledFeature does not set it.
         */
        private String featureKey = "";
        private String disabledBelowVersion = "0.0";
        private String upgradeMsg = "This feature requires an application upgrade.";
        private boolean upgradeRequired = false;
        private boolean inMaintenance = false;
        private String  maintMsg = "This feature is currently undergoing maintenance.  We apologize for the inconvenience.";
        
        public String getFeatureKey() {
            return featureKey;
        }

        public void setFeatureKey(String featureKey) {
            this.featureKey = featureKey;
        }

        public String getDisabledBelowVersion() {
            return disabledBelowVersion;
        }

        public void setDisabledBelowVersion(String disabledBelowVersion) {
            this.disabledBelowVersion = disabledBelowVersion;
        }

        /**
         * An upgrade takes precedence over maintenance. The empty result when neither applies
         * makes showDisabledFeaturePrompt use a resource message instead.
         */
        public String getDisabledMsg() {
            return (upgradeRequired ? upgradeMsg : (inMaintenance ? getMaintMsg() : ""));
        }
        
        /**
         * True when either flag is set; the non-short-circuit | gives the same result here as ||.
         */
        public boolean isFeatureDisabled(){
            return (upgradeRequired | inMaintenance);
        }

        public boolean isUpgradeRequired() {
            return upgradeRequired;
        }

        public void setUpgradeRequired(boolean upgradeRequired) {
            this.upgradeRequired = upgradeRequired;
        }

        public boolean isInMaintenance() {
            return inMaintenance;
        }

        public void setInMaintenance(boolean inMaintenance) {
            this.inMaintenance = inMaintenance;
        }
        
        
        public String getUpgradeMsg() {
            return upgradeMsg;
        }

        public void setUpgradeMsg(String upgradeMsg) {
            this.upgradeMsg = upgradeMsg;
        }
        
        public String getMaintMsg() {
            return maintMsg;
        }

        public void setMaintMsg(String maintMsg) {
            this.maintMsg = maintMsg;
        }
    }
