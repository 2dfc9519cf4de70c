/*
 * Builds a report of historical plan-data snapshots in which each row is one material entry of one
 * snapshot version, with its product hierarchy, editing metadata, quantities spread over dated
 * columns and a total. query reads the filter, loads matching materials through the ORM and
 * snapshot header and entry rows through hand-built SQL, joins them, and derives one date column
 * for each distinct target date found in the date-entry table for the returned versions.
 * getTargetdateAndQtyrelations appends those date columns to the field list that createFields
 * started. It also leaves the ordered date list in a thread-local, which getColumns reads
 * afterwards to build month column groups and then clears. The projection list is an instance
 * field that grows with an optional color property and extra aliases, and it is kept across calls.
 */
package kd.mmc.mds.report.fastphotoreport;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.entity.MdsPlanDataRptConst;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * query supplies the rows and getColumns adds the dynamic date columns, so getColumns only finds
 * dates when query ran before it on the same thread.
 */
public class MdsPlanHistoryDataRptListPlugin extends AbstractReportListDataPlugin {


    /**
     * Material entity metadata, checked repeatedly for an optional hihn_color property; when that
     * property exists it adds a selected field, an output value and a report column.
     */
    private MainEntityType materialType = EntityMetadataCache.getDataEntityType("bd_material");
    /**
     * Base projection of the joined data set, and also the reference list that getExtFieldsAlias
     * subtracts from, so an alias already listed here is never treated as an extra field.
     */
    private static final String[] fileds_init = new String[]{"fpversion", "ffcvrnnum", "fmaterialid", "number", "name", "fbaseunitid",
            "offeringcode.id", "offeringcode.group", "offeringcode.group.category", "offeringcode.group.parent",
            "offeringcode.group.parent.parent", "offeringcode.group.parent.parent.parent", "offeringcode.group.parent.parent.parent.parent",
            "fprodorg", "fofferingedit", "flevel1edit", "fmdsuser",
            "fremark", "fspdt", "fedituser", "feditcreatedate", "fentrymodifier", "feditdate",
    };
    /**
     * Working projection that starts as the base list and grows in query; the contains checks
     * there keep repeated queries on the same instance from adding a field twice.
     */
    private String[] fileds = fileds_init;

    /**
     * 150 quantity columns, from fqty150 down to fqty1; a date-entry field key names one of them
     * without the leading f, for example key qty12 is read as column fqty12 in buildData.
     */
    private String[] qtycolumns = new String[]{"fqty150", "fqty149", "fqty148", "fqty147", "fqty146", "fqty145", "fqty144", "fqty143", "fqty142", "fqty141",
            "fqty140", "fqty139", "fqty138", "fqty137", "fqty136", "fqty135", "fqty134", "fqty133", "fqty132", "fqty131",
            "fqty130", "fqty129", "fqty128", "fqty127", "fqty126", "fqty125", "fqty124", "fqty123", "fqty122", "fqty121",
            "fqty120", "fqty119", "fqty118", "fqty117", "fqty116", "fqty115", "fqty114", "fqty113", "fqty112", "fqty111",
            "fqty110", "fqty109", "fqty108", "fqty107", "fqty106", "fqty105", "fqty104", "fqty103", "fqty102", "fqty101",
            "fqty100", "fqty99", "fqty98", "fqty97", "fqty96", "fqty95", "fqty94", "fqty93", "fqty92", "fqty91",
            "fqty90", "fqty89", "fqty88", "fqty87", "fqty86", "fqty85", "fqty84", "fqty83", "fqty82", "fqty81",
            "fqty80", "fqty79", "fqty78", "fqty77", "fqty76", "fqty75", "fqty74", "fqty73", "fqty72", "fqty71",
            "fqty70", "fqty69", "fqty68", "fqty67", "fqty66", "fqty65", "fqty64", "fqty63", "fqty62", "fqty61",
            "fqty60", "fqty59", "fqty58", "fqty57", "fqty56", "fqty55", "fqty54", "fqty53", "fqty52", "fqty51",
            "fqty50", "fqty49", "fqty48", "fqty47", "fqty46", "fqty45", "fqty44", "fqty43", "fqty42", "fqty41",
            "fqty40", "fqty39", "fqty38", "fqty37", "fqty36", "fqty35", "fqty34", "fqty33", "fqty32", "fqty31",
            "fqty30", "fqty29", "fqty28", "fqty27", "fqty26", "fqty25", "fqty24", "fqty23", "fqty22", "fqty21",
            "fqty20", "fqty19", "fqty18", "fqty17", "fqty16", "fqty15", "fqty14", "fqty13", "fqty12", "fqty11",
            "fqty10", "fqty9", "fqty8", "fqty7", "fqty6", "fqty5", "fqty4", "fqty3", "fqty2", "fqty1"};

    /**
     * Carries the ascending list of distinct target dates from query to getColumns on the same
     * thread; getTargetdateAndQtyrelations clears and sets it, and getColumns reads and removes
     * it.
     */
    private static final ThreadLocal<List<String>> threadLocalList = new ThreadLocal<>();

    @Override
    public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        List<QFilter> qFilters = filterInfo.getQFilters();
        // Empties the filter's QFilter list; all conditions are built below from the named filter
        // values instead.
        qFilters.clear();
        Date startdate = filterInfo.getDate("fastphotoversion_starttime");
        Date enddate = filterInfo.getDate("fastphotoversion_endtime");

        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materialplan");
        // Comma-joined primary keys, or null when nothing is selected, in which case the material
        // condition is left out of the SQL.
        String materialIds = getIds(materials);

        //fc.ffcvrnnum -> fid of t_mds_vrds
        DynamicObjectCollection vernumbers = filterInfo.getDynamicObjectCollection("fcvrnnum");
        String vernumbersIds = getIds(vernumbers);

        List<QFilter> list = new ArrayList<>(16);
        DynamicObjectCollection inputperson = filterInfo.getDynamicObjectCollection("inputperson");
        String inputpersonIds = getIds(inputperson);

        // The same material selection as a set drives the ORM filter on bd_material; with no
        // selection every material is loaded and the later inner join narrows them.
        Set<Object> matSet = getIdSet(materials);
        if (matSet != null && !matSet.isEmpty()) {
            list.add(new QFilter("id", "in", matSet));
        }
        // Offering group chain up to five ancestors deep; buildData reads these levels to fill the
        // product hierarchy columns.
        String selectFields = "id, number,name, offeringcode.id, offeringcode.group, offeringcode.group.category," +
                " offeringcode.group.parent, offeringcode.group.parent.parent, offeringcode.group.parent.parent.parent," +
                "offeringcode.group.parent.parent.parent.parent";

        // When the material entity has hihn_color, the field is selected from bd_material and put
        // first in the projection, at most once per instance.
        if (materialType.getProperty("hihn_color") != null) {
            selectFields = selectFields + "," + "hihn_color";
            List<String> filedsList = Arrays.asList(fileds);
            if (!filedsList.contains("hihn_color")) {
                List<String> asList = new ArrayList<>(fileds.length+1);
                asList.add("hihn_color");
                asList.addAll(filedsList);
                fileds = asList.toArray(new String[0]);
            }
        }

        // Extra aliases configured for type 1 are appended to the projection and, further down, to
        // the SQL column list with the ent prefix.
        List<String> extFieldsAlias = getExtFieldsAlias();
        if (extFieldsAlias !=null && extFieldsAlias.size() > 0){
            List<String> filedsList = new ArrayList<>(Arrays.asList(fileds));
            for(String filedAlias : extFieldsAlias){
                if(!filedsList.contains(filedAlias)){
                    filedsList.add(filedAlias);
                }
            }
            fileds = filedsList.toArray(new String[0]);
        }

        // Comma-separated snapshot version ids entered as text; only numeric parts are used.
        String fastphotover = filterInfo.getString("fastphotoverions");

        //material dataset
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                selectFields, list.toArray(new QFilter[0]), "");


        //fc-data-dataset
        StringBuilder columns = new StringBuilder();
        // Every quantity column is followed by a comma, so the fixed field list appended next must
        // come directly after.
        for (int i = 0; i < qtycolumns.length; i++) {
            columns.append("ent.");
            columns.append(qtycolumns[i]);
            columns.append(',');
        }
        if (extFieldsAlias != null && extFieldsAlias.size()>0){
            for(String filedAlias : extFieldsAlias){
                columns.append("ent.");
                columns.append(filedAlias);
                columns.append(',');
            }
        }
        // The header id is exposed as fpversion; fdtype is used only for the require-type join and
        // is dropped there.
        String kzfields = "fc.fid as fpversion , fc.ffcvrnnum,ent.fbaseunitid,ent.fmaterialid,ent.fprodorg,ent.fofferingedit,ent.flevel1edit,ent.fmdsuser,ent.fremark,ent.fspdt,ent.fedituser,ent.feditcreatedate,ent.fentrymodifier,ent.feditdate, vrds.fdtype as fdtype ";
        columns.append(kzfields);
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(columns);
        sb.append("from t_mds_fcdatats_kz fc ");

        sb.append("join t_mds_fcdatatsentry_kz ent ");
        sb.append("on ent.fid=fc.fid ");

        sb.append("left join t_mds_vrds vrds ");
        sb.append("on vrds.fid=fc.ffcvrnnum ");
        sb.append("where 1=1 ");
        // This condition on the version table excludes entries with no version record or with
        // another version type, despite the left join.
        sb.append("and vrds.fvertype='1' ");

        if (MDSUtils.isNotBlank(materialIds)) {
            sb.append(" and ent.fmaterialid in (");
            sb.append(materialIds);
            sb.append(')');
        }
        if (MDSUtils.isNotBlank(vernumbersIds)) {
            sb.append(" and fc.ffcvrnnum in (");
            sb.append(vernumbersIds);
            sb.append(')');
        }
        if (MDSUtils.isNotBlank(fastphotover)) {
            // only numeric version ids may reach the SQL text
            String fastphotoverIds = Arrays.stream(fastphotover.split(",")).map(String::trim)
                    .filter(v -> StringUtils.isNotEmpty(v) && StringUtils.isNumeric(v))
                    .collect(Collectors.joining(","));
            if (MDSUtils.isNotBlank(fastphotoverIds)) {
                sb.append(" and fc.fid in (");
                sb.append(fastphotoverIds);
                sb.append(')');
            } else {
                // When the text held no numeric id at all, the query returns no rows instead of
                // ignoring the filter.
                sb.append(" and 1=0 ");
            }
        }
        if (MDSUtils.isNotBlank(inputpersonIds)) {
            sb.append(" and ent.fedituser in (");
            sb.append(inputpersonIds);
            sb.append(')');
        }
        Object[] params = null;
        // Both dates are needed and a single one is ignored. Each date is formatted as eight
        // yyyyMMdd digits with 001 appended for the start and 999 for the end, giving eleven-digit
        // bounds for the header id.
        if (startdate != null && enddate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String startStr = sdf.format(startdate).concat("001");
            String endStr = sdf.format(enddate).concat("999");
            if (StringUtils.isNumeric(startStr) && StringUtils.isNumeric(endStr)) {
                Long start = Long.valueOf(startStr);
                Long end = Long.valueOf(endStr);
                // The bounds go in as bound parameters, not as SQL text.
                sb.append(" and fc.fid >= (?) ");
                sb.append(" and fc.fid <= (?) ");
                params = new Object[]{start, end};
            }
        }

        // params stays null when no full date range was given.
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), MdsPlanDataRptConst.pur, sb.toString(), params);
        DataSet requireTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mds_dmtp", "id", null, null);
        // Every column except fdtype is kept and the mds_dmtp id is added as requiretype; an
        // fdtype with no matching type leaves requiretype null.
        String[] leftFields = Arrays.stream(dataSet.getRowMeta().getFieldNames()).filter(v -> !"fdtype".equalsIgnoreCase(v)).toArray(String[]::new);
        String[] rightFields = new String[]{"id as requiretype"};

        dataSet = dataSet.leftJoin(requireTypeDataSet).on("fdtype", "id").select(leftFields, rightFields).finish();

        // Inner join on material id, so entries whose material is not among the loaded bd_material
        // rows drop out.
        JoinDataSet joinDataSet = dataSet.join(materialDataSet);
        joinDataSet.on("fmaterialid", "id");
        joinDataSet.select(fileds, qtycolumns);
        DataSet dataSetFinish = joinDataSet.finish();
        // createFields must run before getTargetdateAndQtyrelations, which appends date columns
        // after summary, so buildData sees the fixed fields, then summary, then dates in ascending
        // order.
        ArrayList<Field> fields = createFields(dataSetFinish.getRowMeta());
        Map<Long, Map<String, String>> dateentryMap = getTargetdateAndQtyrelations(dataSetFinish, fields);

        DataSet dataSetResult = buildData(dataSetFinish, fields, dateentryMap);
        // Newest versions first; null only when buildData received a null input.
        return dataSetResult == null ? null : dataSetResult.orderBy(new String[]{"fpversion desc"});
    }

    /**
     * Aliases configured for type 1 minus those already in the base projection; query, buildData
     * and createFields all call it, so they see the same list in the same order.
     */
    private List<String> getExtFieldsAlias(){
        List<String> asList = Arrays.asList(fileds_init);
        List<String> deskFieldsAlias = PlanDataFieldsSetter.getNewFieldsAlias("1");
        return deskFieldsAlias.stream().filter(o -> !asList.contains(o)).collect(Collectors.toList());
    }

    /**
     * Maps each extra alias to the field name that createFields gives its output column.
     */
    private Map<String,String> getExtAliasRelFields(){
        return PlanDataFieldsSetter.getExtAliasRelFields("1");
    }

    /**
     * Writes one output row per joined row, filling values by position in the order createFields
     * declares; a change to one method needs the same change in the other.
     */
    private DataSet buildData(DataSet dataSet, ArrayList<Field> fields, Map<Long, Map<String, String>> dateentryMap) {

        if ((dataSet != null) && (fields != null) && (dateentryMap != null)) {
            RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
            Algo algo = Algo.create(this.getClass().getName());
            DataSetBuilder builder = algo.createDataSetBuilder(metas);
            int n;
            Object[] values = null;
            Field[] field = metas.getFields();
            List<String> extFieldsAlias = getExtFieldsAlias();
            // Iterates a copy, leaving dataSet itself unread.
            for (Row row : dataSet.copy()) {
                n = 0;
                values = new Object[fields.size()];
                Long fpversion = row.getLong("fpversion");
                Long materialid = row.getLong("fmaterialid");
                String materialName = row.getString("name");
                Long fcvrnnum = row.getLong("ffcvrnnum");
                Long baseunit = row.getLong("fbaseunitid");
                Long offeringId = row.getLong("offeringcode.id");
                String category = row.getString("offeringcode.group.category");
                Long level4 = row.getLong("offeringcode.group");
                Long level3 = row.getLong("offeringcode.group.parent");
                Long level2 = row.getLong("offeringcode.group.parent.parent");
                Long level1 = row.getLong("offeringcode.group.parent.parent.parent");
                Long BG = row.getLong("offeringcode.group.parent.parent.parent.parent");

                Long fprodorg = row.getLong("fprodorg");
                String fofferingedit = row.getString("fofferingedit");
                String flevel1edit = row.getString("flevel1edit");
                Long fmdsuser = row.getLong("fmdsuser");
                String fspdt = row.getString("fspdt");
                Long fedituser = row.getLong("fedituser");
                Date feditcreatedate = row.getDate("feditcreatedate");
                Long fentrymodifier = row.getLong("fentrymodifier");
                Date feditdate = row.getDate("feditdate");
                String fremark = row.getString("fremark");

                // Indexes 0 to 5 line up with fpversion, fcvrnnumlist, material, materialname,
                // unit and offering.
                values[n] = fpversion;
                ++n;
                values[n] = fcvrnnum;
                ++n;
                values[n] = materialid;
                ++n;
                values[n] = materialName;
                ++n;
                values[n] = baseunit;
                ++n;
                values[n] = offeringId;

                // The hierarchy is shifted by how deep the offering's own group sits. A Product
                // Series group fills all five slots from the top ancestor down, and each later
                // category starts one level lower; for Product Line, productgroup gets the group's
                // parent, level1 gets the group itself, and levels 2 to 4 stay null. Any other
                // category leaves all five null.
                Long value0 = null, value1 = null, value2 = null, value3 = null, value4 = null;
                if ("Product Series".equals(category)) {
                    value0 = BG;
                    value1 = level1;
                    value2 = level2;
                    value3 = level3;
                    value4 = level4;
                } else if ("Product Family".equals(category)) {
                    value0 = level1;
                    value1 = level2;
                    value2 = level3;
                    value3 = level4;
                } else if ("Product Area".equals(category)) {
                    value0 = level2;
                    value1 = level3;
                    value2 = level4;
                } else if ("Product Line".equals(category)) {
                    value0 = level3;
                    value1 = level4;
                } else if ("Consumers BUnit BG".equals(category)) {
                    value0 = level4;
                }
                ++n;
                values[n] = value0;
                ++n;
                values[n] = value1;
                ++n;
                values[n] = value2;
                ++n;
                values[n] = value3;
                ++n;
                values[n] = value4;

                // Indexes 11 to 20; level1edit comes before offeringedit to match the column order
                // in createFields.
                ++n;
                values[n] = fprodorg;
                ++n;
                values[n] = flevel1edit;
                ++n;
                values[n] = fofferingedit;
                ++n;
                values[n] = fmdsuser;
                ++n;
                values[n] = fspdt;
                ++n;
                values[n] = fedituser;
                ++n;
                values[n] = feditcreatedate;
                ++n;
                values[n] = fentrymodifier;
                ++n;
                values[n] = feditdate;
                ++n;
                values[n] = fremark;

                // Same condition as in createFields, so the color slot exists exactly when its
                // field does.
                if (materialType.getProperty("hihn_color") != null) {
                    String color = row.getString("hihn_color");
                    ++n;
                    values[n] = color;
                }
                // Extra values are read as strings in alias order, matching the extra fields
                // createFields appends.
                if (extFieldsAlias !=null && extFieldsAlias.size() > 0) {
                    for (String filedAlias : extFieldsAlias) {
                        ++n;
                        values[n] = row.getString(filedAlias);
                    }
                }

                // summaryNum reserves the slot for the total, which is only known after the date
                // loop.
                ++n;
                int summaryNum = n;
                BigDecimal summary = BigDecimal.ZERO;
                // Rows whose version has no date entry with a target date and a qty key are not
                // appended at all.
                Map<String, String> map = dateentryMap.get(fpversion);
                if (map != null && !map.isEmpty()) {
                    // Date columns start right after summary. Each column name is a yyyy-MM-dd
                    // date looked up in this version's map to get a quantity key, e.g. key qty3
                    // reads fqty3. A null quantity counts as zero, and a date this version does
                    // not use gets zero.
                    ++n;
                    for (int i = n; i < field.length; ++i) {
                        String name = field[i].getName();
                        String value = map.get(name);
                        if (StringUtils.isNotEmpty(value)) {
                            BigDecimal qty = row.getBigDecimal("f".concat(value));
                            if (qty == null) {
                                qty = BigDecimal.ZERO;
                            }
                            values[i] = qty;
                            summary = summary.add(qty);
                        } else {
                            values[i] = BigDecimal.ZERO;
                        }
                    }
                    values[summaryNum] = summary;
                    builder.append(values);
                }
            }
            // The built set is empty when no row had date entries.
            return builder.build();
        }
        return null;
    }

    /**
     * Declares the 21 fixed output fields, the optional color field, extra fields named through
     * the alias map and typed like the joined column, and then summary; date columns are appended
     * later by getTargetdateAndQtyrelations.
     */
    private ArrayList<Field> createFields(RowMeta rowMeta) {
        ArrayList<Field> fields = new ArrayList<>(16);
        fields.add(new Field("fpversion", DateType.StringType, true));
        fields.add(new Field("fcvrnnumlist", DateType.LongType, true));
        fields.add(new Field("material", DateType.StringType, true));
        fields.add(new Field("materialname", DateType.StringType, true));
        fields.add(new Field("unit", DateType.LongType, true));
        fields.add(new Field("offering", DateType.LongType, true));
        fields.add(new Field("productgroup", DateType.LongType, true));
        fields.add(new Field("level1", DateType.LongType, true));
        fields.add(new Field("level2", DateType.LongType, true));
        fields.add(new Field("level3", DateType.LongType, true));
        fields.add(new Field("level4", DateType.LongType, true));
        fields.add(new Field("prodorg", DateType.LongType, true));
        fields.add(new Field("level1edit", DateType.StringType, true));
        fields.add(new Field("offeringedit", DateType.StringType, true));
        fields.add(new Field("mdsuser", DateType.LongType, true));
        fields.add(new Field("SPDT", DateType.StringType, true));
        fields.add(new Field("edituser", DateType.LongType, true));
        fields.add(new Field("editcreatedate", DateType.DateType, true));
        fields.add(new Field("entrymodifier", DateType.LongType, true));
        fields.add(new Field("editdate", DateType.DateType, true));
        fields.add(new Field("remark", DateType.StringType, true));
        if (materialType.getProperty("hihn_color") != null) {
            fields.add(new Field("hihn_color", DateType.StringType, true));
        }

        List<String> extFieldsAlias = getExtFieldsAlias();
        Map<String, String> aliasRelFields = getExtAliasRelFields();
        for (String filed : extFieldsAlias){
            String filedName = aliasRelFields.get(filed);
            // The alias must exist as a column in the joined set, since its data type is taken
            // from there.
            fields.add(new Field(filedName, rowMeta.getField(filed).getDataType(), true));
        }

        fields.add(new Field("summary", DateType.BigDecimalType, true));
        return fields;
    }

    /**
     *  获取字段目标日期集合
     * @param dataSet 计划数据单据分录数据SET
     * @param fields 动态字段集合
     * @return  返回字段目标日期集合
     */
    private Map<Long, Map<String, String>> getTargetdateAndQtyrelations(DataSet dataSet, ArrayList<Field> fields) {
        // Distinct header ids of the joined rows, as text, become the id list of the date-entry
        // query.
        Set<String> idSet = new HashSet<>(16);
        for (Row row : dataSet.copy()) {
            String fpversion = row.getString("fpversion");
            idSet.add(fpversion);
        }
        Map<Long, Map<String, String>> dateentryMap = new HashMap<>(16);
        // Cleared first, so that when there are no rows getColumns finds no dates from an earlier
        // query on this thread.
        threadLocalList.remove();
        if (!idSet.isEmpty()) {
            String ids = idSet.stream().collect(Collectors.joining(","));
            StringBuilder sql = new StringBuilder();
            sql.append("select t.fid, t.ffieldkey, t.ftargetdate ");
            sql.append("from t_mds_dateentry_kz t ");
            sql.append("where t.fid in (");
            sql.append(ids);
            sql.append(')');

            // Sorted ascending by target date, so the date columns and the list handed to
            // getColumns are in date order.
            DataSet dateentrySet = DB.queryDataSet(this.getClass().getName(), MdsPlanDataRptConst.pur, sql.toString())
                    .orderBy(new String[] {"ftargetdate asc"});
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            List<String> dateList = new ArrayList<>(16);
            for (Row entryRow : dateentrySet) {
                Long id = entryRow.getLong("fid");
                String fieldkey = entryRow.getString("ffieldkey");
                Date targetdate = entryRow.getDate("ftargetdate");
                // Only entries with a target date and a key containing qty count; any other entry
                // adds neither a column nor a mapping.
                if ((targetdate != null) && MDSUtils.isNotEmpty(fieldkey) && fieldkey.contains("qty")) {
                    String target = sdf.format(targetdate);
                    // One column per distinct date across all versions; two versions that plan for
                    // the same day share one column.
                    if (!dateList.contains(target)) {
                        fields.add(new Field(target, DateType.BigDecimalType, true));
                        dateList.add(target);
                    }
                    // Per version, the map goes from date to quantity key; a second key for the
                    // same version and date overwrites the first.
                    if(!dateentryMap.containsKey(id)){
                        Map<String, String> map=new HashMap<>();
                        map.put(target, fieldkey);
                        dateentryMap.put(id,map);
                        continue;
                    }

                    Map<String, String> map = dateentryMap.get(id);
                    map.put(target, fieldkey);
                }
            }
            // Set only when at least one version was found; otherwise the earlier remove leaves it
            // empty.
            threadLocalList.set(dateList);
        }
        return dateentryMap;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);

        ReportColumnGroup colg = null;
        List<AbstractReportColumn> children = null;

        // The color column goes second to last: the last column from the parent is replaced by it
        // and then added back at the end.
        if (materialType.getProperty("hihn_color") != null) {
            AbstractReportColumn summaryReportColumn = cols.get(cols.size() - 1);
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setFieldKey(materialType.getProperty("hihn_color").getName());
            reportColumn.setCaption(materialType.getProperty("hihn_color").getDisplayName());
            reportColumn.setFieldType("text");
            cols.set(cols.size() - 1, reportColumn);
            cols.add(summaryReportColumn);
        }

        // 设置日期数量列居中
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("center");

        // Null when query did not run on this thread or found no versions.
        List<String> datelist = threadLocalList.get();
        Set<String> ymSet = new HashSet<>(16);
        if ((datelist != null) && !datelist.isEmpty()) {
            for (String date : datelist) {
                if (StringUtils.isEmpty(date)) {
                    continue;
                }
                // Dates are yyyy-MM-dd, so the first seven characters give the month. Because the
                // list is in date order, each month's dates are consecutive and one group collects
                // them; that group is closed and added when a new month appears.
                String yearAndMonth = date.substring(0, 7);
                if (!ymSet.contains(yearAndMonth)) {
                    if (colg != null) {
                        this.setColumnGroupCaption(colg);
                        cols.add(colg);
                    }
                    colg = new ReportColumnGroup();
                    colg.setFieldKey(yearAndMonth);
                    colg.setCaption(new LocaleString(yearAndMonth));
                    colg.setTextAlign("center");
                    colg.setMerge(false);
                    children = colg.getChildren();
                }
                ReportColumn planvds = new ReportColumn();
                planvds.setCaption(new LocaleString(date));
                planvds.setWidth(new LocaleString("200px"));
                planvds.setFieldKey(date);
                planvds.setFieldType("qty");
                // Each date column shows its quantity with scale 0, uses the unit field for its
                // measure unit and shows zeros.
                planvds.setMeasureUnitField("unit");

                planvds.setScale(0);
                planvds.setStyle(columnStyle);
                planvds.setHyperlink(false);
                planvds.setZeroShow(true);
                if (children != null) {
                    children.add(planvds);
                }
                ymSet.add(yearAndMonth);
            }
            // The last open group is added after the loop, since no later month closes it.
            if (colg != null) {
                this.setColumnGroupCaption(colg);
                cols.add(colg);
            }
        }
        // Removed so the dates do not carry over to another request handled on the same thread.
        threadLocalList.remove();
        return cols;
    }

    /**
     * A group holding a single date takes that date as its caption instead of the month.
     */
    private void setColumnGroupCaption(ReportColumnGroup colg) {
        if (colg == null) {
            return;
        }
        List<AbstractReportColumn> children = colg.getChildren();
        if (children != null) {
            int size = children.size();
            if (size == 1) {
                colg.setCaption(children.get(0).getCaption());
            }
        }
    }

    /**
     * Comma-joined primary keys as text, for the SQL built in query; null for a null or empty
     * collection.
     */
    private String getIds(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            return dynamicObjectCollection.stream().map(p -> p.getPkValue().toString())
                    .collect(Collectors.joining(","));
        }
        return null;
    }

    /**
     * Primary keys as a set for an ORM in-filter; null for a null or empty collection.
     */
    private Set<Object> getIdSet(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            return dynamicObjectCollection.stream().map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
        }
        return null;
    }
}
