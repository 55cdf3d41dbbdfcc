/*
 * Drives the admin group edit form. Before the form opens, it counts admin domain rows; if any
 * exist, it puts a show_domain flag in the custom parameters and sets the form height. On new or
 * loaded data, it fills any missing scheme, type and parent from custom parameters, then sets the
 * domain fields from that flag, the parent group and the form status. On save, it writes
 * permission-log variables into the operation option. After a successful save, it rebuilds the
 * parent view's group tree, focuses the saved group's node, refreshes the parent and closes the
 * form. Closing in edit status releases the modify mutex on the group.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupEditPlugin extends AbstractFormPlugin implements IBillPlugin,preOpenPermFormCheck{
	private static final Log logger = LogFactory.getLog(AdminGroupEditPlugin.class);
	public void initialize() {
		super.initialize();
	}

	@Override
	public void preOpenPermForm(PreOpenFormEventArgs e) {
		// The count query returns one row, and the handler turns it into true when at least one
		// admin domain exists.
		boolean exist = (boolean) DB.query(DBRoute.permission, "SELECT count(0) FROM t_perm_admindomain",new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				boolean exist = false;
				while (rs.next()) {
					long count = rs.getLong(1);
					exist = count > 0;
				}
				return exist;
			}
		});
		if(exist){
			FormShowParameter formShowParameter = e.getFormShowParameter();
			// setDomain reads this flag from the custom parameters, so it must be set here before
			// the form is created.
			formShowParameter.getCustomParams().put("show_domain", "true");
			formShowParameter.getFormConfig().setHeight(new LocaleString("345"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Defaults come first because setDomain reads the parent group that setDefaultValue may
		// have just filled.
		setDefaultValue();
		setDomain();
    }
	
	private void setDomain(){
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String showDomain = (String) formShowParameter.getCustomParams().get("show_domain");
		// Without the flag, both domain fields are hidden and none of the parent or status rules
		// below apply.
		if(StringUtils.isEmpty(showDomain)){
			this.getView().setVisible(Boolean.FALSE, new String[] { "isdomain","domain"});
		}
		else{
			OperationStatus status = formShowParameter.getStatus();
			DynamicObject parentGroup = (DynamicObject) this.getModel().getValue("parent");
			if(parentGroup!=null){
				boolean parentIsDomain = parentGroup.getBoolean("isdomain");
				// A child of a domain group inherits the domain flag and the parent's domain id.
				if(parentIsDomain){
					Long domainId = parentGroup.getLong("domain.id");
					this.getModel().setValue("isdomain",parentIsDomain);
					this.getModel().setValue("domain",domainId);
				}
				Long parentLevel = parentGroup.getLong("level");
				// Under a level-1 parent, isdomain stays editable and only domain is locked; under
				// a deeper parent, for example level 2, both fields are locked.
				if(parentLevel != 1)
					this.getView().setEnable(Boolean.FALSE, new String[] { "isdomain","domain"});
				else
					this.getView().setEnable(Boolean.FALSE, new String[] { "domain" });
			}
			// In edit status both domain fields are locked, whatever the parent allowed.
			if(OperationStatus.EDIT.equals(status)){
				this.getView().setEnable(Boolean.FALSE, new String[] { "isdomain", "domain" });
			}
		}
	}
	
	/**
	 * Only fields that are still null are filled, from the adminScheme, adminType and
	 * focusNodeToBeParent custom parameters; Long.parseLong throws NumberFormatException if a
	 * needed parameter is absent or not numeric.
	 */
	private void setDefaultValue(){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		Long originAdminScheme = (Long) model.getValue("adminscheme");
		Integer originAdminType = (Integer) model.getValue("admintype");
		Long originParent = (Long) model.getValue("parent");

		if (originAdminScheme == null) {
			Long adminScheme = Long.parseLong((String) formShowParameter.getCustomParam("adminScheme"));
			model.setValue("adminscheme", adminScheme);
		}

		if (originAdminType == null) {
			Long adminType = Long.parseLong((String) formShowParameter.getCustomParam("adminType"));
			model.setValue("admintype", adminType);
		}

		if (originParent == null) {
			Long parent = Long.parseLong((String) formShowParameter.getCustomParam("focusNodeToBeParent"));
			model.setValue("parent", parent);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		if (e.getSource() instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) e.getSource();
			opKey = formOperate.getOperateKey();
			// Only save is handled; every other operation key passes through unchanged.
			switch (opKey) {
			case "save":
				Long grpId = (Long) getModel().getDataEntity().getPkValue();
				OperateOption option = formOperate.getOption();
				option.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
				option.setVariableValue("ENTSAVE_PERMLOG", "1");
				option.setVariableValue("permlog_op", "save");
				option.setVariableValue("permlog_opbtn",ConstantsHelper.getSave());
				option.setVariableValue("permlog_interfacemethod", AdminGroupEditPlugin.class.getSimpleName() + ".beforeDoOperation");
				// A missing or zero primary key means the group has not been stored yet, so the
				// log business type is add rather than modify.
				option.setVariableValue("permlog_busitype",
                        null == grpId || Objects.equals(0L, grpId)  ? "admingroup_add" :  "admingroup_modify");
				option.setVariableValue("permlog_formnum", getModel().getDataEntityType().getName());
				option.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
			default:
			}
		}
	}
	
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		final IFormView parentView = this.getView().getParentView();

		if ("save".equals(operateKey)) {
			if (e.getOperationResult().isSuccess()) {
				final List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
				// Follow-up work needs a parent view and at least one saved pk; the first pk is
				// reloaded to get its id, parent and level.
				if(parentView != null && !CollectionUtils.isEmpty(successPkIds)){
					DynamicObject updateGroup = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), "perm_admingroup", "id,parent,level");
					parentView.showSuccessNotification(ResManager.loadKDString("管理员组保存成功。", "AdminGroupEditPlugin_0", "bos-permission-formplugin", new Object[0]));
					TreeView treeview = (TreeView) parentView.getControl("treeview");

					//重新加载管理员组树
					try {
						// If the tree rebuild fails, the error is shown and the method returns, so
						// the edit form stays open.
						AdminGroupService.initAdminGroupTree(treeview, parentView.getPageCache());
					} catch (Exception ex) {
						parentView.showErrorNotification(ex.getMessage());
						logger.warn("[" + this.getClass().getSimpleName() + "]" + "重新加载管理员组树异常：", ex);
						return;
					}
			
					//模拟树菜单点击，刷新管理员用户列表(此处根据当前更新管理员组的父节点和等级，判断要刷新的父节点)
					long level = updateGroup.getLong("level");
					Long id = updateGroup.getLong("id");
					Long parentId = updateGroup.getLong("parent.id");
					TreeNode node = new TreeNode();
					node.setId(id + "_" + level);
					if(level == 1){
						// Level-1 groups have no parent group row, so they are placed under a
						// fixed root node id.
						node.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
						treeview.focusNode(node);    
						treeview.treeNodeClick("8609760E-EF83-4775-A9FF-CCDEC7C0B689", node.getId());
					}
					else{
						node.setParentid(parentId + "_" + (level - 1));
						treeview.focusNode(node);
						treeview.treeNodeClick(parentId + "_" + (level - 1), node.getId());
					}
					//管理员组数量变更同步
					this.getView().sendFormAction(parentView);
					// The model is marked unchanged before closing, so the close is not treated as
					// leaving unsaved edits.
					this.getModel().setDataChanged(false);
					//关闭页面
					this.getView().close();
				}

			} else {
				(parentView != null ? parentView : this.getView()).showErrorNotification(e.getOperationResult().getMessage());
			}
		}
	}

	/**
	 * The number of an existing group is locked, and the domain fields follow the same rules as
	 * for new data.
	 */
	public void afterLoadData(EventObject e) {
		this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
		setDomain();
	}

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Runs the domain-existence check before the admin check, so the show_domain flag is in
        // place for later events.
        preOpenPermForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The modify mutex on perm_admingroup is released for this group id only when the form was
		// open in edit status.
		final String mutexObjectNumber = "perm_admingroup", mutextOperationNumber = "modify";
		Object id =this.getModel().getValue("id");
		if(id  != null){
			String adminGroupId = String.valueOf(id);
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if(OperationStatus.EDIT.equals(status)){
				MutexHelper.release(mutexObjectNumber,mutextOperationNumber,adminGroupId);			
			}
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if("isdomain".equals(propName)){
			// The new value is read from the first change entry; turning isdomain off also clears
			// the selected domain.
			boolean isDomain = (boolean) e.getChangeSet()[0].getNewValue();
			if(isDomain)
				this.getView().setEnable(Boolean.TRUE, new String[] { "domain" });
			else{
				this.getView().setEnable(Boolean.FALSE, new String[] { "domain" });
				this.getModel().setValue("domain", null);
			}		
		}
	}
}
