/*
 * Steers the org picker on the pre-processing task form so that the organizations offered match
 * the chosen org dimension: registerListener attaches this plugin to the org field, and
 * beforeF7Select sets the picker's parameters each time it opens.
 */
package kd.scmc.sm.report.salgrossprofit;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 销售毛利预处理任务
 */
public class SalProfitPreTaskFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = (BasedataEdit)this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // The dimension is read when the picker opens, so a later change takes effect the next
        // time it opens.
        String orgDimension = (String)this.getModel().getValue("orgdimension");
        switch (fieldKey) {
            case "org":
                // 按组织维度设置组织职能和视图方案
                if ("salorg".equals(orgDimension)) {
                    // salorg gets org function 03 and view scheme 02; any other value, including
                    // settleorg or none, gets 10 and 10.
                    e.getFormShowParameter().setCustomParam("orgFuncId", "03");
                    e.getFormShowParameter().setCustomParam("orgViewSchemeNumber", "02");
                } else {
                    e.getFormShowParameter().setCustomParam("orgFuncId", "10");
                    e.getFormShowParameter().setCustomParam("orgViewSchemeNumber", "10");
                }


                break;
        }
    }
}
