/* Stand-in for the framework's user of a request: tenant and the kind of user, set by the caller. */
package com.sap.cds.services.request;

public class UserInfo {

	private String tenant;
	private boolean privileged;
	private boolean internalUser;
	private boolean systemUser;

	public String getTenant() { return tenant; }
	public UserInfo setTenant(String tenant) { this.tenant = tenant; return this; }
	public boolean isPrivileged() { return privileged; }
	public UserInfo setPrivileged(boolean privileged) { this.privileged = privileged; return this; }
	public boolean isInternalUser() { return internalUser; }
	public UserInfo setInternalUser(boolean internalUser) { this.internalUser = internalUser; return this; }
	public boolean isSystemUser() { return systemUser; }
	public UserInfo setSystemUser(boolean systemUser) { this.systemUser = systemUser; return this; }

}
