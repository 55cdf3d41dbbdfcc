/*
 * Holds the shared string keys, numeric limits and localized messages used by the
 * permission-assignment forms. These include control ids for trees, tabs, toolbars and entries,
 * page-cache keys, form-show and custom filter parameter names, callback ids and operation names.
 * As interface members, every field is implicitly public static final, and the two static methods
 * fetch their text through ResManager on each call. The interface extends CommonConst and is
 * itself extended by RoleEditNewConst, which redeclares some names; where it gives a different
 * value, the name resolves to that value when reached through RoleEditNewConst. Several keys here
 * share one text (FIELD_DATACHANGED and FIELD_DATA_CHANGE are both datachangeflag), so such pairs
 * address the same entry.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限指派公用常量
 */
public interface AssignPermConst extends CommonConst{
    /**
     * 删除成功
     */
    static String getINFO_DEL_SUCCESS(){
    	// A static interface method rather than a constant field, so ResManager is called on every
    	// invocation and the text is fetched at that moment; the third argument is the same text
    	// as RoleEditNewConst.SYSTEM_TYPE.
    	return ResManager.loadKDString("删除成功", "AssignPermConst_0", "bos-permission-formplugin");
    }

    /**
     * 请先选择左侧功能权限树的节点
     */
    static String getINFO_SEL_LEFTTREEFIRST(){
    	// Same lookup pattern as the message above, with its own key AssignPermConst_1, so callers
    	// get the text fresh on each call.
    	return ResManager.loadKDString("请先选择左侧功能权限树的节点", "AssignPermConst_1", "bos-permission-formplugin");
    }
    String PARAM_USER_ID = "paramUserId";//用户id
    
    /**
     * Plain int limits with no unit attached; MAXCOUNT_USERROLE has the same value, 1000000, as
     * USERDISFUNC_MAX_COUNT below, and both are well inside the int range.
     */
    int MAXCOUNT_ASSIGNPERM = 400000;
    int MAXCOUNT_USERROLE = 1000000;
    /** 禁用功能权限，涉及用户、组织、功能点的数量上限 */
    public static final int USERDISFUNC_MAX_COUNT = 1000000;
    /** 禁用功能权限，涉及到组织的最大数量 */
    public static final int USERDISFUNC_ORG_COUNT = 20;
    /** 禁用功能权限，所有功能权限的最大数量 */
    public static final int USERDISFUNC_ALLFUN_COUNT = 40000;//只是估值
    /**
     * 禁用功能权限，如果禁用功能所占全部功能的比例大于该值，<br>
     * 则要设置选中的功能为个人的草稿状态
     */
    public static final String USERDISFUNC_DIS_RATE = "0.50";

    /**
     * 表单id常量
     */
    String FORM_CHOOSE_FIELD_PAGE = "perm_choosefieldpage";
    // 表单ID——增加控制范围权限项前选择应用
    String FORM_PERM_ADD_AUTH_SCOPE = "perm_add_auth_scope";
    
    /**
     * 表单参数常量
     */
    String FSP_CLOUDNUMS = "FormShowParam_cloudNums";
    /**
     * These keys share the FormShowParam_ prefix of FSP_CLOUDNUMS; parameters are matched by their
     * text, so two constants with the same text would address one and the same parameter.
     */
    String FSP_APPNUM = "FormShowParam_appNum";
	String FSP_DIM = "FormShowParam_dimension";
	String FSP_DIM_EDIT = "FormShowParam_dimension_edit";
	String FSP_CTRLTYPE_ENT =  "FormShowParam_CtrlType_EntityNum";	
	String FSP_CTRLTYPE_NAME =  "FormShowParam_CtrlType_Name";	
	String FSP_DIMOBJIDS = "FormShowParam_dimensionObjIds";
	String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";

    /**
     * Unlike the FSP_ keys, its text starts with formShowParm_, so it cannot clash with them.
     */
    String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";
    /**
     * 隐藏字段权限页签
     */
    String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    /**
     * 隐藏数据权限页签
     */
    String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";

    /** 不按管理员负责组织过滤参数 */
    String FSP_NOADMINCHARGEORGFILTER = "NoAdminChargeOrgFilter";
	/** 当前维度为空 */
	String FSP_CURDIMNULLSHOW = "FormShowParam_curDimNullShow";

    /**
     * 自定义过滤参数。
     * @deprecated 已弃用
     */
    @Deprecated
    String CUSTOMFILTER_ORGIDS = "CustomFilter_OrgIds";
    String CUSTOMFILTER_DIMOBJIDS = "CustomFilter_DimObjIds";
    /**
     * 自定义过滤参数，用于数据权限
     */
    String CUSTOMFILTER_USERIDS = "CustomFilter_UserIds";
    /**
     * 自定义过滤参数，用于数据权限
     */
    String CUSTOMFILTER_ROLEIDS = "CustomFilter_RoleIds";

	/** 自定义过滤参数 集团维度对象ID */
	String CUSTOM_QFILTER_DIMOBJ = "CustomQFilter_DimObjIds";
	/** 自定义过滤参数 用户id */
	String CUSTOM_QFILTER_USER = "CustomQFilter_UserIds";
	/** 自定义过滤参数 多角色id */
	String CUSTOM_QFILTER_ROLE = "CustomQFilter_RoleIds";
	/** 自定义过滤参数 功能空间 */
	String CUSTOM_QFILTER_FPS = "CustomQFilter_Fps";
	/**
	 * 角色类型
	 */
	String FSP_FILTERROLETYPE = "FormShowParam_FilterRoleType";

    /** 是否显示全局用户视图 */
    String CUSTPARAM_SHOWADMINORGVIEWTYPE = "showAdminOrgViewType";

    /** 仅集团操作员查询 */
    String CUSTPARAM_ADMINCHARGEORG = "isOrgBaseAdmin";

    /** 仅查询外部用户参数 */
    String CUSTPARAM_EXTERNALUSERTYPE = "externalUserType";

    /** 打开功能分配角色标志参数 */
    String CUSTPARAM_INITORGFUNCID = "initOrgFuncId";
    
    String TAB_PERM = "tabap";

    /**
     * 回调id常量
     */
    String CALLBACKID_UPDATE_CHECK = "continue_close";
    
	/* 缓存角色页面是否有授权papge缓存 */
	String HASSET_FIELDPERM = "fieldshowsetup";
	/**
	 * These texts differ from the SETUP_ constants further down (fieldshowsetup versus
	 * fieldpermsetup), so they name separate entries.
	 */
	String HASSET_DATAPERM = "datashowsetup";
	String HASSET_DATARULE = "show_datarulesetup";
	/**
	 * pageCache常量：表示当前页面是否有保存过字段权限项目，如果保存过，则在切换到其他页面后该值会被设置为true
	 */
	String PGCACHE_HASSET_FIELDPERM = "pageCache_hasSetFieldPerm";
    /**
     * pageCache常量:表示当前页面已有保存过的数据权限，如果保存过，则在切换到其他页面后该值会被设置为true
     */
	String PGCACHE_HASSET_DATAPERM = "pageCache_hasSetDataPerm";
    String PGCACHE_DATARULE_HASSET_ENTKEYS = "pageCache_DataRule_hasSetEntKeys";
	String PGCACHE_CHKBX_INCLUDEALL = "pageCache_chkincludeall";
	/**
	 * Same text as RoleEditNewConst.PGCACHE_DELFIELD, so both names read and write one page-cache
	 * entry.
	 */
	String PGCACHE_TEMP_DELFIELD="pageCache_temp_delField";
    /** 用来存放  管理员负责组织范围内的权限 */
    String PGCACHE_ADMINCHARGEAPP = "pageCache_adminChargeApp";
    /** 用来存放  管理员负有的系统维护权 */
    String PGCACHE_ADMINSYSPERM = "pageCache_adminSysPerm";
    /**
     * 标签页标识
     */
    String TABPAGE_FUNCPERM = "tabpage_roleperm";
    String TABPAGE_FIELDPERM = "tabpage_fieldperm";
    String TABPAGE_DATAPERM = "tabpage_dataperm";
    String TABPAGE_DATARULES = "tabpage_datarules";
    
    /**
     * 树标识
     */
    String TREE_ALLFUNPERM="tree_allfunctionperm";
    String TREE_FUNCPERM="tree_funcperm";
    String TREE_FIELDPERM = "tree_fieldperm";
    String TREE_DATAPERM = "tree_dataperm";
    /**
     * 数据规则列表
     */
    String TREE_DATARULE = "tree_datarule";

    /** 构造而成的权限树 */
     String TREE_DISFUNCPERM = "tree_disfunperm";
    
    /**
     * 单据列表过滤表格标识
     */
    String FILTERGRID_DATAPERM="filtergrid_dataperm";
    /**
     * 字段权限页面标识
     */
    String LIST_FIELDPERM = "list_fieldperm";
    
    /**
     * 工具条标识
     */
    String TOOLBAR_MAIN = "tbmain";
    String TOOLBAR_FIELDPERM = "toolbar_fieldperm";

    /**
     * 工具条按钮标识
     */
    String BARITEM_SAVE = "baritem_save";
    String BARITEM_CLOSE = "baritem_close";
    String BARITEM_CHOOSE_FIELD = "baritem_choosefield";
    String BARITEM_DELETE_FIELD = "baritem_deletefield";
    
    /**
     * 主页面按钮标识
     */
    String BTN_ADDNODE = "btn_addnode";
    String BTN_DELNODE = "btn_delnode";
	String BARITEM_DIM_ADD = "baritem_dim_add";

    
    /**
     * 缓存标识
     */
    String PAGECACHE_FIELDPERM = "fieldPermCache";
    /**
     * PAGECACHE_DATARULE_NEWMODEL extends the data-rule key with the suffix _newModel, giving a
     * separate cache entry alongside dataRuleCache.
     */
    String PAGECACHE_DATAPERM = "dataPermCache";
    String PAGECACHE_DATARULE = "dataRuleCache";
    String PAGECACHE_DATARULE_NEWMODEL = "dataRuleCache_newModel";
    String PAGECACHE_CLOUDSEQ = "pgcache_cloudseq";

    /**
     * 当前待分发权限的用户id。
     */
    String PGKEY_TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";
    
    /**
     * 缓存控制维度
     */
    String PAGECACHE_CTRL_DIM = "pgcache_EntityCtrlDim";
    
    /**
     * 缓存上一次数据权限选中的节点
     */
    String PAGECACHE_DATAPERM_PREVIOUS_FOCUSNODE = "pagecache_dataperm_previous_focusNode";
    /**
     * 缓存上一次数据权限选中的组织
     */
    String PAGECACHE_DATAPERM_PREVIOUS_ORGID = "pagecache_dataperm_previous_orgId";
    
    /**
     * Row status codes held as the strings 0 to 3, so they are compared as text with equals, not
     * numerically; each of the four values is distinct.
     */
    String DATAPERM_STATUS_NONE="0";//无状态
    String DATAPERM_STATUS_INSERT="1";//新增
    String DATAPERM_STATUS_DELETE="2";//删除
    String DATAPERM_STATUS_UPDATE="3";//已存在
    
    /**
     * 展示方式树的标识
     */
    String TREESTYLE_FILEDPERM = "treestyle_fieldperm";
    /**
     * 展示方式数据规则的标识
     */
    String TREESTYLE_DATARULE="treestyle_datarule";
    
    /**
     * 展示方式树的标识
     */
    String TREESTYLE_DATAPERM= "treestyle_dataperm";
    
    /**
     * 展示方式全部单据，对应展示方式树的选项值：全部单据
     */
    String TREESTYLE_VALUE_ALL = "1";
    /**
     * 展示方式仅显示已指派单据，对应展示方式树的选项值：仅显示已指派单据
     */
    String TREESTYLE_VALUE_ASSIGNED = "2";
    /**
     * 字段权限的树对应已指派单据的常量
     */
    String TREESTYLE_VALUE_ASSIGNED_FIELDPERM = "2";
    /**
     * 数据权限的树对应已指派单据的常量
     */
    String TREESTYLE_VALUE_ASSIGNED_DATAPERM = "2";
    /**
     * 数据规则的树对应已指派单据的常量
     */
    String TREESTYLE_VALUE_ASSIGNED_DATARULE = "2";
    /**
     * 功能权限的树对应已指派单据的常量
     */
    String TREESTYLE_VALUE_ASSIGNED_FUNCPERM = "3";
    
    /**
     * 是否改变标识
     */
    String FIELD_DATACHANGED = "datachangeflag";

	/**
	 * 删除行
	 */
	String OP_DELORG = "deleteentry";
	
	/**
	 * 保存
	 */
	String OP_SAVE = "save";

	/*
	 * 基础资料属性的回调Id
	 */
	String CALLBACKID_DATARULE_BDPROPKEY = "CallBackId_bdPropKey";

	/*
	 * 维度窗口关闭后，绑定该事件的回调
	 */
	String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";

	/*
	 * 任务窗口关闭回调
	 */
	String TASK_CLOSE_CALLBACK = "task_closeCallback";
	
	
	/*
	 * 页面基础项
	 */
	String DIM_TYPE = "dimtype";
	/**
	 * SHOW_NUM has the same text, shownum, as RoleEditNewConst.CHKBX_SHOWNUM, so on one form both
	 * constants name the same control.
	 */
	String TAB_DIM = "dimtab";
	String SHOW_NUM = "shownum";
	String INCLUDE_SUB_ORG = "includesuborg";

	/**
	 * Same text as FIELD_DATACHANGED, so the two names are interchangeable.
	 */
	String FIELD_DATA_CHANGE = "datachangeflag";

	/**
	 * Texts end in permsetup or rulesetup, unlike the HASSET_ keys above, so the two groups never
	 * collide.
	 */
	String SETUP_FIELDPERM = "fieldpermsetup";
	String SETUP_DATAPERM = "datapermsetup";
	String SETUP_DATARULE  = "datarulesetup";

	String DIM_ENTRY = "dim_entry";
	/* 权限项子单据体 */
	String DATARULE_ENTRY = "datarule_entry";
	/* 基础资料数据规则分录 */
	String BDDATARULE_ENTRY = "bddatarule_entry";

	/**
	 * Tab ids with the tab_perm_ prefix; they differ from the tabpage_ ids such as
	 * TABPAGE_FUNCPERM, so each refers to a separate control.
	 */
	String TAB_PERM_FUNCPERM = "tab_perm_funcperm";
	String TAB_PERM_FIELDPERM = "tab_perm_fieldperm";
	String TAB_PERM_DATAPERM = "tab_perm_dataperm";
	String TAB_PERM_DATARULE  = "tab_perm_datarule";

	/* 控件 */
	String TREE_VIEW = "treeview";

	/**
	 * Same text, searchap, as OpRuleAssignConst.SEARCH.
	 */
	String CTRL_SEARCH = "searchap";
	
	/**
     * 选择字段
     */
	String OP_CHOOSEFIELD = "donothing_choosefield";

	/**
     * 删除字段行条目
     */
	String OP_DELETE_FIELDPERMENTRY = "deleteentry_fieldperm";

	/* 字段权限树中被选中的功能节点 */
	String PGCACHE_LASTCLICK_FIELDPERM_NODE = "lastClickFieldPermNode";

	/* 权限资源包分发 */
    /**
     * 实体标识在自定义参数中的key值
     */
    String FSP_CUSTPARAM_ENTITYNUM = "formShowCustomParam_entityNum";
    /**
     * Pairs with FSP_CUSTPARAM_ENTITYNUM; both texts start with formShowCustomParam_.
     */
    String FSP_CUSTPARAM_APPID = "formShowCustomParam_appId";

    /* 权限资源包分发页操作空间分录 */
    String ENTRYENTITY_FPS = "entryentity_fps";
    /**
     * The operation names follow the deleteentry_ and newentry_ pattern with the entry suffix fps,
     * matching the entry id above.
     */
    String ENTRYPROP_FPS = "fps";
    String OP_DELENTRY_FPS = "deleteentry_fps";
    String OP_NEWENTRY_FPS = "newentry_fps";
    /**
     * Its text equals its own name and differs from PGCACHE_FPS (pgcache_fps), so the two cache
     * entries are kept apart.
     */
    String PGCACHE_FPS_STR = "PGCACHE_FPS_STR";
    String FPS_CHANGE = "fps_change";
    String PGCACHE_MAYCHANGE_FPS_STR = "PGCACHE_MAYCHANGE_FPS_STR";
    String PGCACHE_DELFPS = "pageCache_temp_delFps";
    String CLOSECALLBACK_ADDFPS = "CLOSECALLBACK_ADDFPS";
	String PGCACHE_FPS = "pgcache_fps";

    /**
     * 权限资源包分发页操作空间分录，用以支持敏感、非敏感的功能分配
     */
    String ENTRYENTITY_FPS_SENSITIVE = "entryentity_fps_sensitive";
    /**
     * Mirrors the ten operation-space keys above one for one, each text carrying a sensitive
     * suffix, so a form can hold both entry sets side by side without key clashes.
     */
    String ENTRYPROP_FPS_SENSITIVE = "fps_sensitive";
    String OP_DELENTRY_FPS_SENSITIVE = "deleteentry_fps_sensitive";
    String OP_NEWENTRY_FPS_SENSITIVE = "newentry_fps_sensitive";
    String PGCACHE_FPS_SENSITIVE_STR = "PGCACHE_FPS_SENSITIVE_STR";
    String FPS_SENSITIVE_CHANGE = "fps_sensitive_change";
    String PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR = "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR";
    String PGCACHE_DELFPS_SENSITIVE = "pageCache_temp_delFps_sensitive";
    String CLOSECALLBACK_ADDFPS_SENSITIVE = "CLOSECALLBACK_ADDFPS_SENSITIVE";
	/**
	 * pgcache_fpssensitive has no separator before sensitive, unlike the other keys of this group,
	 * yet stays distinct from pgcache_fps.
	 */
	String PGCACHE_FPSSENSITIVE = "pgcache_fpssensitive";

    /**
     * 字段权限明细分录
     */
    String FIELDPERM_ENTRY = "fieldperm_entry";
    /**
     * 字段权限明细分录Id
     */
    String ENTRYFIELD_ENTRYID = "fieldperm_entryid";
    /**
     * 字段权限明细实体、字段标识
     */
    String ENTRYFIELD_FIELDNUM = "fieldperm_fieldnum";
    /**
     * 字段权限明细实体、字段名称
     */
    String ENTRYFIELD_FIELDNAME = "fieldperm_fieldname";
    /**
     * 字段权限明细实体、条件
     */
    String ENTRYFIELD_ROWCONDITION = "fieldperm_rowcondition";
    /**
     * 字段权限明细不允许编辑字段
     */
    String ENTRYFIELD_NOT_ALLOW_EDIT = "fieldperm_not_allow_edit";
    /**
     * 字段权限明细不允许查看字段
     */
    String ENTRYFIELD_NOT_ALLOW_QUERY = "fieldperm_not_allow_query";
    /**
     * 字段权限明细缓存标识
     */
    String PGCACHE_FIELDPERMDETAIL = "pgcache_fieldpermdetail";
}
