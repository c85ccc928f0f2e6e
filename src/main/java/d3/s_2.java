/*
 * Declares a two-method interface; both methods take nothing and return void.
 */
package d3;

public interface s_2 {

    void B();

    void z();

}
