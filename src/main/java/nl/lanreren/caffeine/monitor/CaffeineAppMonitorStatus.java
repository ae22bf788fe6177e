/*
 * Records whether caffeine is active because of a foreground app, which package that is, and
 * whether it was monitored manually rather than from the saved list. Only the manual flag can
 * change after construction.
 */
package nl.lanreren.caffeine.monitor;

public class CaffeineAppMonitorStatus {
	private final boolean caffeineActiveForApp;
	private String packageName;
	private boolean manuallyMonitored;
	
	/**
	 * Leaves packageName null and manuallyMonitored false.
	 */
	public CaffeineAppMonitorStatus(boolean caffeineActiveForApp) {
		this.caffeineActiveForApp = caffeineActiveForApp;
	}
	
	public CaffeineAppMonitorStatus(boolean caffeineActiveForApp, String packageName, boolean manuallyMonitored) {
		this.caffeineActiveForApp = caffeineActiveForApp;
		this.packageName = packageName;
		this.manuallyMonitored = manuallyMonitored;
	}

	public boolean isCaffeineActiveForApp() {
		return caffeineActiveForApp;
	}

	public boolean isManuallyMonitored() {
		return manuallyMonitored;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setManuallyMonitored(boolean manuallyMonitored) {
		this.manuallyMonitored = manuallyMonitored;
	}
}
