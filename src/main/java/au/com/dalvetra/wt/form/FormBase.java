/*
 * Holds the Controller given at construction so form subclasses reach app settings and data
 * through getController.
 */
package au.com.dalvetra.wt.form;

import au.com.dalvetra.wt.Controller;

public class FormBase {
    private Controller controller;

    public FormBase(Controller controller) {
        this.controller = controller;
    }

    public Controller getController(){
        return this.controller;
    }
}
