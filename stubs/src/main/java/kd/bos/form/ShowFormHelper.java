/* Stand-in for the host platform (not the platform itself): creates the parameters of list forms. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        return new ListShowParameter(formId);
    }
}
