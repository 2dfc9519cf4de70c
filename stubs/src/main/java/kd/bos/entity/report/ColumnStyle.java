/* Stand-in for the host platform (not the platform itself): the style of a report column. */
package kd.bos.entity.report;

public class ColumnStyle {
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
