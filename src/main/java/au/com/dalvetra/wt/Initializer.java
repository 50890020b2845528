/*
 * Takes the controller in its constructor but does nothing with it.
 */
package au.com.dalvetra.wt;

public class Initializer {

    public Initializer(Controller controller) {
    }

}
