/* Stand-in of the host platform: the view of an open form, as the plug-ins use it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	Control getControl(String key);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void showMessage(String message);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	void showForm(FormShowParameter parameter);

	void invokeOperation(String operateKey);
}
