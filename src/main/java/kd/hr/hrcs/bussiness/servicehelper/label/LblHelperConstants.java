/*
 * Keeps one HRBaseServiceHelper per label store, each built once when the class loads, so label
 * code reaches those stores through these shared constants.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The stores of the label area: scenes, policies, label objects, labels and label results.
 */
public final class LblHelperConstants {

    public static final HRBaseServiceHelper lblSceneServiceHelper = new HRBaseServiceHelper("hrcs_lblscene");

    public static final HRBaseServiceHelper lblPolicyServiceHelper = new HRBaseServiceHelper("hrcs_lblpolicy");

    public static final HRBaseServiceHelper lblObjectServiceHelper = new HRBaseServiceHelper("hrcs_lblobject");

    /**
     * LabelServiceHelper.getLabelsCount counts labels through this helper.
     */
    public static final HRBaseServiceHelper labelServiceHelper = new HRBaseServiceHelper("hrcs_label");

    public static final HRBaseServiceHelper lblResultServiceHelper = new HRBaseServiceHelper("hrcs_lblresult");

    private LblHelperConstants() {
    }
}
