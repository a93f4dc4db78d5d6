/*
 * Mutable holder of one failure message per carrier; clear resets all three to null. isAllFailed
 * is true only when all three are non-null, so an empty message still counts as a failure and one
 * carrier with no message keeps it false.
 */
package cc.selvozo.linkaccount.config;

/** The carriers' failure messages of one round of pre-fetches; null while a carrier has not failed. */
public class OperatorResults {
    private String cm;
    private String cu;
    private String ct;

    public String getCm() {
        return cm;
    }

    public void setCm(String cm) {
        this.cm = cm;
    }

    public String getCu() {
        return cu;
    }

    public void setCu(String cu) {
        this.cu = cu;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public void clear() {
        cm = null;
        cu = null;
        ct = null;
    }

    public boolean isAllFailed() {
        return cm != null && cu != null && ct != null;
    }
}
