/*
 * Names the entity and field keys of the sales profit intermediate result and its report entities.
 * It also groups the quantity, price, amount, cost and profit fields into two lists, and builds
 * comma-separated field selectors from key names.
 */
package kd.scmc.sm.report.consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>sm_salprofitmidresult-销售日报</p>
 *
 */
public class SalProfitMidResultConst {

	/** 毛利相关本币数据DT */
	public static final String REPORT_DT = "sm_salgrossprofitrpt";
	/**
	 * A second report entity key, kept next to REPORT_DT.
	 */
	public static final String REPORT_NEW_DT = "sm_salgrossprofitrptx";
	/** sm_salprofitmidresult-销售日报 */
	public static final String DT = "sm_salprofitmidresult";
	/**
	 * Upper-case "ID", unlike the lower-case keys in this class.
	 */
	public static final String ID = "ID";
	/** reporttask-方案 */
	public static final String REPORTTASK = "reporttask";
	/** org-销售组织 */
	public static final String ORG = "org";
	/**salorg-销售出库组织 ORGANIZATION */
	public static final String SALORG = "salorg";
	/** customer-客户 */
	public static final String CUSTOMER = "customer";
	/** bizoperator-业务员 */
	public static final String BIZOPERATOR = "bizoperator";
	/** group-业务组 */
	public static final String GROUP = "group";
	/** material-物料 */
	public static final String MATERIAL = "material";
	/** auxpty-辅助属性 */
	public static final String AUXPTY = "auxpty";
	/** baseunit-基本单位 */
	public static final String BASEUNIT = "baseunit";
	/** baseqty-基本出库数量 */
	public static final String BASEQTY = "baseqty";
	/** currency-币别 */
	public static final String CURRENCY = "currency";
	/** price-销售单价 */
	public static final String PRICE = "price";
	/** taxprice-含税销售单价 */
	public static final String TAXPRICE = "taxprice";
	/** 销售金额 */
	public static final String SALAMOUNT = "salamount";
	/** 含税销售金额 */
	public static final String TAXSALAMOUNT = "taxsalamount";
	/** unitcost-单位成本 */
	public static final String UNITCOST = "unitcost";
	/** 销售成本 */
	public static final String ACTUALCOST = "actualcost";
	/** 单位毛利 */
	public static final String UNITGROSSPROFIT = "unitgrossprofit";
	/** salgrossprofit-销售毛利 */
	public static final String SALGROSSPROFIT = "salgrossprofit";
	/** 毛利率 */
	public static final String SALGROSSPROFITRATE = "salgrossprofitrate";
	/** biztime-业务时间-日期 */
	public static final String BIZTIME = "biztime";
	/** exchangerate-汇率 */
	public static final String EXCHANGERATE = "exchangerate";
	/** 价税合计本币 */
	public static final String AMOUNTANDTAX = "amountandtax";
	/** 税率 */
	public static final String TAXRATE = "taxrate";

	/**
	 * Invoice-side link keys: an id and an entry sequence, alongside the plain SEQ below.
	 */
	public static final String INVID = "invid";

	public static final String INVENTRYSEQ = "inventryseq";

	public static final String SEQ = "seq";
	/**
	 * Amount keys that appear in PROFIT_FIELDS but not in REPLENISH_FIELDS.
	 */
	public static final String LOCALVERIFYAMT = "localverifyamt";
	public static final String BUSAMOUNT = "busamount";
	public static final String AMOUNT = "amount";



	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. It holds the amount keys LOCALVERIFYAMT, BUSAMOUNT and
	 * AMOUNT, which are not in REPLENISH_FIELDS.
	 */
	public static final List<String> PROFIT_FIELDS = Arrays.asList(BASEQTY, PRICE, TAXPRICE, SALAMOUNT, TAXSALAMOUNT,
			UNITCOST, ACTUALCOST, UNITGROSSPROFIT, SALGROSSPROFIT,LOCALVERIFYAMT,BUSAMOUNT,AMOUNT);

	/**
	 * Includes SALGROSSPROFITRATE, which PROFIT_FIELDS lacks, and leaves out the three verify and
	 * amount keys; this list is also fixed-size.
	 */
	public static final List<String> REPLENISH_FIELDS = Arrays.asList(BASEQTY,PRICE, TAXPRICE,UNITCOST,UNITGROSSPROFIT,SALAMOUNT,TAXSALAMOUNT,
			ACTUALCOST, SALGROSSPROFIT,SALGROSSPROFITRATE);

	/**
	 * Joins the given keys in call order with commas and no spaces. For example,
	 * generateSelector(ORG, MATERIAL) gives "org,material"; no arguments gives an empty string,
	 * and duplicate keys are kept.
	 */
	public static String generateSelector(String... fields) {
		List<String> selector = new ArrayList<>(fields.length);
		for (String field : fields) {
			selector.add(field);
		}
		return String.join(",",selector);
	}
}
