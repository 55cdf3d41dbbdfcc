/*
 * Checks the trust key typed on a wizard page and, when it passes, hands the key back to the
 * calling form encrypted with the permission service's RSA public key. A click on the confirm
 * button runs three checks in a fixed order: the key is not blank, a public key is available, and
 * a test encryption succeeds with the algorithm and length passed in by the opener. The first
 * failed check shows a notification and leaves the page open.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 托管模式向导页，填写加密方案的托管密钥
 */
public class SchemeTrustKeyFormPlugin extends AbstractFormPlugin {
  private final static Log LOG = LogFactory.getLog(SchemeTrustKeyFormPlugin.class);
  private static final String BTN_CONFIRM = "confirm";
  private static final String SYSTEM_TYPE = "bos-permission-formplugin";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this registration, click never receives events from the confirm button.
    this.addClickListeners(BTN_CONFIRM);
  }

  @Override
  public void click(EventObject e) {
    super.click(e);
    Control ctrl = (Control) e.getSource();
    if (StringUtils.equals(ctrl.getKey(), BTN_CONFIRM)) {
      // 校验托管密钥
      String dataKey = (String) this.getModel().getValue("trust_data_key_tag");
      // A blank key stops here, before any service call is made.
      if (StringUtils.isBlank(dataKey)) {
        String msg = ResManager.loadKDString("加密方案启用托管模式，托管密钥不能为空。",
            "SchemeTrustKeyFormPlugin_0", SYSTEM_TYPE);
        getView().showTipNotification(msg);
        return;
      }
      // 校验公钥
      EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
      String publicKey = service.getPublicKey();
      if (StringUtils.isBlank(publicKey)) {
        String msg = ResManager.loadKDString("获取公钥失败，请检查日志。",
            "SchemeTrustKeyFormPlugin_1", SYSTEM_TYPE);
        getView().showErrorNotification(msg);
        return;
      }
      // 校验托管密钥与所选加密算法及长度的匹配性
      FormShowParameter parameter = getView().getFormShowParameter();
      String algorithm = (String) parameter.getCustomParam("algorithm");
      // The opener must pass length as a numeric string; a missing or non-numeric value makes
      // parseInt throw NumberFormatException out of the handler.
      int length = Integer.parseInt((String) parameter.getCustomParam("length"));
      // Encrypts the key once as a trial. Only the success flag of the returned JSON is used, to
      // tell whether the key fits the chosen algorithm and length.
      JSONObject supportResult = service.encrypt(dataKey, algorithm, length,
          ResManager.loadKDString("密钥测试", "SchemeTrustKeyFormPlugin_2", SYSTEM_TYPE));
      boolean isSupport = supportResult.getBoolean("success");
      if (!isSupport) {
        String msg = ResManager.loadKDString("待托管密钥和所选的加密算法及长度不匹配，请重新填写。",
            "SchemeTrustKeyFormPlugin_3", SYSTEM_TYPE);
        getView().showTipNotification(msg);
        return;
      }
      // 使用公钥加密托管密钥
      try {
        // The parent receives only the RSA ciphertext of the key, and the page closes only after
        // that call returns without an exception.
        getView().returnDataToParent(RSAEncrypterUtil.encrypt(dataKey, RSAEncrypterUtil.getPublicKey(publicKey)));
        getView().close();
      } catch (Exception ex) {
        String msg = ResManager.loadKDString("托管密钥加密失败，请检查日志。",
            "SchemeTrustKeyFormPlugin_4", SYSTEM_TYPE);
        getView().showErrorNotification(msg);
        // The user sees a generic message, while the full stack trace goes to the log.
        LOG.error(String.format(ResManager.loadKDString("托管密钥加密失败，原因：%1$s",
                "SchemeTrustKeyFormPlugin_5", SYSTEM_TYPE,
                new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex)));
      }
    }
  }

}
