/*
 * Attaches material group information to the report rows. It queries a material group dataset
 * through the helper, using the report query parameters held from construction, and joins it to
 * the incoming dataset on the material column. Any group column already in the source is left out
 * of the left-side selection, so the output carries one group column, taken from the queried
 * dataset.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.scmc.sm.report.helper.SalGrossProfitXQueryHelper;

/**
 * Description: 物料分组信息获取数据转换器
 */
public class SalGrossProfitMaterialGroupTransform implements IDataXTransform {

    private ReportQueryParam queryParam;

    private static final Log log = LogFactory.getLog(SalGrossProfitMaterialGroupTransform.class);

    /**
     * Only the query parameters are kept; the param map is not read.
     */
    public SalGrossProfitMaterialGroupTransform(ReportQueryParam queryParam, Map<String, Object> param) {

        this.queryParam = queryParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        log.info("SalGrossProfitMaterialGroupTransform doTransform begin");
        //执行器
        JobSession materialGroupSession = AlgoX.createSession("SalGrossProfitMaterialGroupTransform");
        SalGrossProfitXQueryHelper queryMaterialExec = new SalGrossProfitXQueryHelper(materialGroupSession);

        //查询物料分组信息
        DataSetX materialGroupX = queryMaterialExec.queryMaterialGroup(queryParam);

        //合并物料分组信息数据集：拼接物料分组信息
        List<String> fieldNames = new ArrayList<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        // Removing group from the left side avoids a duplicate column name, since the right side
        // also selects group.
        fieldNames.removeIf(fieldName -> "group".equals(fieldName));
        JoinDataSetX saloutJoinMaterialDataSetX = srcData
                .join(materialGroupX)
                .on("material", "material")
                .select(fieldNames.toArray(new String[fieldNames.size()]), new String[]{"group"});
        log.info(String.format("SalGrossProfitMaterialGroupTransform fields include :%s" ,String.join(",",saloutJoinMaterialDataSetX.getRowMeta().getFieldNames())));

        log.info("SalGrossProfitMaterialGroupTransform doTransform end");
        return saloutJoinMaterialDataSetX;
    }
}
