package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 销售毛利表常量
 */
public class SalGrossProfitRptConst {

	/**
	 * 毛利明细的基础列：维度、数量、成本与核销金额
	 */
	public static final List<String> BASE_FIELDS = Arrays.asList("org", "salorg", "customer", "bizoperator", "group",
			"material", "auxpty", "baseunit", "baseqty", "currency", "unitcost", "actualcost", "localverifyamt",
			"busamount", "amount");

	/**
	 * 毛利明细的计算列
	 */
	public static final List<String> CALC_FIELDS = Arrays.asList("price", "taxprice", "salamount", "taxsalamount",
			"unitgrossprofit", "salgrossprofit");
}
