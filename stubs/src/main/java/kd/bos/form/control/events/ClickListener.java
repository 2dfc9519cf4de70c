/* Stand-in for the host platform (not the platform itself): hears clicks on a control. */
package kd.bos.form.control.events;

public interface ClickListener {
    void beforeClick(BeforeClickEvent evt);
}
