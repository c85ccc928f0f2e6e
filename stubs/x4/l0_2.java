// Stand-in for the Cast listener of Google Play services' Cast SDK: told when the connection is
// made (a) or fails (b), is suspended (c) or ends (d), with the status code.
package x4;

public interface l0_2 {
    void a();

    void b(int statusCode);

    void c(int statusCode);

    void d(int statusCode);
}
