/*
 * Produces the rows and the dynamic columns of a report over snapshot quantities. query narrows
 * material master data by product hierarchy and material, reads snapshot header and entry rows
 * with their 150 quantity columns through raw SQL, and attaches the demand type and material
 * attributes by joins. It then pivots each row's quantity columns into one column per target date,
 * taken from the snapshot's date entries. For a non-empty show type other than "material", the
 * rows are then summed per plan, version, demand type and the chosen product level. The date
 * column list passes from query to getColumns through a thread-local, so getColumns needs query to
 * have run first on the same thread, and it clears the list afterwards.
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
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;

/**
 * 计划快照报表数据查询
 */
public class FastFhotoReportListPlugin extends AbstractReportListDataPlugin {

	/**
	 * Database route for both raw SQL reads: the snapshot query in query and the date-entry query
	 * in getTargetdateAndQtyrelations.
	 */
	private static final DBRoute pur = new DBRoute("pur");

	/** 快照日期开始日期 */
	private static final String KEY_FASTPHOTOVER_STARTDATE = "fastphotover_startdate";
	/** 快照日期结束日期 */
	private static final String KEY_FASTPHOTOVER_ENDDATE = "fastphotover_enddate";
	/** 产品线过滤 */
	private static final String KEY_PRODUCTLINE = "productline_s";
	/** 产品族过滤 */
	private static final String KEY_PRODUCTFAMILY = "productfamily_s";
	/** 产品系列过滤 */
	private static final String KEY_PRODUCTSERIES = "productseries_s";
	/** 产品型号过滤 */
	private static final String KEY_PRODUCTMODEL = "productmodel_s";
	/** 物料 */
	private static final String KEY_MATERIAL = "material";
	/** 需求类型 */
	private static final String KEY_REQUIRETYPE = "requiretype";
	/** 版本号 */
	private static final String KEY_VERNUMBER = "vernumber";
	/** 展示类型 */
	private static final String KEY_SHOWTYPE = "showtype";
	/** 产品线 */
	private static final String KEY_LINE = "line";
	/** 产品域 */
	private static final String KEY_FIELD = "field";
	/** 产品族 */
	private static final String KEY_FAMILY = "family";
	/** 产品系列 */
	private static final String KEY_SERIES = "series";
	/** 产品型号 */
	private static final String KEY_MODEL = "model";

	/**
	 * Base output field names after the material join; getExtFieldsAlias excludes these, so an
	 * extension alias never repeats a base field.
	 */
	private static final String[] fileds_init = { "planid", "ffcvrnnum", "requiretype", "fmaterialid", "number",
			"productline", "productfamily", "productseries", "productmodel" };
	/**
	 * Instance copy that query widens with extension aliases; the contains check there keeps a
	 * repeated call on the same instance from adding an alias twice.
	 */
	private String[] fileds = fileds_init;
	/**
	 * All 150 entry quantity columns are read for every snapshot row; buildData later picks one by
	 * prefixing "f" to a date entry's field key, so key "qty12" reads fqty12.
	 */
	private static String[] qtycolumns = { "fqty150", "fqty149", "fqty148", "fqty147", "fqty146", "fqty145", "fqty144",
			"fqty143", "fqty142", "fqty141", "fqty140", "fqty139", "fqty138", "fqty137", "fqty136", "fqty135",
			"fqty134", "fqty133", "fqty132", "fqty131", "fqty130", "fqty129", "fqty128", "fqty127", "fqty126",
			"fqty125", "fqty124", "fqty123", "fqty122", "fqty121", "fqty120", "fqty119", "fqty118", "fqty117",
			"fqty116", "fqty115", "fqty114", "fqty113", "fqty112", "fqty111", "fqty110", "fqty109", "fqty108",
			"fqty107", "fqty106", "fqty105", "fqty104", "fqty103", "fqty102", "fqty101", "fqty100", "fqty99", "fqty98",
			"fqty97", "fqty96", "fqty95", "fqty94", "fqty93", "fqty92", "fqty91", "fqty90", "fqty89", "fqty88",
			"fqty87", "fqty86", "fqty85", "fqty84", "fqty83", "fqty82", "fqty81", "fqty80", "fqty79", "fqty78",
			"fqty77", "fqty76", "fqty75", "fqty74", "fqty73", "fqty72", "fqty71", "fqty70", "fqty69", "fqty68",
			"fqty67", "fqty66", "fqty65", "fqty64", "fqty63", "fqty62", "fqty61", "fqty60", "fqty59", "fqty58",
			"fqty57", "fqty56", "fqty55", "fqty54", "fqty53", "fqty52", "fqty51", "fqty50", "fqty49", "fqty48",
			"fqty47", "fqty46", "fqty45", "fqty44", "fqty43", "fqty42", "fqty41", "fqty40", "fqty39", "fqty38",
			"fqty37", "fqty36", "fqty35", "fqty34", "fqty33", "fqty32", "fqty31", "fqty30", "fqty29", "fqty28",
			"fqty27", "fqty26", "fqty25", "fqty24", "fqty23", "fqty22", "fqty21", "fqty20", "fqty19", "fqty18",
			"fqty17", "fqty16", "fqty15", "fqty14", "fqty13", "fqty12", "fqty11", "fqty10", "fqty9", "fqty8", "fqty7",
			"fqty6", "fqty5", "fqty4", "fqty3", "fqty2", "fqty1" };
	/**
	 * Carries the ascending list of yyyy_MM_dd date column names from getTargetdateAndQtyrelations
	 * to buildDataAndGroup and getColumns within one thread.
	 */
	private static final ThreadLocal<List<String>> threadLocalList = new ThreadLocal<List<String>>();

	/**
	 * The steps must run in this order: filters, material query, snapshot query, demand-type and
	 * material joins, date mapping, pivot, then optional grouping; each step reads columns named
	 * by the ones before it.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {// NOSONAR

		FilterInfo filterInfo = param.getFilter();

		// The built-in filters are cleared because every condition is applied by hand below,
		// either as material QFilters or inside the SQL text.
		List<QFilter> qFilters = filterInfo.getQFilters();
		qFilters.clear();
		// 快照日期开始日期
		Date startdate = filterInfo.getDate(KEY_FASTPHOTOVER_STARTDATE);
		// 快照日期结束日期
		Date enddate = filterInfo.getDate(KEY_FASTPHOTOVER_ENDDATE);
		// 物料
		DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection(KEY_MATERIAL);
		// Comma-joined primary keys, or null when nothing is selected, in which case no material
		// condition goes into the SQL.
		String materialIds = getIds(materials);
		// 版本号
		DynamicObjectCollection vernumbers = filterInfo.getDynamicObjectCollection(KEY_VERNUMBER);
		String vernumbersIds = getIds(vernumbers);
		// 需求类型
		DynamicObject requiretype = filterInfo.getDynamicObject(KEY_REQUIRETYPE);
		// 物料主数据qFilter
		List<QFilter> list = new ArrayList<QFilter>(16);
		// 产品线
		DynamicObjectCollection productlines = filterInfo.getDynamicObjectCollection(KEY_PRODUCTLINE);
		// Each hierarchy level adds an "in" filter only when at least one value is chosen; with no
		// choices at all, the material query is unfiltered.
		Set<Object> linesIdSet = getIdSet(productlines);
		if (linesIdSet != null && !linesIdSet.isEmpty()) {
			QFilter qFilter = new QFilter("productline", "in", linesIdSet);
			list.add(qFilter);
		}
		// 产品族
		DynamicObjectCollection productfamilys = filterInfo.getDynamicObjectCollection(KEY_PRODUCTFAMILY);
		Set<Object> familysIdSet = getIdSet(productfamilys);
		if (familysIdSet != null && !familysIdSet.isEmpty()) {
			QFilter qFilter = new QFilter("productfamily", "in", familysIdSet);
			list.add(qFilter);
		}
		// 产品系列
		DynamicObjectCollection productseries = filterInfo.getDynamicObjectCollection(KEY_PRODUCTSERIES);
		Set<Object> seriesIdSet = getIdSet(productseries);
		if (seriesIdSet != null && !seriesIdSet.isEmpty()) {
			QFilter qFilter = new QFilter("productseries", "in", seriesIdSet);
			list.add(qFilter);
		}
		// 产品型号
		DynamicObjectCollection productmodels = filterInfo.getDynamicObjectCollection(KEY_PRODUCTMODEL);
		Set<Object> offeringIdSet = getIdSet(productmodels);
		if (offeringIdSet != null && !offeringIdSet.isEmpty()) {
			list.add(new QFilter("productmodel", "in", offeringIdSet));
		}
		// 物料
		Set<Object> matSet = getIdSet(materials);
		if (matSet != null && !matSet.isEmpty()) {
			list.add(new QFilter("id", "in", matSet));
		}
		// 拼接自定义显示字段
		List<String> extFieldsAlias = getExtFieldsAlias();
		// Extension aliases are appended once to the output field list so that the material join
		// keeps them.
		if (extFieldsAlias != null && extFieldsAlias.size() > 0) {
			List<String> filedsList = new ArrayList<>(Arrays.asList(fileds));
			for (String filedAlias : extFieldsAlias) {
				if (!filedsList.contains(filedAlias)) {
					filedsList.add(filedAlias);
				}
			}
			fileds = filedsList.toArray(new String[0]);
		}
		// 查询物料信息
		String selectFields = "id, number,productline,productfamily,productseries,productmodel ";
		// Material master rows supply number and product hierarchy; because they are inner-joined
		// later on fmaterialid, snapshot rows whose material fails these filters drop out.
		DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
				selectFields, list.toArray(new QFilter[] {}), "");
		// 查询快照数据快照id、产品版本号、需求日期、物料、需求数量
		StringBuilder columns = new StringBuilder();
		// Builds "ent.fqty150,ent.fqty149,...,ent.fqty1," with a trailing comma after each column;
		// the fixed select list below closes it.
		for (int i = 0; i < qtycolumns.length; i++) {
			columns.append("ent.");
			columns.append(qtycolumns[i]);
			columns.append(',');
		}
		// 拼接自定义显示字段
		if (extFieldsAlias != null && extFieldsAlias.size() > 0) {
			for (String filedAlias : extFieldsAlias) {
				columns.append("ent.");
				columns.append(filedAlias);
				columns.append(',');
			}
		}

		// fdtype is read only to join demand types and is removed from the output right after.
		String kzfields = "fc.fid as planid, fc.ffcvrnnum, ent.fmaterialid, vrds.fdtype as fdtype ";
		columns.append(kzfields);
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(columns);
		sb.append("from t_mds_fcdatats_kz fc ");
		sb.append("join t_mds_fcdatatsentry_kz ent ");
		sb.append("on ent.fid=fc.fid ");
		sb.append("join t_mds_vrds vrds ");
		// Only versions whose fvertype is '0' are kept.
		sb.append("on vrds.fid=fc.ffcvrnnum and vrds.fvertype='0' ");
		sb.append("where 1=1 ");
		if (StringUtils.isNotEmpty(materialIds)) {
			sb.append(" and ent.fmaterialid in (");
			sb.append(materialIds);
			sb.append(')');
		}
		if (StringUtils.isNotEmpty(vernumbersIds)) {
			sb.append(" and fc.ffcvrnnum in (");
			sb.append(vernumbersIds);
			sb.append(')');
		}

		Object[] params = null;
		// The date range applies only when both ends are given. Snapshot ids start with the day as
		// yyyyMMdd and end in three digits, so start day D and end day E become ids D001 to E999,
		// covering every snapshot of both days.
		if (startdate != null && enddate != null) {
			// 日期类型转成快照id( yyyyMMdd001开始，结束日期为 yyyyMMdd999)
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String startStr = sdf.format(startdate).concat("001");
			String endStr = sdf.format(enddate).concat("999");
			// If either string is not numeric, no range is added and params stays null.
			if (StringUtils.isNumeric(startStr) && StringUtils.isNumeric(endStr)) {
				Long start = Long.parseLong(startStr);
				Long end = Long.parseLong(endStr);
				sb.append(" and fc.fid >= (?) ");
				sb.append(" and fc.fid <= (?) ");
				params = new Object[] { start, end };
			}
		}
		// params is null when no date range applies, which matches a statement with no
		// placeholders.
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), pur, sb.toString(), params);
		// 查mds_dmtp，根据需求类型id过滤
		DataSet requireTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mds_dmtp", "id", null,
				null);

		// Every snapshot column except fdtype passes through; the left join adds requiretype,
		// which stays null when no demand type matches fdtype.
		String[] leftFields = Arrays.stream(dataSet.getRowMeta().getFieldNames()).filter(v -> !"fdtype".equalsIgnoreCase(v)).toArray(String[]::new);
		String[] rightFields = new String[] { "id as requiretype" };
		dataSet = dataSet.leftJoin(requireTypeDataSet)
		.on("fdtype", "id")
		.select(leftFields, rightFields)
		.finish();

		// 根据物料主数据把计划快照的字段补上，部分字段是自定义字段
		if (requiretype != null) {
			// With a demand type chosen, rows whose joined requiretype differs are removed, and so
			// are rows where it is null.
			Map<String, Object> filterParamMap = new HashMap<>(2);
			filterParamMap.put("requireTypeId", requiretype.getPkValue());
			dataSet = dataSet.where("requiretype = requireTypeId", filterParamMap);
		}
		// Inner join to the filtered materials on fmaterialid = id.
		JoinDataSet joinDataSet = dataSet.join(materialDataSet);
		joinDataSet = joinDataSet.on("fmaterialid", "id");
		joinDataSet = joinDataSet.select(qtycolumns, fileds);
		DataSet dataSetFinish = joinDataSet.finish();
		// Copies fmaterialid under the name materialid, which buildData reads.
		dataSetFinish = dataSetFinish.addField("fmaterialid", "materialid");
		// createFields returns the fixed and extension fields; getTargetdateAndQtyrelations then
		// appends one field per target date to this same list.
		ArrayList<Field> fields = createFields(dataSetFinish.getRowMeta());
		// 展示类型
		String showtype = filterInfo.getString(KEY_SHOWTYPE);
		Map<Long, Map<String, String>> dateentryMap = getTargetdateAndQtyrelations(dataSetFinish, fields);

		// buildData needs fields to hold the date columns already, so it must follow
		// getTargetdateAndQtyrelations.
		DataSet dataSetResult = buildData(dataSetFinish, fields, dateentryMap);

		// Show type "material" returns the pivoted rows as they are; any other value goes through
		// grouping.
		if ("material".equals(showtype)) {
			// 物料
			return dataSetResult == null ? null : dataSetResult.orderBy(new String[] { "planid asc" });
		} else {
			// 聚合分组
			DataSet dataSetGroupResult = buildDataAndGroup(dataSetResult, fields, showtype);
			return dataSetGroupResult == null ? null : dataSetGroupResult.orderBy(new String[] { "planid asc" });
		}
	}

	/**
	 * Extension aliases for type "0", minus those already among the base fields.
	 */
	private List<String> getExtFieldsAlias() {
		List<String> asList = Arrays.asList(fileds_init);
		List<String> deskFieldsAlias = PlanDataFieldsSetter.getNewFieldsAlias("0");
		return deskFieldsAlias.stream().filter((o) -> !asList.contains(o)).collect(Collectors.toList());
	}

	/**
	 * Maps each extension alias to the field name used for its output column.
	 */
	private Map<String, String> getExtAliasRelFields() {
		return PlanDataFieldsSetter.getExtAliasRelFields("0");
	}

	/**
	 * buildData fills values by position, so the order matters: these nine fixed fields first,
	 * then extension fields in getExtFieldsAlias order, then the date fields appended later. Each
	 * extension field takes its data type from the joined row meta under its alias, and its name
	 * from the alias map.
	 */
	private ArrayList<Field> createFields(RowMeta rowMeta) {
		ArrayList<Field> fields = new ArrayList<Field>(16);

		fields.add(new Field("planid", DateType.LongType, true));
		fields.add(new Field("materialid", DateType.LongType, true));
		fields.add(new Field("number", DateType.StringType, true));
		fields.add(new Field("ffcvrnnum", DateType.LongType, true));
		fields.add(new Field("requiretype", DateType.LongType, true));
		fields.add(new Field("productmodel", DateType.LongType, true));
		fields.add(new Field("productseries", DateType.LongType, true));
		fields.add(new Field("productfamily", DateType.LongType, true));
		fields.add(new Field("productline", DateType.LongType, true));
		// 拼接自定义显示字段
		List<String> extFieldsAlias = getExtFieldsAlias();
		Map<String, String> aliasRelFields = getExtAliasRelFields();
		for (String filed : extFieldsAlias) {
			String filedName = aliasRelFields.get(filed);
			fields.add(new Field(filedName, rowMeta.getField(filed).getDataType(), true));
		}
		return fields;
	}

	/**
	 * 聚合分组
	 * 
	 * @param dataSet
	 * @return DataSet
	 */
	private DataSet buildDataAndGroup(DataSet dataSet, ArrayList<Field> fields, String showtype) {
		// 除了Material,数量属性需要汇总
		if (dataSet == null || fields == null) {
			return null;
		}
		// An empty show type returns the rows ungrouped.
		if (StringUtils.isEmpty(showtype)) {
			return dataSet;
		}
		// planid, version and demand type are always grouping keys.
		List<String> group = new ArrayList<String>(16);
		group.add("planid");
		group.add("ffcvrnnum");
		group.add("requiretype");
		// Date columns to sum; null when no date entries were found, in which case only the keys
		// are kept.
		List<String> dateList = threadLocalList.get();
		// 逐级贯穿：较细的层级同时按其上级层级分组
		switch (showtype) {
		// The cases fall through, so "model" groups by model, series, family and line; "series" by
		// series, family and line; "family" by family and line; "line" by line alone. Any other
		// value, such as "field", groups by the three base keys only.
		case KEY_MODEL:
			group.add("productmodel");
		case KEY_SERIES:
			group.add("productseries");
		case KEY_FAMILY:
			group.add("productfamily");
		case KEY_LINE:
			group.add("productline");
			break;
		default:
			break;
		}
		// 按展示类型分组
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(group.toArray(new String[] {}));
		if (dateList != null) {
			for (String dateField : dateList) {
				groupbyDataSet = groupbyDataSet.sum(dateField);
			}
		}
		dataSet = groupbyDataSet.finish();
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		List<String> asList = Arrays.asList(fieldNames);
		// Columns lost by grouping, such as materialid, number, finer product levels and extension
		// fields, are added back as the constant text 'ALL', so every expected column is still
		// present.
		for (Field field : fields) {
			if (!asList.contains(field.getName())) {
				dataSet = dataSet.addField("'ALL'", field.getName());
			}
		}
		return dataSet;
	}

	/**
	 * Pivots each snapshot row into the layout of fields: fixed values, extension values, then one
	 * quantity per target date. Returns null if any input is null.
	 */
	private DataSet buildData(DataSet dataSet, ArrayList<Field> fields, Map<Long, Map<String, String>> dateentryMap) {
		if (dataSet == null || fields == null || dateentryMap == null) {
			return null;
		}
		RowMeta metas = new RowMeta(fields.toArray(new Field[] {}));
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder builder = algo.createDataSetBuilder(metas);
		Object[] values = null;
		Field[] field = metas.getFields();
		// 拼接自定义显示字段
		List<String> extFieldsAlias = getExtFieldsAlias();
		for (Row row : dataSet.copy()) {
			int n = 0;
			values = new Object[fields.size()];

			Long planid = row.getLong("planid");
			Long materialid = row.getLong("materialid");
			String material = row.getString("number");
			Long fcvrnnum = row.getLong("ffcvrnnum");
			Long requiretype = row.getLong("requiretype");
			Long productmodel = row.getLong("productmodel");
			Long productseries = row.getLong("productseries");
			Long productfamily = row.getLong("productfamily");
			Long productline = row.getLong("productline");

			values[n] = planid;
			n++;
			values[n] = materialid;
			n++;
			values[n] = material;
			n++;
			values[n] = fcvrnnum;
			n++;
			values[n] = requiretype;
			n++;
			values[n] = productmodel;
			n++;
			values[n] = productseries;
			n++;
			values[n] = productfamily;
			n++;
			values[n] = productline;

			// Extension values are read as strings, in the same order createFields added their
			// fields.
			if (extFieldsAlias != null && extFieldsAlias.size() > 0) {
				for (String filedAlias : extFieldsAlias) {
					n++;
					values[n] = row.getString(filedAlias);
				}
			}

			// A row whose plan has no qty date entries is skipped entirely rather than emitted
			// with zeros.
			Map<String, String> map = dateentryMap.get(planid);
			if (map == null || map.isEmpty()) {
				continue;
			}
			// n now points at the first date column, just after the last fixed or extension value.
			n++;
			for (int i = n; i < field.length; i++) {
				String name = field[i].getName();
				String value = map.get(name);
				if (StringUtils.isNotEmpty(value)) {
					// The date entry's field key names the quantity column: key "qty3" reads
					// fqty3.
					BigDecimal qty = row.getBigDecimal("f".concat(value));
					if (qty == null) {
						qty = BigDecimal.ZERO;
					}
					// stripTrailingZeros drops surplus scale, so 12.500 becomes 12.5 and 4.000
					// becomes 4; a null quantity becomes 0.
					values[i] = new BigDecimal(qty.stripTrailingZeros().toPlainString());
				} else {
					// A date that this plan has no entry for, but another plan has, shows as 0.
					values[i] = BigDecimal.ZERO;
				}
			}
			builder.append(values);
		}
		return builder.build();
	}

	/**
	 * 获取目标时间和数量字段的映射
	 * 
	 * @param dataSet  计划快照
	 * @param fields
	 * @return
	 */
	private Map<Long, Map<String, String>> getTargetdateAndQtyrelations(DataSet dataSet, ArrayList<Field> fields) {

		// planid values are collected as strings so they can be joined into the IN list below.
		Set<String> idSet = new HashSet<String>(16);
		for (Row row : dataSet.copy()) {
			String planid = row.getString("planid");
			idSet.add(planid);
		}
		// key:planid value: 子实体（key:targetdate，value:fieldkey）
		Map<Long, Map<String, String>> dateentryMap = new HashMap<Long, Map<String, String>>(16);
		// Cleared first so that a previous run's list never survives when no plan rows are found.
		threadLocalList.remove();
		if (!idSet.isEmpty()) {
			String ids = idSet.stream().collect(Collectors.joining(","));
			StringBuilder sql = new StringBuilder();
			sql.append("select t.fid, t.ffieldkey, t.ftargetdate ");
			sql.append("from t_mds_dateentry_kz t ");
			sql.append("where t.fid in (");
			sql.append(ids);
			sql.append(')');
			// Ordering by ascending target date makes dateList, and with it the date fields and
			// report columns, chronological.
			DataSet dateentrySet = DB.queryDataSet(this.getClass().getName(), pur, sql.toString())
					.orderBy(new String[] { "ftargetdate asc" });
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
			List<String> dateList = new ArrayList<String>(16);
			for (Row entryRow : dateentrySet) {
				Long id = entryRow.getLong("fid");
				String fieldkey = entryRow.getString("ffieldkey");
				Date targetdate = entryRow.getDate("ftargetdate");
				// Only entries with a date and a field key containing "qty" count.
				if (targetdate == null || StringUtils.isEmpty(fieldkey) || !fieldkey.contains("qty")) {
					continue;
				}
				String target = sdf.format(targetdate);
				// Each distinct date adds one BigDecimal field named yyyy_MM_dd to the caller's
				// fields list, once across all plans.
				if (!dateList.contains(target)) {
					fields.add(new Field(target, DateType.BigDecimalType, true));
					dateList.add(target);
				}
				// planid maps to date → field key; if a plan has two entries for the same date,
				// the one read later replaces the earlier.
				if (!dateentryMap.containsKey(id)) {
					// 子实体
					Map<String, String> map = new HashMap<String, String>();
					map.put(target, fieldkey);
					dateentryMap.put(id, map);
				} else {
					Map<String, String> map = dateentryMap.get(id);
					map.put(target, fieldkey);
				}
			}
			// Set only when some plan was found; otherwise the thread-local stays empty.
			threadLocalList.set(dateList);
		}
		return dateentryMap;
	}

	/**
	 * Appends the dynamic date columns, grouped by month, after the base columns.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> cols = super.getColumns(columns);
		ReportColumnGroup colg = null;
		List<AbstractReportColumn> children = null;
		ColumnStyle columnStyle = new ColumnStyle();
		columnStyle.setTextAlign("center");
		// 动态列
		List<String> datelist = threadLocalList.get();
		Set<String> ymSet = new HashSet<String>(16);
		if (datelist != null && !datelist.isEmpty()) {
			for (String date : datelist) {
				if (StringUtils.isEmpty(date)) {
					continue;
				}
				// The first seven characters, yyyy_MM, key the month group.
				String yearAndMonth = date.substring(0, 7);
				// A new month closes the open group and starts another; because dates arrive
				// sorted, each month's dates are contiguous and land in one group.
				if (!ymSet.contains(yearAndMonth)) {
					if (colg != null) {
						setColumnGroupCaption(colg);
						cols.add(colg);
					}
					// 列组
					colg = new ReportColumnGroup();
					colg.setFieldKey(yearAndMonth);
					colg.setCaption(new LocaleString(yearAndMonth));
					colg.setTextAlign("center");
					colg.setMerge(false);
					children = colg.getChildren();
				}
				ReportColumn planvds = new ReportColumn();
				// The caption shows the date with hyphens, while the field key keeps underscores
				// to match the data column name.
				planvds.setCaption(new LocaleString(date.replaceAll("_", "-")));
				planvds.setWidth(new LocaleString("100px"));
				planvds.setFieldKey(date);
				planvds.setFieldType("text");
				planvds.setScale(0);
				planvds.setStyle(columnStyle);
				planvds.setHyperlink(false);
				planvds.setZeroShow(true);
				if (children != null) {
					children.add(planvds);
				}
				ymSet.add(yearAndMonth);
			}
			// The last open group is added here, because the loop only adds a group when the next
			// month begins.
			if (colg != null) {
				setColumnGroupCaption(colg);
				cols.add(colg);
			}
		}
		// Removed after use so that a later call on the same thread sees no stale dates.
		threadLocalList.remove();
		return cols;
	}
	 
	
	/**
	 * 如果下级列只有1个，则统一上级列的标题
	 * @param colg
	 */
	private void setColumnGroupCaption(ReportColumnGroup colg) {
		if(colg == null) {
			return;
		}
		List<AbstractReportColumn> children = colg.getChildren();
		if(children != null) {
			int size = children.size();
			// A month holding a single date takes that date's caption, so a lone column captioned
			// yyyy-MM-dd gives its group the same caption.
			if(size == 1) {
				colg.setCaption(children.get(0).getCaption());
			}
		}
	}

	/**
	 * 获取非空id
	 * 
	 * @param DynamicObjectCollection
	 * @return Set
	 */
	private Set<Object> getIdSet(DynamicObjectCollection dynamicObjectCollection) {
		// 为空处理
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
			// Returns null rather than an empty set; callers check for both.
			return null;
		}
		// Duplicate keys collapse in the set.
		return dynamicObjectCollection.stream().map(DataEntityBase::getPkValue).collect(
				Collectors.toSet());
	}
	
	
	/**
	 * 获取id拼接字符串
	 * 
	 * @param DynamicObjectCollection
	 * @return String
	 */
	private String getIds(DynamicObjectCollection dynamicObjectCollection) {
		// 为空处理
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
			// Returns null, not an empty string, so callers skip the SQL condition through
			// isNotEmpty.
			return null;
		}
		// Keys are joined by commas and placed directly inside an SQL IN list; for example, keys
		// 101 and 102 give "101,102".
		return dynamicObjectCollection.stream().map(p -> p.getPkValue().toString()).collect(
				Collectors.joining(","));
	}
}
