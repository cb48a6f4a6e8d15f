// Stand-in for the HR base platform's e-sign answer: success or a message, the contract number and addresses.
package kd.hr.hbp.common.model.econtract;

public class SignRespParam {

    private final boolean success;
    private final String message;
    private String contractNo;
    /** Sign link, batch sign link or preview address, as the call asks. */
    private String url;
    private String downloadUrl;

    public SignRespParam(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
