/*
 * Holds a user's name and permission number, as the tests read them from FCproClient.getUsers;
 * toString prints both fields as FCproUser{userName=..., permissions=...}.
 */
package telvevik.fcpro.client;

public class FCproUser {
	private String userName;
	private int permissions;

	public final String getUserName() {
		return userName;
	}
	public final void setUserName(String userName) {
		this.userName = userName;
	}
	public final int getPermissions() {
		return permissions;
	}
	public final void setPermissions(int permissions) {
		this.permissions = permissions;
	}

	public String toString() {
		return new StringBuffer()
		.append("FCproUser{")
		.append("userName=" + userName)
		.append(", permissions=" + permissions)
		.append("}")
		.toString();
	}
}
