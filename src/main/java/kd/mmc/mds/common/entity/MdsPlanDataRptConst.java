package kd.mmc.mds.common.entity;

import kd.bos.db.DBRoute;

/**
 * 计划数据报表常量
 */
public class MdsPlanDataRptConst {
    /** 计划数据所在的数据库路由 */
    public static final DBRoute pur = new DBRoute("pur");
}
