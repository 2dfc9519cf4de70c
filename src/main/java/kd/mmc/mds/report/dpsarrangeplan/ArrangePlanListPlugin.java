/*
 * Builds a report dataset from mds_dpstable records with their weekly plan quantities, and shapes
 * the report's columns to match. query finds the table ids that match the filter and loads plan
 * material numbers, plan material organizations and weekly quantities per id into maps. It then
 * emits one row per table: fixed text columns first, then one decimal column per distinct week
 * date. The date list reaches getColumns through a thread-local and the product-family flag
 * through an instance field, so getColumns must run after query on the same thread and instance to
 * hide product-family columns and add one child column per date under the plan group.
 */
package kd.mmc.mds.report.dpsarrangeplan;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

public class ArrangePlanListPlugin extends AbstractReportListDataPlugin {
    private static final String KEY_MATERIEL = "materiel";
    /**
     * These formatters are shared statics. SimpleDateFormat is not thread-safe, so each use below
     * formats inside a block synchronized on the formatter itself.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat sdfss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set to true in query as soon as any fetched row has openproductfamily true, and never set
     * back to false; getColumns reads it to decide whether the pbom, mbom and baremargin columns
     * are kept.
     */
    private boolean openProductFamily = false;
    /**
     * Carries the distinct week-date keys from query to getColumns on the same thread; query
     * removes any stale value first and getColumns removes it after use.
     */
    private static ThreadLocal<List<String>> nodeSpanListThreadLocal = new ThreadLocal<>();
    /**
     * Columns read from the main table. planmaterialorg and planmaterialorgname are absent because
     * query fills them from the organization maps.
     */
    private static final String selectFields = "dpsarrangeset,id,lastupdatetime,user,openproductfamily,mitem,mitem.number,pbom,pbom.number,mbom,materieldps,weekdelivery,baseunit"
            + ",avastock,process,baremargin,weekdelivered,demandsend,displacement,waitdisplace,predisplace,monegap,mtwodemand,mtwopredisplace,mtwogap";
    /**
     * Order of the fixed leading report fields, all typed as strings. query relies on the first
     * fileds.length entries of the row meta matching this array index for index, with date columns
     * appended after them.
     */
    private static final String[] fileds = {"lastupdatetime", "user", "mitem", "pbom", "mbom", "materieldps","planmaterialorg",
            "planmaterialorgname","weekdelivery", "baseunit", "avastock", "process", "baremargin", "weekdelivered", "demandsend", "displacement", "waitdisplace",
            "predisplace", "monegap", "mtwodemand", "mtwopredisplace", "mtwogap"};
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Clears a list left by an earlier call, so an empty result cannot show old date columns.
        nodeSpanListThreadLocal.remove();
        FilterInfo filter = reportQueryParam.getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        // The incoming filter list is cleared and rebuilt, so only the arrangement-set and
        // material conditions apply to the id lookup.
        qFilters.clear();
        Long dpsarrangeset = filter.getLong("dpsarrangeset");
        qFilters.add(new QFilter("dpsarrangeset","=",dpsarrangeset));

        //按照参数中的物料条件过滤
        DynamicObjectCollection mulMateriel = filter.getDynamicObjectCollection(KEY_MATERIEL);
        if(mulMateriel!=null&&!mulMateriel.isEmpty()){
            // Selected materials are matched against mitem by their primary keys.
            Set<Object> mitemSet = mulMateriel.stream().map(materielObj -> materielObj.getPkValue()).collect(Collectors.toSet());
            qFilters.add(new QFilter("mitem","in",mitemSet));
        }

        //需求安排表Id集合
        Set<Long> idSet = new HashSet<>(16);
        // This first pass collects only the matching ids; every later query filters by this id
        // set.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mds_dpstable","id",qFilters.toArray(new QFilter[0]),"id");
        try{
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long id =row.getLong("id");
                idSet.add(id);
            }
        }finally {
            dataSet.close();
        }
        // With no ids, an empty dataset with no fields is returned and no date list is stored, so
        // getColumns adds no date columns.
        if(idSet.isEmpty()){
            RowMeta metas = new RowMeta(new Field[]{});
            Algo algo = Algo.create(getClass().getName());
            DataSetBuilder builder = algo.createDataSetBuilder(metas);
            return builder.build();
        }
        //字段集合
        ArrayList<Field> fieldList = new ArrayList<>(16);
        for(String fieldName : fileds){
            fieldList.add(new Field(fieldName,DateType.StringType,true));
        }
        //需求安排表-> 用于生产物料
        Map<Long,List<String>> planmaterialMap = new HashMap<>(16);
        getDpsPlanMaterialData(idSet, planmaterialMap);
        //需求安排表-> 计划物料组织编码、名称
        Map<Long,List<String>> planmaterialorgMap = new HashMap<>(16);
        Map<Long,List<String>> planmaterialorgNameMap = new HashMap<>(16);
        getPlanmaterialOrgData(idSet, planmaterialorgMap,planmaterialorgNameMap);
        //获取日期计划
        Map<Long,Map<String,BigDecimal>> weekMap = new HashMap<>(16);
        List<String> timeList = new ArrayList<>(16);
        getWeekPlanData(idSet,weekMap,timeList);
        // timeList arrives ascending by week date, so the decimal columns are appended in that
        // order; each column is named by its date string, which is also the key setGroupColumn
        // gives the matching report column.
        if (!timeList.isEmpty()){
            nodeSpanListThreadLocal.set(timeList);
            for (String date : timeList){
                fieldList.add(new Field(date,DateType.BigDecimalType,true));
            }
        }


        RowMeta metas = new RowMeta(fieldList.toArray(new Field[0]));
        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        Field[] field = metas.getFields();
        Object[] values = null;
        // Rows come out sorted by material number, and each one yields one report row.
        DataSet data = QueryServiceHelper.queryDataSet(getClass().getName(), "mds_dpstable",
                selectFields,new QFilter[]{new QFilter("id", "in", idSet)},"mitem.number");
        try {
            while (data.hasNext()) {
                // A fresh array is made per row; any slot that is not assigned stays null.
                values = new Object[fieldList.size()];
                Row row = data.next();
                Long id = row.getLong("id");
                Boolean openproductfamily = row.getBoolean("openproductfamily");
                //是否产品族
                if(openproductfamily&&!this.openProductFamily) {
                    this.openProductFamily = openproductfamily;
                }
                Long mitem = row.getLong("mitem");
                String mitemName =row.getString("mitem.number");
                Long pbom = row.getLong("pbom");
                String pbomName = row.getString("pbom.number");
                for(int i = 0 ; i < fileds.length;i++){
                    String name = field[i].getName();
                    //时间字段
                    if("lastupdatetime".equals(name)){
                        Date lastupdatetime = row.getDate(name);
                        if(lastupdatetime!=null){
                            synchronized (sdfss){
                                values[i] =sdfss.format(lastupdatetime);
                            }
                        }
                        //母件bom
                    }else if("mbom".equals(name)){
                        // mbom is filled only when a nonzero pbom exists: it shows the mitem id,
                        // or null when mitem equals pbom. With no pbom it stays null.
                        if(pbom!=null&&pbom.longValue()!=0L){
                            if(Objects.equals(mitem,pbom)){
                                values[i] = null;
                            }else{
                                values[i] = mitem;
                            }
                        }
                        //生产物料
                    }else if("materieldps".equals(name)){
                        // Without plan materials, this falls back to the pbom number when pbom is
                        // set, else the mitem number. One plan material shows its own number; two
                        // or more show the literal ALL.
                        List<String> list = planmaterialMap.get(id);
                        if(list==null||list.isEmpty()){
                            if(pbom!=null&&pbom.longValue()!=0L){
                                values[i] = pbomName;
                            }else{
                                values[i] = mitemName;
                            }
                        }else{
                            if(list.size()==1){
                                values[i] =list.get(0);
                            }else{
                                values[i] ="ALL";
                            }
                        }
                    } else if("planmaterialorg".equals(name)){
                        List<String> list = planmaterialorgMap.get(id);
                        if(list==null||list.isEmpty()){
                        }else{
                            // Blank numbers are dropped and the rest joined by commas; a joined
                            // text longer than 200 characters is cut to its first 200 and marked
                            // with three dots, so 230 characters become 203.
                            String numbers = list.stream().filter(item-> MDSUtils.isNotEmpty(item)).collect(Collectors.joining(","));
                            if(numbers != null && numbers.length()>200){
                                numbers = numbers.substring(0,200).concat("...");
                            }
                            values[i] =numbers;
                        }
                    }  else if("planmaterialorgname".equals(name)){
                        List<String> list = planmaterialorgNameMap.get(id);
                        if(list==null||list.isEmpty()){
                        }else{
                            // Uses the same joining and 200-character cut as the organization
                            // numbers.
                            String names = list.stream().filter(item-> MDSUtils.isNotEmpty(item)).collect(Collectors.joining(","));
                            if(names != null && names.length()>200){
                                names = names.substring(0,200).concat("...");
                            }
                            values[i] =names;
                        }
                    }
                    else{
                        // The remaining fixed fields are copied straight from the query row under
                        // the same name.
                        values[i] = row.get(name);
                    }
                    //周计划数量
                    for (int j=fileds.length;j<field.length;j++){
                        String weekField = field[j].getName();
                        Map<String, BigDecimal> map = weekMap.get(id);
                        if(map==null||map.isEmpty()){
                        }else{
                            BigDecimal qty = map.get(weekField);
                            if(qty == null){
                                values[j] = BigDecimal.ZERO;
                            }else{
                                values[j] = qty;
                            }
                        }
                    }
                }
                builder.append(values);
            }
        }finally {
            data.close();
        }

        return builder.build();
    }

    /**
     * Groups plan material numbers under each table id, in the order the query returns them. Ids
     * without entries get no key, which query treats as having no plan material.
     */
    private void getDpsPlanMaterialData(Set<Long> idSet, Map<Long, List<String>> planmaterialMap) {
        DataSet dataSetMaterial = QueryServiceHelper.queryDataSet(getClass().getName(), "mds_dpstable.dpsplanmaterial","id,fbasedataid,fbasedataid.number", new QFilter[]{new QFilter("id", "in", idSet)}, null );
        try{
            while (dataSetMaterial.hasNext()){
                Row row = dataSetMaterial.next();
                Long id = row.getLong("id");
                String number = row.getString("fbasedataid.number");
                if(!planmaterialMap.containsKey(id)){
                    List<String> list = new ArrayList<>(16);
                    list.add(number);
                    planmaterialMap.put(id,list);
                } else{
                    List<String> list = planmaterialMap.get(id);
                    list.add(number);
                }
            }
        }finally {
            dataSetMaterial.close();
        }
    }


    /**
     * Builds two parallel per-id lists, the numbers and the names of plan material organizations,
     * from the same id-sorted rows, so both lists of an id hold their entries in the same order.
     */
    private void getPlanmaterialOrgData(Set<Long> idSet, Map<Long, List<String>> planmaterialorgMap,Map<Long, List<String>> planmaterialorgNameMap) {
        DataSet dataSetMaterialOrg = QueryServiceHelper.queryDataSet(getClass().getName(), "mds_dpstable.dpsplanmaterialorg","id,fbasedataid,fbasedataid.number,fbasedataid.name", new QFilter[]{new QFilter("id", "in", idSet)}, "id" );
        try{
            while (dataSetMaterialOrg.hasNext()){
                Row row = dataSetMaterialOrg.next();
                Long id = row.getLong("id");
                String number = row.getString("fbasedataid.number");
                String name =row.getString("fbasedataid.name");
                if(!planmaterialorgMap.containsKey(id)){
                    List<String> list = new ArrayList<>(16);
                    list.add(number);
                    planmaterialorgMap.put(id,list);
                } else{
                    List<String> list = planmaterialorgMap.get(id);
                    list.add(number);
                }
                if(!planmaterialorgNameMap.containsKey(id)){
                    List<String> list = new ArrayList<>(16);
                    list.add(name);
                    planmaterialorgNameMap.put(id,list);
                } else{
                    List<String> list = planmaterialorgNameMap.get(id);
                    list.add(name);
                }
            }
        }finally {
            dataSetMaterialOrg.close();
        }
    }

    /**
     * Sums weekly plan quantities per table id and formatted date, and adds each distinct date
     * once to timeList. Because rows are sorted by week date and a date is appended only the first
     * time it is seen, timeList ends up ascending.
     */
    private void getWeekPlanData(Set<Long> idSet, Map<Long, Map<String, BigDecimal>> weekMap, List<String> timeList) {
        /*entryentity.weekplan  周计划数量,
        entryentity.weekdate          周日期*/
        DataSet weekPlanDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mds_dpstable","id,entryentity,entryentity.weekplan,entryentity.weekdate", new QFilter[]{new QFilter("id", "in", idSet)}, "entryentity.weekdate");
        try{
            while (weekPlanDataSet.hasNext()){
                Row row = weekPlanDataSet.next();
                Long id = row.getLong("id");
                Date weekdate = row.getDate("entryentity.weekdate");
                BigDecimal weekplan = row.getBigDecimal("entryentity.weekplan");
                // A missing quantity counts as zero, so the date still gets a column and a zero
                // cell.
                if(weekplan == null){
                    weekplan=BigDecimal.ZERO;
                }
                // Entries without a date are skipped entirely and add no column.
                if (weekdate!=null){
                    // The day-only format merges entries with different times on the same day into
                    // one key.
                    String date ="";
                    synchronized (sdf){
                        date = sdf.format(weekdate);
                    }
                    if(!timeList.contains(date)){
                        timeList.add(date);
                    }
                    if(!weekMap.containsKey(id)){
                        Map<String,BigDecimal> map = new HashMap<>(16);
                        map.put(date,weekplan);
                        weekMap.put(id,map);
                    }else {
                        Map<String, BigDecimal> map = weekMap.get(id);
                        // Several entries of one table on the same day add up; quantities 3 and 4
                        // give 7 under that date key.
                        if(!map.containsKey(date)){
                            map.put(date,weekplan);
                        }else {
                            BigDecimal qty = map.get(date);
                            if(qty==null){
                                qty=BigDecimal.ZERO;
                            }
                            map.put(date,qty.add(weekplan));
                        }
                    }
                }

            }
        }finally {
            weekPlanDataSet.close();
        }
    }

    /**
     * 是否产品族控制列显隐
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Depends on query having already run on this instance and thread; otherwise the flag is
        // still false and no date list is present.
        List<AbstractReportColumn> cols = super.getColumns(columns);
        // When no row is a product-family row, plain report columns keyed pbom, mbom and
        // baremargin are removed; column groups are not matched by this check.
        if (!this.openProductFamily) {
            List<String> list = Arrays.asList("pbom", "mbom","baremargin");
            cols.removeIf(col -> col instanceof ReportColumn && list.contains(((ReportColumn) col).getFieldKey()));
        }
        //添加维度列
        List<String> resultList = nodeSpanListThreadLocal.get();
        if(resultList!=null&&!resultList.isEmpty()){
            for (int i = 0; i < cols.size(); i++) {
                if(cols.get(i) instanceof ReportColumnGroup){
                    ReportColumnGroup group = (ReportColumnGroup)cols.get(i);
                    String key = group.getFieldKey();
                    if("groupplan".equals(key)){
                        setGroupColumn(resultList, group);
                    }
                }
            }
        }
        // Cleared after use, so a later call on the same thread starts without these dates.
        nodeSpanListThreadLocal.remove();
        return cols;
    }


    /**
     * Each added column uses the date string as both caption and field key, so it binds to the
     * decimal dataset field of the same name. Values show as quantities in the row's baseunit,
     * with zeros displayed, right-aligned in a 100px column.
     */
    private void setGroupColumn(List<String> resultList, ReportColumnGroup group) {
        for(String date:resultList){
            ReportColumn qty = new ReportColumn();
            qty.setCaption(new LocaleString(date));
            qty.setWidth(new LocaleString("100px"));
            qty.setFieldKey(date);
            qty.setFieldType("qty");
            qty.setMeasureUnitField("baseunit");
            qty.setZeroShow(true);
            qty.setHideSingleColumnRow(false);
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign("right");
            qty.setStyle(style);
            group.getChildren().add(qty);
        }
    }
}
