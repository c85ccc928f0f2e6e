// Stand-in for the device status a Cast receiver reports (Google Play services' Cast SDK).
package b5;

public final class DeviceStatus {
}
