// Stand-in for the HR base platform's e-sign request: the template, files and signer of a contract.
package kd.hr.hbp.common.model.econtract;

import java.util.List;

public class SignReqParam {

    private final Long templateId;
    private final List<String> fileUrls;
    /** The company signs the contract too, after the person. */
    private final boolean corpSign;
    private Long lawEntityId;
    private String name;
    private String identity;
    private String mobile;

    public SignReqParam(Long orgId, Long templateId, List<String> fileUrls, boolean corpSign) {
        this.templateId = templateId;
        this.fileUrls = fileUrls;
        this.corpSign = corpSign;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public boolean isCorpSign() {
        return corpSign;
    }

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
