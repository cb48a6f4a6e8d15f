package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/** Starts a contract at the provider: one file, or several in one contract. */
public interface InitiateSignTask {

    SignRespParam toSign(SignReqParam signReqParam);

    SignRespParam multFileToSign(SignReqParam signReqParam);
}
