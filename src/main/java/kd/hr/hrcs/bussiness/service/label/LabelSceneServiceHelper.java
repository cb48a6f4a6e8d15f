/*
 * Reads label scenes and turns a scene row into a LabelSceneInfo made of its id, its label object
 * and the ids of its labels. APILabelServiceHelper uses getLabelSceneInfo to find a scene by
 * number and toInfo after loading a scene by id.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;

public final class LabelSceneServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(LabelSceneServiceHelper.class);

    private LabelSceneServiceHelper() {
    }

    /**
     * The first scene of the number, or null when there is none.
     */
    public static LabelSceneInfo getLabelSceneInfo(String sceneNumber) {
        LOGGER.info("Enter getLabelSceneInfo, sceneNumber: {}", sceneNumber);
        // Every scene with this number is fetched, with only the fields toInfo reads.
        DynamicObject[] scenes = LblHelperConstants.lblSceneServiceHelper.query("id,labelobject,labels",
            new QFilter("number", QCP.equals, sceneNumber).toArray());
        // No order is given, so with several scenes of one number the row the query returns first
        // is used.
        return scenes.length == 0 ? null : toInfo(scenes[0]);
    }

    static LabelSceneInfo toInfo(DynamicObject scene) {
        // A null row, such as a failed load by id, gives null instead of an exception.
        if (scene == null) {
            return null;
        }
        // Each row of the labels collection holds one label's id in fbasedataid.
        List<Long> labelIds = scene.getDynamicObjectCollection("labels").stream()
            .map(row -> row.getLong("fbasedataid")).collect(Collectors.toList());
        return new LabelSceneInfo(scene.getLong("id"), scene.getLong("labelobject"), labelIds);
    }
}
