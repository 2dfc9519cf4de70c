/* Stand-in for the host platform (not the platform itself): the parameter of a list form (a picker's or a shown list's): which entity it lists and its filters. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final String formId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
