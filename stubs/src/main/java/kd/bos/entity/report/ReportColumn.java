/* Stand-in for the host platform (not the platform itself): a data column of a report grid. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType;
    private LocaleString width;
    private String measureUnitField;
    private boolean zeroShow;
    private boolean hideSingleColumnRow;
    private ColumnStyle style;
    private int scale;
    private boolean hyperlink;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
