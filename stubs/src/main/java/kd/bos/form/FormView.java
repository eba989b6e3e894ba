/* Stand-in of the host platform: a view that records what a plug-in asks of it and holds the form's controls, model and page cache. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {
	private final FormShowParameter showParameter;
	private final DataModel model;
	private final IPageCache pageCache = new PageCache();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private AbstractFormPlugin plugin;
	/** What the plug-ins asked, in order: "kind: text" lines. */
	public final List<String> asked = new ArrayList<>();
	public final Map<String, Boolean> visible = new LinkedHashMap<>();
	public final Map<String, Boolean> enabled = new LinkedHashMap<>();
	public final List<String> messages = new ArrayList<>();
	public final List<ConfirmCallBackListener> confirms = new ArrayList<>();
	public final List<FormShowParameter> shownForms = new ArrayList<>();

	/** Opens the form of the show parameter (a list: of its bill form): its model and its field controls from the form metadata. */
	public FormView(FormShowParameter showParameter) {
		this.showParameter = showParameter;
		this.model = new DataModel(showParameter instanceof ListShowParameter
				? ((ListShowParameter) showParameter).getBillFormId() : showParameter.getFormId());
		model.getFieldTypes().forEach((key, type) -> {
			if ("basedata".equals(type)) {
				controls.put(key, new BasedataEdit(key));
			} else if ("mulbasedata".equals(type)) {
				controls.put(key, new MulBasedataEdit(key));
			}
		});
	}

	/** Binds the plug-in: it hears the model's changes and the view's operations. */
	public void bind(AbstractFormPlugin plugin) {
		this.plugin = plugin;
		plugin.setView(this);
		model.addDataModelChangeListener(plugin);
	}

	public AbstractFormPlugin getPlugin() {
		return plugin;
	}

	public void addControl(Control control) {
		controls.put(control.getKey(), control);
	}

	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	public DataModel getModel() {
		return model;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public Control getControl(String key) {
		return controls.get(key);
	}

	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			this.visible.put(key, visible);
			asked.add("visible " + key + " = " + visible);
		}
	}

	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
			asked.add("enable " + key + " = " + enable);
		}
	}

	public void showMessage(String message) {
		message("message", message);
	}

	public void showTipNotification(String message) {
		message("tip", message);
	}

	public void showErrorNotification(String message) {
		message("error", message);
	}

	private void message(String kind, String message) {
		messages.add(message);
		asked.add(kind + ": " + message);
	}

	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
		confirms.add(listener);
		asked.add("confirm [" + listener.getCallBackId() + "]: " + message);
	}

	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
		String form = parameter instanceof ListShowParameter ? "list of " + ((ListShowParameter) parameter).getBillFormId()
				: parameter instanceof BillShowParameter ? parameter.getFormId() + " bill " + ((BillShowParameter) parameter).getPkId()
						+ " " + ((BillShowParameter) parameter).getStatus() : parameter.getFormId();
		asked.add("show form " + form + ", page " + parameter.getPageId() + ", " + parameter.getOpenStyle().getShowType());
	}

	/** Runs the operation as the host does: the plug-in's beforeDoOperation with the operation as source. */
	public void invokeOperation(String operateKey) {
		asked.add("invoke operation " + operateKey);
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new DefaultEntityOperate(operateKey));
		plugin.beforeDoOperation(args);
		if (args.isCancel()) {
			asked.add("operation " + operateKey + " cancelled");
		}
	}
}
