/* Stand-in for the host platform (not the platform itself): hears a choice made in a picker. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
