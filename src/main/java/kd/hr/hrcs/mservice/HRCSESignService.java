/*
 * Exposes electronic contract signing operations (start, sign, query status, cancel, abolish,
 * download, signing links) by picking a provider service factory for each request and handing the
 * work to the task object it supplies. Many public methods come in pairs: the fiorg variant looks
 * up the legal entity id through ESignConfigService, builds a SignReqParam carrying it, and calls
 * the matching "New" variant, which does the work. When no legal entity is found, the fiorg
 * variant logs an error and returns null or false. Factory choice depends on the contract's sign
 * flow record, and successful status queries write back into that record through SignFlowService.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContemplateService;
import kd.hr.hrcs.bussiness.service.esign.ESignConfigService;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.mservice.api.IHRCSEContractService;

public class HRCSESignService implements IHRCSEContractService {

    private static final Log LOGGER = LogFactory.getLog(HRCSESignService.class);
    /**
     * 业务对象：合同流程表
     */
    private SignFlowService signFlowService = new SignFlowService();

    /**
     * The contract number is passed as null, so the factory is always the online one for the
     * request's legal entity and no sign flow record is read.
     */
    public SignRespParam toSign(SignReqParam signReqParam) {
        // 直接获取initiateSignTask
        InitiateSignTask signTaskService =  getInitiateSignTask(signReqParam, null);
        return signTaskService.toSign(signReqParam);
    }

    /**
     * The factory is resolved from contractNo, so the link request goes to the provider recorded
     * on that contract's sign flow, if it has one.
     */
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        LOGGER.info("getHandSignUrl contractNo={}", contractNo);
        ObtainSignLink obtainSignLink = getESignSrvFactory(signReqParam, contractNo).getObtainSignLink();
        return obtainSignLink.getHandSignUrl(contractNo, signReqParam);
    }

    /**
     * Returns null, not an error response, when fiorg maps to no legal entity, so callers must
     * check for null.
     */
    public SignRespParam sign(Long fiorg, Long templateTypeId, String contractNo) {
        LOGGER.info("sign fiorg={};tempId={};contractNo={}", fiorg, templateTypeId, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);

        if (lawEntityId != null) {
            // The request built here carries only fiorg, the fixed constructor flags and the legal
            // entity id, which is the field getESignSrvFactory reads for routing.
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return signNew(signReqParam, contractNo);
        }

        LOGGER.error("sign cann't find the lawEntityId.");
        return null;
    }

    public SignRespParam signNew(SignReqParam signReqParam, String contractNo) {
        CorpSignTask corpSignTask =  getESignSrvFactory(signReqParam, contractNo).getCorpSignTask();
        return corpSignTask.sign(signReqParam, contractNo);
    }

    /**
     * Same lookup pattern as sign; the error text logged on the missing-entity branch names
     * isUploadSignature.
     */
    public SignRespParam getPrevAndDown(Long fiorg, String contractNo) {
        LOGGER.info("getPrevAndDown fiorg={};contractNo={}", fiorg, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);

        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return getPrevAndDownNew(signReqParam, contractNo);
        }

        LOGGER.error("isUploadSignature cann't find the lawEntityId.");
        return null;

    }

    public SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo) {
        DownLoadSignFile downLoadSignFile =  getESignSrvFactory(signReqParam, contractNo).getDownLoadSignFile();
        return downLoadSignFile.getPrevAndDown(signReqParam, contractNo);
    }

    /**
     * Returns false both when no legal entity is found and when the provider cancel returns false,
     * so the two cases look the same to callers.
     */
    public boolean cancel(Long fiorg, String contractNo) {
        LOGGER.info("cancel fiorg={};contractNo={}", fiorg, contractNo);

        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);

        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return cancelNew(signReqParam, contractNo);
        }

        LOGGER.error("isUploadSignature cann't find the lawEntityId.");
        return false;
    }

    public boolean cancelNew(SignReqParam signReqParam, String contractNo) {
        CancelSignTask cancelSignTask =  getESignSrvFactory(signReqParam, contractNo).getCancelSignTask();
        return cancelSignTask.cancel(signReqParam, contractNo);
    }

    /**
     * Only logs the masked request and always returns true, with no provider call.
     */
    @Deprecated
    public boolean authStatus(SignReqParam signReqParam) {
        printLog("authStatus", signReqParam);
        return true;
    }

    /**
     * Only logs the masked request and always returns null.
     */
    public String getAuthStatus(SignReqParam signReqParam) {
        printLog("getAuthStatus", signReqParam);
        return null;
    }

    /**
     * Asks the routed provider for the person's signing state, and only when it reports signed
     * marks the person as signed in the sign flow record; a false result leaves the record as it
     * was.
     */
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("signStatus contractNo={}", contractNo);
        printLog("signStatus", signReqParam);
        QuerySignTask querySignTask =  getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.signStatus(signReqParam, contractNo);
        if(isSign){
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updatePersonSignStatus(contractNo, true);
        }
        return isSign;
    }

    /**
     * Each loop overwrites its flag on every row, so only the last row of each collection decides
     * it. For example, persons [signed, unsigned] give false and [unsigned, signed] give true. An
     * empty collection leaves its flag false, so "signed" is not set, yet updateOne still saves
     * flowSignDyn.
     */
    private void updateContractSignStatus(DynamicObjectCollection personDynColl, DynamicObjectCollection entryDynColl, DynamicObject flowSignDyn){
        boolean personFlag = false;
        boolean entryFlag = false;
        for (DynamicObject person : personDynColl) {
            if( "signed".equals(person.getString("personsignstatus"))
                    || "sign_rejected".equals(person.getString("personsignstatus"))){
                personFlag = true;
            }else{
                personFlag = false;
            }
        }
        for (DynamicObject entry : entryDynColl) {
            if( "signed".equals(entry.getString("orgsignstatus"))
                    || "sign_rejected".equals(entry.getString("orgsignstatus"))){
                entryFlag = true;
            }else{
                entryFlag = false;
            }
        }
        if(personFlag && entryFlag){
            flowSignDyn.set("signstatus", "signed");
        }
        HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        signFlowServiceHelper.updateOne(flowSignDyn);
    }

    /**
     * Same fiorg-to-legal-entity pattern; false covers both a missing entity and a contract that
     * is not yet signed.
     */
    public boolean contractSignStatus(Long fiorg, String contractNo) {
        LOGGER.info("signStatus fiorg={};contractNo={}", fiorg, contractNo);

        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return contractSignStatusNew(signReqParam, contractNo);
        }
        LOGGER.error("contractSignStatus cann't find the lawEntityId.");
        return false;
    }

    /**
     * Like signStatus, but asks about the whole contract and on success marks the contract, not
     * the person, as signed.
     */
    public boolean contractSignStatusNew(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("contractSignStatus contractNo={}", contractNo);

        QuerySignTask querySignTask =  getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.contractSignStatus(signReqParam, contractNo);
        if(isSign){
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updateContractSignStatus(contractNo, true);
        }
        return isSign;
    }

    private ESignSrvFactory getESignSrvFactory(SignReqParam signReqParam, String contractNo){
        return getESignSrvFactory(signReqParam.getLawEntityId(), contractNo);
    }

    /**
     * Routing rule: a non-empty contractNo whose sign flow row has a non-zero signconfig.id routes
     * by that config's service provider id plus the legal entity id as text. A null or empty
     * number, a missing row or a zero config id falls back to the online factory for the legal
     * entity. For example, a flow with signconfig.id 5 uses getESignAppInfo(5).getSpId().
     */
    private ESignSrvFactory getESignSrvFactory(Long lawEntityId, String contractNo){

        if(HRStringUtils.isNotEmpty(contractNo)){
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
            if(flowSignDyn != null && flowSignDyn.getLong("signconfig.id") != 0L){
                ESignAppInfo eSignAppInfo = ESignAppCfgUtil.getESignAppInfo(flowSignDyn.getLong("signconfig.id"));
                return ServiceRouter.getSrvFactory(eSignAppInfo.getSpId(), String.valueOf(lawEntityId));
            }
        }
        return ServiceRouter.getOnlineSrvFactory(lawEntityId);
    }

    private InitiateSignTask getInitiateSignTask(SignReqParam signReqParam, String contractNo){
        return getESignSrvFactory(signReqParam, contractNo).getInitiateSignTask();
    }

    /**
     * Same pattern; a missing legal entity yields false, just as a missing online app
     * configuration does in contSubjectExistsNew.
     */
    public boolean contSubjectExists(Long fiorg) {
        LOGGER.info("contSubjectExists fiorg={}", fiorg);

        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);

        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return contSubjectExistsNew(signReqParam);
        }

        LOGGER.error("contSubjectExists cann't find the lawEntityId.");
        return false;
    }

    /**
     * True only when an online app configuration exists for the legal entity; any exception from
     * the lookup is logged and reported as false.
     */
    public boolean contSubjectExistsNew(SignReqParam signReqParam){
        try {

            ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
            return appInfo != null;
        }catch (Exception exp){
            LOGGER.error("contSubjectExistsNew exp:"+exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
    }

    public boolean isUploadSignature(Long fiorg) {
        LOGGER.info("isUploadSignature fiorg={}", fiorg);

        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);

        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return isUploadSignatureNew(signReqParam);
        }

        LOGGER.error("isUploadSignature cann't find the lawEntityId.");
        return false;
    }

    /**
     * 是否允许上传签名
     */
    public boolean isUploadSignatureNew(SignReqParam signReqParam){
        // Checks run in order: an online app must exist, then the template's seal type must
        // resolve to a seal with a non-zero sealid, then the template must allow corporate seals.
        // Last, a legal-person seal record must exist. Any exception, such as a non-numeric spId
        // or a missing template, is logged and gives false.
        try{

            ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());

            if(appInfo == null){
                return false;
            }
            // 根据模板查询签章方式
            DynamicObject contTplDyo = EContemplateService.queryEContplInfo(signReqParam.getTemplateId());

            // 查询印章
            DynamicObject sealDyn =  ESignCOSealMgrUtil.querySealBySealType( Long.parseLong(appInfo.getSpId()),
                    signReqParam.getLawEntityId(), contTplDyo.getLong("sealtypeid.id"));

            // All three must pass to go on; if any fails, the legal-person seal lookup is skipped.
            if( sealDyn == null
                    || sealDyn.getLong("sealid") == 0L
                    || !contTplDyo.getBoolean("corporateseal")){
                return false;
            }

            // 查询法人章
            sealDyn =  ESignCOSealMgrUtil.querySealBySealType( Long.parseLong(appInfo.getSpId()),
                    signReqParam.getLawEntityId(), ESignConstants.SEAL_TYPE_ID_LEGAL);
            // Only the presence of the legal-person seal record matters here; its sealid is not
            // checked, unlike the first seal.
            return sealDyn != null;
        }catch (Exception exp){
            LOGGER.error("isUploadSignatureNew exp:"+exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
    }


    /**
     * Serializes the whole request to JSON, then removes every occurrence of the name, identity
     * number and mobile text from that string before logging, so the values are removed wherever
     * they appear, not just in their own fields.
     */
    private void printLog(String msg, SignReqParam signReqParam){
        String reqMsg = JSON.toJSONString(signReqParam);
        // 日志中去掉姓名、证件号、手机号
        if (signReqParam.getName() != null) {
            reqMsg = reqMsg.replace(signReqParam.getName(), "");
        }
        if (signReqParam.getIdentity() != null) {
            reqMsg = reqMsg.replace(signReqParam.getIdentity(), "");
        }
        if (signReqParam.getMobile() != null) {
            reqMsg = reqMsg.replace(signReqParam.getMobile(), "");
        }
        LOGGER.info("{} signReqParam={}", msg, reqMsg);
    }

    /**
     * Like toSign, routes with a null contract number to the online factory, but asks the task to
     * sign several files in one request.
     */
    public SignRespParam multFiletoSign(SignReqParam signReqParam) {
        InitiateSignTask signTaskService =  getInitiateSignTask(signReqParam, null);
        return signTaskService.multFileToSign(signReqParam);
    }

    /**
     * Routes by the previous contract number, so the abolish request reaches the provider that
     * handled the earlier contract.
     */
    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {

        DisuseSignTask disuseSignTask =  getESignSrvFactory(signReqParam, preContractNo).getDisuseSignTask();
        return disuseSignTask.abolish(preContractNo,signReqParam);

    }

    @Override
    public SignRespParam getBatchSignUrl(Map<String, Object> params) {

        // Unchecked casts; the map must hold a List of String under contractNos and a Long under
        // lawEntityId, or a ClassCastException is thrown here.
        List<String> contractNos= (List<String>) params.get("contractNos");
        Long lawEntityId = (Long) params.get("lawEntityId");

        // Guards reject an empty contract list and a null or zero legal entity before any routing
        // is done.
        HRAssert.isFalse(CollectionUtils.isEmpty(contractNos), "contractNos is empty");
        HRAssert.isFalse(lawEntityId == null || lawEntityId == 0L, "lawEntityId is empty");

        // The factory is chosen from the first contract number only, and the whole params map is
        // then handed to that factory's batch task.
        String contractNo = contractNos.get(0);

        ESignSrvFactory eSignSrvFactory = getESignSrvFactory(lawEntityId,contractNo);
        BatchInitiateSignTask batchInitiateSignTask = eSignSrvFactory.getBatchInitiateSignTask();

        return batchInitiateSignTask.getBatchSignUrl(params);
    }


}
