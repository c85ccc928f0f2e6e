// Stand-in for the application status a Cast receiver reports (Google Play services' Cast SDK).
package b5;

public final class ApplicationStatus {
}
