/*
 * Builds allocation reports in memory and stores each as one cad_allocreport bill. initReport
 * fills the header; addCheckItem and addCheckDatail then add check items and findings keyed by
 * check type, and saveReport writes the header, one entry per item and one sub-entry per finding.
 * Item entries follow the order in which their types first appeared.
 */
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

/**
 * Builds allocation reports (check items and their details) and stores them in cad_allocreport.
 */
public class AllocReportHelper {

    /** Check type of details that belong to no check item (general errors). */
    public static final String GENERAL_CHECK_TYPE = "0";

    /**
     * Copies the arguments into a new report; a null org becomes 0, the other ids are kept as
     * given.
     */
    public static AllocReport initReport(Long orgId, Long costAccountId, Long periodId, Long currencyId, String type,
            String appNum) {
        AllocReport report = new AllocReport();
        report.setOrgId(orgId);
        report.setCostaccountId(costAccountId);
        report.setPeriodId(periodId);
        report.setCurrencyId(currencyId);
        report.setType(type);
        report.setAppNum(appNum);
        return report;
    }

    /** Registers a check item; registering a type again only renews its title. */
    public static void addCheckItem(AllocReport report, String checkType, String title) {
        // Registering first keeps the item's position and title even when findings for it arrive
        // later.
        AllocReport.CheckItem item = report.getCheckItems().get(checkType);
        if (item == null) {
            report.getCheckItems().put(checkType, new AllocReport.CheckItem(checkType, title));
        } else {
            item.setTitle(title);
        }
    }

    /** Adds a finding under its check item; a null type files it under the general error item. */
    public static void addCheckDatail(AllocReport report, String checkType, Long costCenterId, String msg) {
        // A null type files the finding under type "0".
        String type = checkType == null ? GENERAL_CHECK_TYPE : checkType;
        AllocReport.CheckItem item = report.getCheckItems().get(type);
        if (item == null) {
            // An unregistered type gets an item on the fly: the general item gets the localized
            // error title, any other type uses the type itself as title, e.g. "3" titled "3".
            String title = checkType == null
                    ? ResManager.loadKDString("分配过程出现错误。", "AllocReportHelper_0", "macc-cad-common") : type;
            item = new AllocReport.CheckItem(type, title);
            report.getCheckItems().put(type, item);
        }
        // A null cost center is stored as 0.
        item.getDetails().add(new AllocReport.Detail(costCenterId == null ? 0L : costCenterId, msg));
    }

    /** Stores the report with its items and details and sets its report id. */
    public static void saveReport(AllocReport report) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
        bill.set("org", report.getOrgId());
        bill.set("costaccount", report.getCostaccountId());
        bill.set("period", report.getPeriodId());
        bill.set("currency", report.getCurrencyId());
        bill.set("reporttype", report.getType());
        bill.set("appnum", report.getAppNum());
        // The bill status is computed now, so findings added after saving are not reflected in it.
        bill.set("status", report.getStatus());
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", TimeServiceHelper.now());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (AllocReport.CheckItem item : report.getCheckItems().values()) {
            DynamicObject entry = entries.addNew();
            entry.set("checktype", item.getCheckType());
            entry.set("checkitem", item.getTitle());
            // Each entry passes only when its item has no findings, matching the rule of
            // getStatus.
            entry.set("checkresult", item.getDetails().isEmpty() ? AllocReport.STATUS_PASS : AllocReport.STATUS_ERROR);
            DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
            for (AllocReport.Detail detail : item.getDetails()) {
                DynamicObject row = details.addNew();
                row.set("costcenter", detail.getCostCenter());
                row.set("detail", detail.getMsg());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
        // The primary key is read after the save and stored as the report id.
        report.setReportId((Long) bill.getPkValue());
    }
}
