package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/** The person's sign link for one contract. */
public interface ObtainSignLink {

    SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam);
}
