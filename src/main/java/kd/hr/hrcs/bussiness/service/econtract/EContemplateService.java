package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Contract templates: the seal type (sealtypeid) and whether the company seals (corporateseal).
 */
public class EContemplateService {

    private EContemplateService() {
    }

    /** The template, or null when there is none with this id. */
    public static DynamicObject queryEContplInfo(Long templateId) {
        return new HRBaseServiceHelper("hrcs_econtemplate").queryOne("sealtypeid,corporateseal", templateId);
    }
}
