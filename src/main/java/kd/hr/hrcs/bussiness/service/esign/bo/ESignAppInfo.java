package kd.hr.hrcs.bussiness.service.esign.bo;

/**
 * An e-sign app config as the router needs it: the id of its service provider.
 */
public class ESignAppInfo {

    private final String spId;

    public ESignAppInfo(String spId) {
        this.spId = spId;
    }

    public String getSpId() {
        return spId;
    }
}
