// Stand-in for the launch options of Google Play services' Cast SDK; nothing reads them here.
package x4;

public final class u_2 {
}
