/* Stand-in for the host platform (not the platform itself): resource texts; this one knows only the texts as written in the code. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
