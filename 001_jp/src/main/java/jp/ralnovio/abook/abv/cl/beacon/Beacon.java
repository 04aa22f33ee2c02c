/*
 * Holds one iBeacon sighting; uuid, major and minor identify it, and an RSSI above -70 counts as
 * near.
 */
package jp.ralnovio.abook.abv.cl.beacon;

public class Beacon {
	public String uuid,major,minor;
	public long receiveTime;
	public int rssi;

	public boolean isSameBeacon(Beacon beacon) {
		return beacon.uuid.equals(uuid) && beacon.major.equals(major) && beacon.minor.equals(minor);
	}
	
	public boolean isNear() {
		return this.rssi > -70;
	}

}
