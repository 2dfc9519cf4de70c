/* Stand-in for the host platform (not the platform itself): hears a picker's opening. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
