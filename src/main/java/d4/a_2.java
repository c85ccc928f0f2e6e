package d4;

import q4.c0_2;

public final class a_2 implements j_2 {

    /**
     * Both methods build a fresh i_2 on every call. b() passes no config and no listener.
     */
    @Override
    public c0_2.a_2<h_2> a(f_2 config, g_2 listener) {
        return new i_2(config, listener);
    }

    @Override
    public c0_2.a_2<h_2> b() {
        return new i_2();
    }
}
