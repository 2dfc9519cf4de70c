/* Stand-in for the host platform (not the platform itself): a text field; the host fires its clicks. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public TextEdit(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void fireClick() {
        clickListeners.forEach(l -> l.beforeClick(new BeforeClickEvent(this)));
    }
}
