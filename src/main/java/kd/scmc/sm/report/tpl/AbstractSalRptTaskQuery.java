/*
 * Serves report data either directly through the subclass's `queryResult` or from a background
 * task. `excuteTask` saves a `sm_reporttask` record with status A, then hands a reflectively built
 * runnable to the SCMC thread pool. When the custom parameter `querymodel` is "history", `query`
 * finds the newest finished task with the same report view, condition string and creator. It then
 * asks a fresh runnable for that task's result, or returns a column-only empty set. The condition
 * string is built from the filter values of `getConditionKey`, so storing and lookup must produce
 * identical text.
 */
package kd.scmc.sm.report.tpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.report.thread.SalReportTaskRunnable;

/**
 * 可转后台任务的报表查询：直接查询，或记录报表任务（sm_reporttask）并在线程中计算，
 * 中间结果按任务保存；querymodel 为 history 时返回同条件最近完成的任务结果。
 */
public abstract class AbstractSalRptTaskQuery {

	/**
	 * Status codes A, B and C are written by excuteTask and SalReportTaskRunnable.run and matched
	 * by getLatestTask.
	 */
	public static final String TASK_ENTITY = "sm_reporttask";
	/** 任务状态：计算中、已完成、失败 */
	public static final String STATUS_RUNNING = "A";
	public static final String STATUS_FINISHED = "B";
	public static final String STATUS_FAILED = "C";

	/** 中间结果实体 */
	public abstract String getMidResultEntity();

	/** 报表标识 */
	public abstract String getReportView();

	/** 结果列 */
	public abstract String getResultSelector();

	/** 结果排序列 */
	public abstract String getResultSort(ReportQueryParam queryParam);

	/** 区分任务的检索条件 */
	protected abstract List<String> getConditionKey(ReportQueryParam queryParam);

	/** 任务计算类（SalReportTaskRunnable 的子类） */
	public abstract String getTaskRunningClass();

	/** 直接查询；需要时转为后台任务并返回空结果 */
	public abstract DataSet queryResult(ReportQueryParam queryParam, Object arg) throws Throwable;

	/**
	 * 报表取数入口
	 */
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		// Any other value, including an absent one, falls through to queryResult.
		if ("history".equals(queryParam.getCustomParam().get("querymodel"))) {
			DynamicObject task = getLatestTask(queryParam);
			if (task == null) {
				return getEmptyResult();
			}
			// The argument object is null here, unlike in excuteTask, so buildResult for a history
			// lookup cannot rely on it.
			return initRunnable(queryParam, task, null).buildResult();
		}
		return queryResult(queryParam, selectedObj);
	}

	/**
	 * 只有结果列的空结果
	 */
	public DataSet getEmptyResult() {
		// The filter 1=-1 matches no row, giving a DataSet with the result columns and no data.
		return QueryServiceHelper.queryDataSet(getClass().getName(), getMidResultEntity(), getResultSelector(),
				new QFilter[] { QFilter.of("1=-1") }, null);
	}

	/**
	 * 记录报表任务并在线程中计算
	 *
	 * @param argObj 交给任务的参数（如出库单ID列表）
	 */
	public void excuteTask(ReportQueryParam queryParam, Object argObj) {
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
		// The id is generated before saving so the runnable and its saved results can refer to it.
		task.set("id", DB.genGlobalLongId());
		task.set("reportview", getReportView());
		// Stored as text so getLatestTask can later find the task by plain string equality.
		task.set("condition", getConditionValue(queryParam));
		task.set("taskstatus", STATUS_RUNNING);
		task.set("creator", RequestContext.get().getCurrUserId());
		task.set("createtime", new Date());
		// Saved with status A before the thread starts; run later overwrites the status and saves
		// the same object again.
		saveTask(task);
		SalReportTaskRunnable runnable = initRunnable(queryParam, task, argObj);
		SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG).execute(runnable);
	}

	/**
	 * 创建任务计算类的实例
	 */
	public SalReportTaskRunnable initRunnable(ReportQueryParam queryParam, DynamicObject reportTask, Object argObj) {
		SalReportTaskRunnable runnable;
		try {
			// Needs a no-argument constructor that reflection may call; a missing class or
			// constructor becomes a KDBizException, while a class that is not a
			// SalReportTaskRunnable fails the cast instead.
			runnable = (SalReportTaskRunnable) Class.forName(getTaskRunningClass()).getDeclaredConstructor()
					.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(e.getMessage());
		}
		runnable.init(this, queryParam, reportTask);
		return runnable;
	}

	public static void saveTask(DynamicObject task) {
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(TASK_ENTITY), new Object[] { task });
	}

	/**
	 * 当前用户同一报表、同一检索条件下最近完成的任务
	 */
	protected DynamicObject getLatestTask(ReportQueryParam queryParam) {
		// Four conditions together: same report, same condition text, status B only, and created
		// by the current user.
		QFilter filter = new QFilter("reportview", "=", getReportView());
		filter.and(new QFilter("condition", "=", getConditionValue(queryParam)));
		filter.and(new QFilter("taskstatus", "=", STATUS_FINISHED));
		filter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
		// Sorted by createtime descending, so the loop returns the first row, which is the newest
		// task; try-with-resources closes the DataSet on that return.
		try (DataSet tasks = QueryServiceHelper.queryDataSet(getClass().getName(), TASK_ENTITY, "id,createtime",
				new QFilter[] { filter }, "createtime desc")) {
			for (Row row : tasks) {
				return BusinessDataServiceHelper.loadSingle(row.getLong("id"), TASK_ENTITY);
			}
		}
		// No matching task; query then returns getEmptyResult.
		return null;
	}

	/**
	 * 检索条件的值：key=value，以分号分隔；基础资料取主键，日期取 yyyy-MM-dd
	 */
	protected String getConditionValue(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		List<String> values = new ArrayList<>();
		for (String key : getConditionKey(queryParam)) {
			// Example: keys org and materials, org a DynamicObject with pk 101, materials a
			// collection with pks 4001 and 4002, give "org=101;materials=4001,4002"; key order
			// follows getConditionKey, and a different order gives text that no longer matches.
			values.add(key + "=" + toText(filterInfo.getValue(key)));
		}
		return String.join(";", values);
	}

	private static String toText(Object value) {
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Date) {
			// Only the day is kept, so two times on the same day give the same condition text.
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		}
		if (value instanceof Collection) {
			List<String> texts = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				texts.add(toText(item));
			}
			return String.join(",", texts);
		}
		// A null filter value becomes "null".
		return String.valueOf(value);
	}
}
