// Stand-in for the e-sign provider (an outside server): keeps its contracts in the store, entity esignsp_contract.
package kd.hr.hrcs.stub.esign;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;

/**
 * A contract row: sp, corp (law entity), number, filecount, signer, mobile, corpsign (the company signs
 * too), status (signing, canceled, abolished), personsigned (set when the person signs on the
 * provider's page), corpsigned. Each provider and law entity sees only its own contracts.
 */
public class StandInESignSrvFactory implements ESignSrvFactory, InitiateSignTask, BatchInitiateSignTask,
    ObtainSignLink, CorpSignTask, DownLoadSignFile, CancelSignTask, DisuseSignTask, QuerySignTask {

    private static final String SIGNING = "signing";
    private final HRBaseServiceHelper contracts = new HRBaseServiceHelper("esignsp_contract");
    private final String spId;
    private final String corpId;
    private final String base;

    public StandInESignSrvFactory(String spId, String corpId) {
        this.spId = spId;
        this.corpId = corpId;
        this.base = "https://esign.example/" + spId;
    }

    @Override
    public SignRespParam toSign(SignReqParam param) {
        return initiate(param, false);
    }

    @Override
    public SignRespParam multFileToSign(SignReqParam param) {
        return initiate(param, true);
    }

    private SignRespParam initiate(SignReqParam param, boolean multi) {
        List<String> files = param.getFileUrls();
        if (files == null || files.isEmpty() || !multi && files.size() > 1) {
            return new SignRespParam(false, multi ? "no file" : "one file expected");
        }
        if (param.getName() == null || param.getMobile() == null) {
            return new SignRespParam(false, "signer name and mobile required");
        }
        DynamicObject contract = contracts.generateEmptyDynamicObject();
        contract.set("sp", spId);
        contract.set("corp", corpId);
        contract.set("filecount", files.size());
        contract.set("signer", param.getName());
        contract.set("mobile", param.getMobile());
        contract.set("corpsign", param.isCorpSign());
        contract.set("status", SIGNING);
        contracts.saveOne(contract);
        contract.set("number", "EC" + contract.getPkValue());
        contracts.updateOne(contract);
        return ok(contract.getString("number"), signUrl(contract));
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam param) {
        DynamicObject contract = find(contractNo);
        return signing(contract) ? ok(contractNo, signUrl(contract))
            : new SignRespParam(false, "no contract in signing: " + contractNo);
    }

    @Override
    public SignRespParam getBatchSignUrl(Map<String, Object> params) {
        List<String> contractNos = (List<String>) params.get("contractNos");
        List<String> missing = contractNos.stream().filter(no -> !signing(find(no))).collect(Collectors.toList());
        return missing.isEmpty() ? ok(null, base + "/batchsign?contracts=" + String.join(",", contractNos))
            : new SignRespParam(false, "no contract in signing: " + missing);
    }

    @Override
    public SignRespParam sign(SignReqParam param, String contractNo) {
        DynamicObject contract = find(contractNo);
        if (!signing(contract)) {
            return new SignRespParam(false, "no contract in signing: " + contractNo);
        }
        contract.set("corpsigned", true);
        contracts.updateOne(contract);
        return ok(contractNo, null);
    }

    @Override
    public SignRespParam getPrevAndDown(SignReqParam param, String contractNo) {
        DynamicObject contract = find(contractNo);
        if (contract == null) {
            return new SignRespParam(false, "no contract: " + contractNo);
        }
        SignRespParam resp = ok(contractNo, base + "/preview/" + contractNo);
        resp.setDownloadUrl(base + "/download/" + contractNo + (contract.getInt("filecount") > 1 ? ".zip" : ".pdf"));
        return resp;
    }

    /** Only a contract not yet fully signed can be withdrawn. */
    @Override
    public boolean cancel(SignReqParam param, String contractNo) {
        DynamicObject contract = find(contractNo);
        if (!signing(contract) || complete(contract)) {
            return false;
        }
        contract.set("status", "canceled");
        contracts.updateOne(contract);
        return true;
    }

    /** Only a fully signed contract can be abolished. */
    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam param) {
        DynamicObject contract = find(preContractNo);
        if (!complete(contract)) {
            return new SignRespParam(false, "no signed contract: " + preContractNo);
        }
        contract.set("status", "abolished");
        contracts.updateOne(contract);
        return ok(preContractNo, null);
    }

    @Override
    public boolean signStatus(SignReqParam param, String contractNo) {
        DynamicObject contract = find(contractNo);
        return contract != null && contract.getBoolean("personsigned");
    }

    @Override
    public boolean contractSignStatus(SignReqParam param, String contractNo) {
        DynamicObject contract = find(contractNo);
        return complete(contract);
    }

    private static boolean signing(DynamicObject contract) {
        return contract != null && SIGNING.equals(contract.getString("status"));
    }

    private static boolean complete(DynamicObject contract) {
        return signing(contract) && contract.getBoolean("personsigned")
            && (contract.getBoolean("corpsigned") || !contract.getBoolean("corpsign"));
    }

    private DynamicObject find(String contractNo) {
        return contracts.queryOne("", new QFilter("number", QCP.equals, contractNo).and("sp", QCP.equals, spId)
            .and("corp", QCP.equals, corpId));
    }

    private String signUrl(DynamicObject contract) {
        return base + "/sign/" + contract.getString("number") + "?mobile=" + contract.getString("mobile");
    }

    private static SignRespParam ok(String contractNo, String url) {
        SignRespParam resp = new SignRespParam(true, null);
        resp.setContractNo(contractNo);
        resp.setUrl(url);
        return resp;
    }

    @Override
    public InitiateSignTask getInitiateSignTask() {
        return this;
    }

    @Override
    public BatchInitiateSignTask getBatchInitiateSignTask() {
        return this;
    }

    @Override
    public ObtainSignLink getObtainSignLink() {
        return this;
    }

    @Override
    public CorpSignTask getCorpSignTask() {
        return this;
    }

    @Override
    public DownLoadSignFile getDownLoadSignFile() {
        return this;
    }

    @Override
    public CancelSignTask getCancelSignTask() {
        return this;
    }

    @Override
    public DisuseSignTask getDisuseSignTask() {
        return this;
    }

    @Override
    public QuerySignTask getQuerySignTask() {
        return this;
    }
}
