/*
 * Groups a PMUser, the current role, the activation flag and the permission array; setters keep
 * the references they are given.
 */
package it.eng.sinapsi.pm.interfaces.beans;

public class PMUserProfile {

	private PMUser user;
	private String currentRole;
	private boolean accountActivated;
	/**
	 * Left null by the XML handler when the reply contains no pm:permission entries, rather than
	 * set to an empty array.
	 */
	private PMPermission[] permissions;

	public String getCurrentRole() {
		return currentRole;
	}
	public void setCurrentRole(String newCurrentRole) {
		this.currentRole = newCurrentRole;
	}
	public PMPermission[] getPermissions() {
		return permissions;
	}
	public void setPermissions(PMPermission[] newPermissions) {
		this.permissions = newPermissions;
	}
	public PMUser getUser() {
		return user;
	}
	public void setUser(PMUser newUser) {
		this.user = newUser;
	}
	public boolean isAccountActivated() {
		return accountActivated;
	}
	public void setAccountActivated(boolean accountActivated) {
		this.accountActivated = accountActivated;
	}
}
