// Stand-in for the HR base platform's ActivityTask: the task that an IActivityTaskExtService plugin supplies.
package kd.hr.hbp.business.extpoint.activity;

import kd.bos.dataentity.entity.LocaleString;

public class ActivityTask {

    private final LocaleString name;
    private final LocaleString subject;
    private final LocaleString description;
    private final String billNo;
    private final String entityNumber;

    public ActivityTask(LocaleString name, LocaleString subject, LocaleString description, String billNo,
        String entityNumber) {
        this.name = name;
        this.subject = subject;
        this.description = description;
        this.billNo = billNo;
        this.entityNumber = entityNumber;
    }

    public LocaleString getName() {
        return name;
    }

    public LocaleString getSubject() {
        return subject;
    }

    public LocaleString getDescription() {
        return description;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
