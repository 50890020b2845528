package au.com.dalvetra.wt;

import java.util.LinkedList;

/**
 * Keeps the most recent recognised inputs, newest first and without repeats.
 */
public class InputManager {

    private static final int MAX_INPUTS = 50;

    private final LinkedList<String> inputs = new LinkedList<String>();

    public synchronized void insert(String input) {
        if (input == null || input.length() == 0) {
            return;
        }
        inputs.remove(input);
        inputs.addFirst(input);
        if (inputs.size() > MAX_INPUTS) {
            inputs.removeLast();
        }
    }
}
