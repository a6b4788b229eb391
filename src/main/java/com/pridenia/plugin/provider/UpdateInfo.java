/*
 * Plain holder for update metadata, each field with a getter and setter and no validation. It
 * holds a database name and version, app version, features text, APK name, version name and a
 * force flag.
 */
package com.pridenia.plugin.provider;

public class UpdateInfo {

    /**
     * Defaults to "config.db" until set. The other strings start null.
     */
    private String dbname = "config.db";
	private String dbversion;
    private String version;
    private String features;
    private String apkName;
    private String verName;
    /**
     * False until setForce is called.
     */
    private boolean force;

    public String getDbname() {
    	return dbname;
    }
    public void setDbname(String dbname) {
    	this.dbname = dbname;
    }
    
    public String getDbVersion() {
    	return dbversion;
    }
    public void setDbVersion(String version) {
    	this.dbversion = version;
    }
    
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getVerName() {
        return verName;
    }
    public void setForce(boolean force) {
    	this.force = force;
    }
    public boolean getForce() {
    	return force;
    }
    public void setVerName(String verName) {
        this.verName = verName;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }
}
