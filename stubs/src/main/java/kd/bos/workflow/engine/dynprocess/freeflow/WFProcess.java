// Stand-in for the host workflow's WFProcess: a process that a bill takes part in, read from the store's wf_process rows.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class WFProcess {

    private final DynamicObject process;
    private final DynamicObject bill;

    public WFProcess(DynamicObject process, DynamicObject bill) {
        this.process = process;
        this.bill = bill;
    }

    public LocaleString getName() {
        return process.getLocaleString("name");
    }

    public String getEntraBillName() {
        return process.getString("entitynumber");
    }

    public String getEntraBill() {
        return bill.getEntityNumber();
    }

    public Object getEntraBillId() {
        return bill.getPkValue();
    }

    public String getProcessType() {
        return process.getString("processtype");
    }

    public List<WFVariable> getVariables() {
        return process.getDynamicObjectCollection("variables").stream().map(WFVariable::new)
            .collect(Collectors.toList());
    }
}
