/* Stand-in for the host platform (not the platform itself): what a form to be shown needs: here the callback on closing it. */
package kd.bos.form;

public class FormShowParameter {
    private CloseCallBack closeCallBack;

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
