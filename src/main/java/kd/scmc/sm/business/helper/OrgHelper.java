package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织辅助类：组织行 bos_org {id, orgfunctions（职能编码，逗号分隔）, company}，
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
		try (DataSet rows = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(), "bos_org", "id,orgfunctions",
				new QFilter[] { new QFilter("id", "in", permOrgs) }, "id")) {
			for (Row row : rows) {
				if (hasFunction(row.getString("orgfunctions"), viewType)) {
					orgs.add(row.getLong("id"));
				}
			}
		}
		return orgs;
	}

	/**
	 * 组织所属公司，无公司时为 null
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeAdmin, Boolean includeSelf) {
		try (DataSet rows = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(), "bos_org",
				"company.id companyid,company.number companynumber,company.name companyname",
				new QFilter[] { new QFilter("id", "=", orgId) }, null)) {
			for (Row row : rows) {
				if (row.getLong("companyid") == null) {
					return null;
				}
				Map<String, Object> company = new HashMap<>(4);
				company.put("id", row.getLong("companyid"));
				company.put("number", row.getString("companynumber"));
				company.put("name", row.getString("companyname"));
				return company;
			}
		}
		return null;
	}

	/**
	 * 组织是否具有该职能
	 */
	public static Boolean checkOrgFunction(Long orgId, String function) {
		try (DataSet rows = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(), "bos_org", "orgfunctions",
				new QFilter[] { new QFilter("id", "=", orgId) }, null)) {
			for (Row row : rows) {
				return hasFunction(row.getString("orgfunctions"), function);
			}
		}
		return Boolean.FALSE;
	}

	private static boolean hasFunction(String functions, String function) {
		return functions != null && Arrays.asList(functions.split(",")).contains(function);
	}
}
