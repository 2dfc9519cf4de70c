/*
 * Report filter plugin for the plan comparison report. It validates the filter before a query
 * runs, narrows the F7 pickers to versions, snapshots, materials and configurations tied to the
 * current selections through SQL on route scm, and clears dependent fields when a controlling
 * field changes. radiogroupfield picks the mode: "1" compares planvrds1 with planvrds2, and "2"
 * compares snapshots of one photoplanvrds, using photoplan or photoplan1 and photoplan2 depending
 * on chbhis. The form model is the only shared state, and each picker filter reads what is
 * currently set. So a version must be chosen before its snapshots, and those before material or
 * configuration.
 */
package kd.mmc.mds.report.plancompare;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Acts as the F7 listener for its own form's pickers, and all handling branches on the event's
 * field name.
 */
public class PlancompareRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is looked up by key and may be absent from the layout, so null is checked
        // before attaching. Every control routes to the same beforeF7Select below.
        BasedataEdit photoplan2=this.getView().getControl("photoplan2");
        if (photoplan2!=null){
            photoplan2.addBeforeF7SelectListener(this);
        }
        BasedataEdit photoplan1=this.getView().getControl("photoplan1");
        if (photoplan1!=null){
            photoplan1.addBeforeF7SelectListener(this);
        }
        BasedataEdit photoplan=this.getView().getControl("photoplan");
        if (photoplan!=null){
            photoplan.addBeforeF7SelectListener(this);
        }
        BasedataEdit planvrds1=this.getView().getControl("planvrds1");
        if (planvrds1!=null){
            planvrds1.addBeforeF7SelectListener(this);
        }
        BasedataEdit planvrds2=this.getView().getControl("planvrds2");
        if (planvrds2!=null){
            planvrds2.addBeforeF7SelectListener(this);
        }
        BasedataEdit material=this.getView().getControl("materialid");
        if (material!=null){
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit configflter=this.getView().getControl("configflter");
        if (configflter!=null){
            configflter.addBeforeF7SelectListener(this);
        }
    }


    /**
     * 查询前校验过滤条件
     * @param queryParam
     * @return
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam){
        // Mode "1" compares two versions and "2" compares snapshots of one version. Any other
        // value, including null, stops the query.
        String rpttype=(String) this.getModel().getValue("radiogroupfield");
        if ((!"1".equals(rpttype)) && (!"2".equals(rpttype))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择对比分类。","PlancompareRptFormPlugin_0","mmc-mds-report",new Object[0]));
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH,-1);

        if ("1".equals(rpttype)){
            String vertype1=(String)this.getModel().getValue("vertype1");
            String vertype2=(String)this.getModel().getValue("vertype2");
            // The query is refused only when neither vertype1 nor vertype2 is one of "0", "1" or
            // "2". One valid type is enough to pass this check.
            if (("0".equals(vertype2)==false)&&("1".equals(vertype2)==false)&&("2".equals(vertype2)==false)
                    &&("0".equals(vertype1)==false)&&("1".equals(vertype1)==false)&&("2".equals(vertype1)==false)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择版本类型。","PlancompareRptFormPlugin_1","mmc-mds-report",new Object[0]));
                return false;
            }

            Object plan1= this.getModel().getValue("planvrds1");
            Object plan2= this.getModel().getValue("planvrds2");
            // Both version pickers must be filled in this mode.
            if (plan1==null||plan2==null){
                this.getView().showTipNotification(ResManager.loadKDString("请录入需求版本编码。","PlancompareRptFormPlugin_2","mmc-mds-report",new Object[0]));
                return false;
            }


        }else{
            String photovertype= (String) this.getModel().getValue("photovertype");
            if (("0".equals(photovertype)==false)&&("1".equals(photovertype)==false)
                    &&("2".equals(photovertype)==false)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择版本类型。","PlancompareRptFormPlugin_1","mmc-mds-report",new Object[0]));
                return false;
            }

            Object photoplanvrds= this.getModel().getValue("photoplanvrds");
            if (photoplanvrds==null){
                this.getView().showTipNotification(ResManager.loadKDString("请录入需求版本编码。","PlancompareRptFormPlugin_2","mmc-mds-report",new Object[0]));
                return false;
            }
            // chbhis chooses between two snapshots (photoplan1 and photoplan2) and a single
            // snapshot (photoplan). Only the fields of the chosen branch are required.
            boolean chbhis=(boolean)this.getModel().getValue("chbhis");
            if (chbhis){
                Object photoplan1= this.getModel().getValue("photoplan1");
                if (photoplan1==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请录入计划快照一。","PlancompareRptFormPlugin_3","mmc-mds-report",new Object[0]));
                    return false;
                }
                Object photoplan2= this.getModel().getValue("photoplan2");
                if (photoplan2==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请录入计划快照二。","PlancompareRptFormPlugin_4","mmc-mds-report",new Object[0]));
                    return false;
                }
            }else{
                Object photoplan= this.getModel().getValue("photoplan");
                if (photoplan==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请录入快照版本。","PlancompareRptFormPlugin_5","mmc-mds-report",new Object[0]));
                    return false;
                }
            }

        }
        // Both modes must also choose a period dimension, either "A" or "B".
        String comparetype= (String) this.getModel().getValue("comparetype");
        if (("A".equals(comparetype)==false)&&("B".equals(comparetype)==false)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择对比周期维度。","PlancompareRptFormPlugin_6","mmc-mds-report",new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Snapshot pickers list only snapshots with an entry whose verid is the chosen
        // photoplanvrds. With none chosen the filter takes 0L, so the picker opens and lists none.
        if ("photoplan1".equals(name)||"photoplan".equals(name)||"photoplan2".equals(name)) {
            DynamicObject value = (DynamicObject) getModel().getValue("photoplanvrds");
            QFilter qFilterLine = new QFilter("entryentity.verid","=",value==null?0L:value.getPkValue());
            ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
            indexParameter.getListFilterParameter().setFilter(qFilterLine);
        }
        if ("planvrds2".equals(name)||"planvrds1".equals(name)) {

            // Versions are limited to those with rows in t_mds_fcdatats. When that table yields no
            // version, no filter is set and the picker lists everything.
            Set<Long>ids=gethasverlst();
            if (ids==null||ids.isEmpty()){
                return;
            }
            QFilter qFilterLine = new QFilter("id","in",ids);
            ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
            indexParameter.getListFilterParameter().setFilter(qFilterLine);
        }

        if("materialid".equals(name)){

            // getmatidlst never returns an empty set, so the in filter always has a value. With no
            // matching rows it holds only 0L, and the list matches only id 0.
            Set<Long>lstmid=getmatidlst();
            QFilter qFilterLine = new QFilter("id","in",lstmid);
            ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
            indexParameter.getListFilterParameter().setFilter(qFilterLine);
        }

        if("configflter".equals(name)){

            // Same rule as for materials: getconfidlst always returns at least one id.
            Set<Long>lstmid=getconfidlst();
            QFilter qFilterLine = new QFilter("id","in",lstmid);
            ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
            indexParameter.getListFilterParameter().setFilter(qFilterLine);
        }

    }

    /**
     * Reads every ffcvrnnum from t_mds_fcdatats on route scm. The HashSet drops duplicates, so
     * each version appears once however many rows it has.
     */
    private Set<Long> gethasverlst() {
        String tsql=" select ffcvrnnum from t_mds_fcdatats ";

        // 查有计划数据的版本
        return DB.query(DBRoute.of("scm"), tsql, (ResultSet rs) -> {
            Set<Long> ret = new HashSet(100000);
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
    }

    /**
     * Collects the material ids found in the plan data of every version and snapshot currently
     * picked on the form, for the materialid picker filter. The t_mds_fcdatats tables are read
     * first, then the _kz tables for the chosen snapshots, and the two sets are merged.
     */
    private Set<Long> getmatidlst() {

        DynamicObject plan1= (DynamicObject)this.getModel().getValue("planvrds1");

        List<Object> params=new ArrayList<>(10);
        DynamicObject plan2= (DynamicObject)this.getModel().getValue("planvrds2");
        DynamicObject photoplanvrds= (DynamicObject)this.getModel().getValue("photoplanvrds");

        StringBuilder sb=new StringBuilder(" select b.fmaterialid  as fmatid from t_mds_fcdatats a inner join t_mds_fcdatatsentry b on a.fid=b.fid ");

        // 以 1=2 起始，已选版本以 or 条件追加
        sb.append("where 1=2 ");
        // Placeholders and params are appended in the same order, so their positions match. With
        // planvrds1 and photoplanvrds set and planvrds2 empty, the clause is where 1=2 or
        // a.ffcvrnnum=? or a.ffcvrnnum=? with params [planvrds1 pk, photoplanvrds pk]. With
        // nothing set it matches no row.
        if (plan1!=null){
            sb.append(" or a.ffcvrnnum=?");
            params.add(plan1.getPkValue());
        }

        if (plan2!=null){
            sb.append(" or a.ffcvrnnum=?");
            params.add(plan2.getPkValue());
        }

        // The snapshot version is also matched in the non-_kz tables, so its current materials are
        // offered along with the snapshot ones.
        if (photoplanvrds!=null){
            sb.append(" or a.ffcvrnnum=?");
            params.add(photoplanvrds.getPkValue());
        }

        sb.append(" group by b.fmaterialid ");
        Set<Long> ids = DB.query(DBRoute.of("scm"), sb.toString(), params.toArray(), (ResultSet rs) -> {
            Set<Long> ret = new HashSet(100000);
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });

        // The _kz query runs only when a snapshot version is chosen. params is rebuilt because
        // this is a separate statement.
        if (photoplanvrds!=null){
            sb=new StringBuilder(" select b.fmaterialid  as fmatid from t_mds_fcdatats_kz a inner join t_mds_fcdatatsentry_kz b on a.fid=b.fid ");

            sb.append("where 1=2 ");
            params=new ArrayList<>(10);
            DynamicObject photo1= (DynamicObject)this.getModel().getValue("photoplan1");
            DynamicObject photo2= (DynamicObject)this.getModel().getValue("photoplan2");
            DynamicObject photo= (DynamicObject)this.getModel().getValue("photoplan");
            Long verid=(Long)photoplanvrds.getPkValue();

            // Each chosen snapshot adds (ffcvrnnum = verid and fid = bkentryid).
            // getPhotoFidbyVerid gives 0 when the snapshot has no entry for verid, so that pair
            // then matches only rows whose fid is 0.
            if (photo1!=null){
                Long id1=PlanCompareHelper.getPhotoFidbyVerid(photo1,verid);
                sb.append(" or (a.ffcvrnnum=?");
                params.add(verid);

                sb.append(" and a.fid=? ");
                params.add(id1);
                sb.append(')');
            }

            if (photo2!=null){

                Long id2=PlanCompareHelper.getPhotoFidbyVerid(photo2,verid);
                sb.append(" or (a.ffcvrnnum=? ");
                params.add(verid);
                sb.append(" and a.fid=? ");
                params.add(id2);
                sb.append(')');
            }

            if (photo!=null){

                Long id=PlanCompareHelper.getPhotoFidbyVerid(photo,verid);
                sb.append(" or (a.ffcvrnnum=? ");
                params.add(verid);
                sb.append(" and a.fid=? ");
                params.add(id);
                sb.append(')');
            }
            sb.append(" group by b.fmaterialid ");
            Set<Long> ids2 = DB.query(DBRoute.of("scm"), sb.toString(), params.toArray(), (ResultSet rs) -> {
                Set<Long> ret = new HashSet(100000);
                while (rs.next()) {
                    ret.add(rs.getLong(1));
                }
                return ret;
            });
            // Snapshot materials are merged into the first set, so ids found by both queries
            // appear once.
            if (ids2!=null){
                ids.addAll(ids2);
            }
        }

        // An empty result becomes {0L}, keeping the caller's in filter non-empty.
        if (ids==null||ids.isEmpty()){
            ids=new HashSet<>(1);
            ids.add(0L);

        }

        return ids;
    }

    /**
     * Same two-step query as getmatidlst, but it collects fconfigid for the configflter picker.
     * The column keeps the alias fmatid, which does not matter because the value is read by
     * position.
     */
    private Set<Long> getconfidlst() {
        DynamicObject plan1= (DynamicObject)this.getModel().getValue("planvrds1");

        List<Object> params=new ArrayList<>(10);
        DynamicObject plan2= (DynamicObject)this.getModel().getValue("planvrds2");
        DynamicObject photoplanvrds= (DynamicObject)this.getModel().getValue("photoplanvrds");

        StringBuilder sb=new StringBuilder(" select b.fconfigid  as fmatid from t_mds_fcdatats a inner join t_mds_fcdatatsentry b on a.fid=b.fid ");

        // 以 1=2 起始，已选版本以 or 条件追加
        sb.append("where 1=2 ");
        if (plan1!=null){
            sb.append(" or a.ffcvrnnum=?");
            params.add(plan1.getPkValue());
        }

        if (plan2!=null){
            sb.append(" or a.ffcvrnnum=?");
            params.add(plan2.getPkValue());
        }

        if (photoplanvrds!=null){
            sb.append(" or a.ffcvrnnum=?");
            params.add(photoplanvrds.getPkValue());
        }

        sb.append(" group by b.fconfigid ");
        Set<Long> ids = DB.query(DBRoute.of("scm"), sb.toString(), params.toArray(), (ResultSet rs) -> {
            Set<Long> ret = new HashSet(100000);
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });

        // As above, the _kz tables are read only when photoplanvrds is set, with one (version,
        // fid) pair per chosen snapshot.
        if (photoplanvrds!=null){
            sb=new StringBuilder(" select b.fconfigid  as fmatid from t_mds_fcdatats_kz a inner join t_mds_fcdatatsentry_kz b on a.fid=b.fid ");

            sb.append("where 1=2 ");
            params=new ArrayList<>(10);
            DynamicObject photo1= (DynamicObject)this.getModel().getValue("photoplan1");
            DynamicObject photo2= (DynamicObject)this.getModel().getValue("photoplan2");
            DynamicObject photo= (DynamicObject)this.getModel().getValue("photoplan");
            Long verid=(Long)photoplanvrds.getPkValue();

            if (photo1!=null){
                Long id1=PlanCompareHelper.getPhotoFidbyVerid(photo1,verid);
                sb.append(" or (a.ffcvrnnum=?");
                params.add(verid);

                sb.append(" and a.fid=? ");
                params.add(id1);
                sb.append(')');
            }

            if (photo2!=null){

                Long id2=PlanCompareHelper.getPhotoFidbyVerid(photo2,verid);
                sb.append(" or (a.ffcvrnnum=? ");
                params.add(verid);
                sb.append(" and a.fid=? ");
                params.add(id2);
                sb.append(')');
            }

            if (photo!=null){

                Long id=PlanCompareHelper.getPhotoFidbyVerid(photo,verid);
                sb.append(" or (a.ffcvrnnum=? ");
                params.add(verid);
                sb.append(" and a.fid=? ");
                params.add(id);
                sb.append(')');
            }
            sb.append(" group by b.fconfigid ");
            Set<Long> ids2 = DB.query(DBRoute.of("scm"), sb.toString(), params.toArray(), (ResultSet rs) -> {
                Set<Long> ret = new HashSet(100000);
                while (rs.next()) {
                    ret.add(rs.getLong(1));
                }
                return ret;
            });
            if (ids2!=null){
                ids.addAll(ids2);
            }
        }

        // An empty result becomes {0L} for the same non-empty in filter.
        if (ids==null||ids.isEmpty()){
            ids=new HashSet<>(1);
            ids.add(0L);

        }

        return ids;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        List<String>lstfield=new ArrayList<>(10);
        lstfield.add("vertype1");
        lstfield.add("vertype2");
        lstfield.add("photovertype");
        lstfield.add("photoplanvrds");
        lstfield.add("chbhis");
        lstfield.add("radiogroupfield");
        lstfield.add("comparetype");
        // Only these controlling fields lead to clearing; a change to any other field returns at
        // once.
        if (lstfield.contains(fieldName)==false){
            return;
        }
        // Material and configuration are cleared before the unchanged-value check, since their
        // picker lists depend on all of these fields. So even setting a field to its current value
        // empties them.
        this.getModel().setValue("materialid",null);
        this.getModel().setValue("configflter",null);
        ChangeData[] changeDataArr = e.getChangeSet();
        ChangeData changeData =null;
        // Only the first ChangeData is examined.
        if(changeDataArr!=null){
            changeData= changeDataArr[0];
        }

        if (changeData!=null){
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // The early return needs both values non-null and equal. A change to or from null
            // always goes on to clear dependents.
            if (oldValue!=null&&newValue!=null){
                if (newValue.equals(oldValue)){
                    return;
                }
            }
        }

        // Each version type clears only its own version picker, whose list depends on it.
        if(fieldName.equalsIgnoreCase("vertype1")) {
            this.getModel().setValue("planvrds1",null);
        }
        if(fieldName.equalsIgnoreCase("vertype2")) {
            this.getModel().setValue("planvrds2",null);
        }
        // A new snapshot version type clears the snapshot version and all three snapshot pickers.
        if(fieldName.equalsIgnoreCase("photovertype")) {
            this.getModel().setValue("photoplanvrds",null);
            this.getModel().setValue("photoplan",null);
            this.getModel().setValue("photoplan1",null);
            this.getModel().setValue("photoplan2",null);
        }

        // Snapshots belong to photoplanvrds, and chbhis decides which snapshot fields are used, so
        // a change to either empties all three.
        if(fieldName.equalsIgnoreCase("photoplanvrds")||fieldName.equalsIgnoreCase("chbhis")) {
            this.getModel().setValue("photoplan",null);
            this.getModel().setValue("photoplan1",null);
            this.getModel().setValue("photoplan2",null);
        }
        // Switching mode clears every version and snapshot field of both modes.
        if(fieldName.equalsIgnoreCase("radiogroupfield")) {
            this.getModel().setValue("photoplanvrds",null);
            this.getModel().setValue("photoplan",null);
            this.getModel().setValue("photoplan1",null);
            this.getModel().setValue("photoplan2",null);
            this.getModel().setValue("planvrds2",null);
            this.getModel().setValue("planvrds1",null);
        }

        // A new period dimension clears both ends of the display date range.
        if(fieldName.equalsIgnoreCase("comparetype")) {
            this.getModel().setValue("showdaterange_enddate",null);
            this.getModel().setValue("showdaterange_startdate",null);
        }
    }
}
