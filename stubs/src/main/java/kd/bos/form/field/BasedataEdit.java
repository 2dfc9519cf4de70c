/* Stand-in for the host platform (not the platform itself): a base data (picker) field; the host fires its picker events. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        beforeListeners.forEach(l -> l.beforeF7Select(e));
    }

    public void fireAfterF7Select(AfterF7SelectEvent e) {
        afterListeners.forEach(l -> l.afterF7Select(e));
    }
}
