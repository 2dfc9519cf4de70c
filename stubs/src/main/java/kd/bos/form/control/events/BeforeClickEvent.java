/* Stand-in for the host platform (not the platform itself): the event of a click on a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
