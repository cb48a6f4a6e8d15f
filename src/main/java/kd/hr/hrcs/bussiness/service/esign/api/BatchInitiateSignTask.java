package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignRespParam;

/** One sign link for several contracts; params hold contractNos and lawEntityId. */
public interface BatchInitiateSignTask {

    SignRespParam getBatchSignUrl(Map<String, Object> params);
}
