/*
 * Answers organization questions for the current user and a function code by querying bos_org and
 * perm_userorg. The function code picks a flag column through flagOf, and getHasPermissionOrg and
 * checkOrgFunction filter on that flag. getHasPermissionOrg runs two queries in order: first the
 * organizations assigned to the current user, then those among them whose flag is true, sorted by
 * id.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织辅助类：组织行 bos_org {id, fisaccounting（核算）, fissale（销售）, company}，
 * 用户可用组织 perm_userorg {user, org}
 */
public class OrgHelper {

	/** 核算职能 */
	private static final String FUNC_ACCOUNT = "10";
	/** 销售职能 */
	private static final String FUNC_SALE = "03";

	/**
	 * 组织视图：核算
	 */
	public static String getFisAccountViewType() {
		return FUNC_ACCOUNT;
	}

	/**
	 * 组织视图：销售
	 */
	public static String getFisSaleViewType() {
		return FUNC_SALE;
	}

	/**
	 * 当前用户可用且具有该视图职能的组织
	 */
	public static List<Long> getHasPermissionOrg(String formId, String viewType) {
		List<Long> permOrgs = new ArrayList<>();
		try (DataSet perms = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(), "perm_userorg", "org",
				new QFilter[] { new QFilter("user", "=", RequestContext.get().getCurrUserId()) }, null)) {
			for (Row row : perms) {
				permOrgs.add(row.getLong("org"));
			}
		}
		List<Long> orgs = new ArrayList<>();
		try (DataSet rows = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(), "bos_org", "id," + flagOf(viewType),
				new QFilter[] { new QFilter("id", "in", permOrgs) }, "id")) {
			for (Row row : rows) {
				// A null flag counts as false, so only organizations explicitly marked with the
				// function are kept.
				if (Boolean.TRUE.equals(row.getBoolean(flagOf(viewType)))) {
					orgs.add(row.getLong("id"));
				}
			}
		}
		return orgs;
	}

	/**
	 * 组织所属公司：结果的 "id" 为公司主键
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeAdmin, Boolean includeSelf) {
		try (DataSet rows = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(), "bos_org", "company",
				new QFilter[] { new QFilter("id", "=", orgId) }, null)) {
			// Only the first matching row is used, and the map holds just the "id" entry with the
			// company key.
			for (Row row : rows) {
				Map<String, Object> company = new HashMap<>(2);
				company.put("id", row.getLong("company"));
				return company;
			}
		}
		// An unknown org id yields null rather than an empty map, so callers must check before
		// reading "id".
		return null;
	}

	/**
	 * 组织是否具有该职能
	 */
	public static Boolean checkOrgFunction(Long orgId, String function) {
		try (DataSet rows = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(), "bos_org", flagOf(function),
				new QFilter[] { new QFilter("id", "=", orgId) }, null)) {
			for (Row row : rows) {
				return Boolean.TRUE.equals(row.getBoolean(flagOf(function)));
			}
		}
		// An unknown org id gives false, the same as an org without the function.
		return Boolean.FALSE;
	}

	/**
	 * 职能对应的组织标识字段
	 */
	private static String flagOf(String function) {
		// Any code other than "10", including null or the sales code "03", falls back to the sales
		// flag.
		return FUNC_ACCOUNT.equals(function) ? "fisaccounting" : "fissale";
	}
}
