/*
 * Scans the calendar rows of the org's mpdm_plancalendar records once, in the constructor, and
 * keeps the latest date. isEmpty is true when no dated row was found, and getMaxDate then returns
 * null.
 */
package kd.mmc.pom.formplugin.allocationplan;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织计划日历：读取组织的计划日历（mpdm_plancalendar，日历行 entryentity.date），给出其最大日期。
 */
public class OrgCalendarUtil {

    private final CalendarDate maxDate;

    public OrgCalendarUtil(String orgId) {
        Date max = null;
        // orgId must hold a number; Long.valueOf throws NumberFormatException otherwise.
        QFilter filter = new QFilter("org", QCP.equals, Long.valueOf(orgId));
        for (DynamicObject day : QueryServiceHelper.query("mpdm_plancalendar", "entryentity.date date", new QFilter[] { filter })) {
            Date date = day.getDate("date");
            // Null dates are skipped, and the strict after() keeps the first of equal dates.
            if (date != null && (max == null || date.after(max))) {
                max = date;
            }
        }
        this.maxDate = max == null ? null : new CalendarDate(max);
    }

    /** 组织没有计划日历或日历没有日期 */
    public boolean isEmpty() {
        return maxDate == null;
    }

    public CalendarDate getMaxDate() {
        return maxDate;
    }

    /** 日历中的一天 */
    public static class CalendarDate {
        /**
         * getDate returns this live Calendar, so a caller that changes it changes this instance.
         */
        private final Calendar date = Calendar.getInstance();

        CalendarDate(Date date) {
            this.date.setTime(date);
        }

        public Calendar getDate() {
            return date;
        }
    }
}
