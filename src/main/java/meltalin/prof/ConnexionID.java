/*
 * Holds a named TCP endpoint; the name is only for display, and equality compares ip and port
 * alone.
 */
package meltalin.prof;

public class ConnexionID {
	
	public String name;
	public String ip;
	public int port;

	public ConnexionID(String name, String ip, int port) {
		this.name = name;
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Two entries with different names but the same ip and port compare equal.
	 */
	public boolean equals(Object objet) {
		if (!(objet instanceof ConnexionID)) return false;
		ConnexionID c = (ConnexionID) objet;
		return (c.ip.equals(ip))&&(c.port==port);
	}
	
	public String toString() {
		return this.name + " (" + this.ip + ":" + this.port + ")";
	}
}
