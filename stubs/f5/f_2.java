// Stand-in for the API client callbacks of Google Play services (base): connection callbacks
// (a_2) and the connection-failed listener (b_2).
package f5;

public final class f_2 {
    private f_2() {
    }

    public interface a_2 {
    }

    public interface b_2 {
    }
}
