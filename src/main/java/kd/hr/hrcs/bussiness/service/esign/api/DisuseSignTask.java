/*
 * Declares the one call a provider's task offers for abolishing a contract, taking the earlier
 * contract number and the request parameters and answering with the provider's response.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/** Abolishes a fully signed contract. */
public interface DisuseSignTask {

    SignRespParam abolish(String preContractNo, SignReqParam signReqParam);
}
