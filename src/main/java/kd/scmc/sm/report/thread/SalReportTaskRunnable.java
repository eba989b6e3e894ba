/*
 * Runs a report task in the background: `run` calls the subclass's `execute`, marks the task
 * record finished or failed with the error text, stamps the finish time and saves the record
 * through `AbstractSalRptTaskQuery.saveTask`. `init` must be called first, because `run`,
 * `getTaskId` and `saveResult` all read the fields it sets. `saveResult` stores each result row as
 * a new object of the query's intermediate-result entity, tagged with the task id.
 */
package kd.scmc.sm.report.thread;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.report.tpl.AbstractSalRptTaskQuery;

/**
 * 报表后台任务：计算并保存中间结果，完成后记录任务状态（失败时记录原因）
 */
public abstract class SalReportTaskRunnable implements Runnable {

	/**
	 * Written to only in the catch branch of run.
	 */
	private static final Log log = LogFactory.getLog(SalReportTaskRunnable.class);

	/**
	 * Set by init, which AbstractSalRptTaskQuery.initRunnable calls right after constructing the
	 * instance.
	 */
	protected AbstractSalRptTaskQuery query;
	protected ReportQueryParam queryParam;
	protected DynamicObject reportTask;

	public void init(AbstractSalRptTaskQuery query, ReportQueryParam queryParam, DynamicObject reportTask) {
		this.query = query;
		this.queryParam = queryParam;
		this.reportTask = reportTask;
	}

	public Long getTaskId() {
		// The id is set by excuteTask before the record is first saved, so it is already known
		// when the thread runs.
		return reportTask.getLong("id");
	}

	@Override
	public void run() {
		// Catching Throwable means errors as well as exceptions end with status C instead of
		// leaving the record at A.
		try {
			execute();
			reportTask.set("taskstatus", AbstractSalRptTaskQuery.STATUS_FINISHED);
		} catch (Throwable e) {
			log.error(e);
			reportTask.set("taskstatus", AbstractSalRptTaskQuery.STATUS_FAILED);
			// String.valueOf turns a null message into the text "null".
			reportTask.set("failreason", String.valueOf(e.getMessage()));
		}
		// Both branches reach these two steps; an exception thrown by saveTask itself leaves run
		// uncaught.
		reportTask.set("finishtime", new Date());
		AbstractSalRptTaskQuery.saveTask(reportTask);
	}

	/**
	 * 计算，结果用 saveResult 保存
	 */
	protected abstract void execute() throws Exception;

	/**
	 * 任务的汇总结果
	 */
	public abstract DataSet buildResult();

	/**
	 * 将结果行按任务ID保存到中间结果实体
	 */
	protected void saveResult(DataSet result) {
		String entity = query.getMidResultEntity();
		RowMeta rowMeta = result.getRowMeta();
		// Each row gets its own save call; fields are copied by name, so the result entity needs a
		// field for every result column plus "reporttask".
		for (Row row : result) {
			DynamicObject midResult = BusinessDataServiceHelper.newDynamicObject(entity);
			midResult.set("reporttask", getTaskId());
			for (String field : rowMeta.getFieldNames()) {
				midResult.set(field, row.get(field));
			}
			SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(entity), new Object[] { midResult });
		}
	}
}
