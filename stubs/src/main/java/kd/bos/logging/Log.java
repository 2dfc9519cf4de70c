/* Stand-in for the host platform (not the platform itself): a log that writes to stderr. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void warn(Throwable e) {
        System.err.println("WARN " + name + ": " + e);
    }
}
