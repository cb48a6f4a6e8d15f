package kd.hr.hrcs.mservice.api;

import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * E-sign service that other applications reach by name.
 */
public interface IHRCSEContractService {

    SignRespParam abolish(String preContractNo, SignReqParam signReqParam);

    SignRespParam getBatchSignUrl(Map<String, Object> params);
}
