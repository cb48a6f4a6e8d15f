package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/** The company signs a contract with its seal. */
public interface CorpSignTask {

    SignRespParam sign(SignReqParam signReqParam, String contractNo);
}
