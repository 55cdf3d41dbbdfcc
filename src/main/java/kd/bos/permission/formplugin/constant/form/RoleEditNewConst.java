/*
 * Adds the role edit form's names on top of AssignPermConst: header and entry field keys, toolbar
 * items, callback ids, operation names, tab ids and the string suffixes for entity, app, cloud and
 * tree root. Three static methods return localized prompts through ResManager, passing SYSTEM_TYPE
 * as the third argument; its text matches the literal that AssignPermConst passes. Some names
 * redeclare inherited ones. Where the value differs, as with BARITEM_SAVE and OP_CHOOSEFIELD, the
 * name reached through this interface yields the value given here.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

/**
 * 角色编辑页面常量
 *
 */
public interface RoleEditNewConst extends AssignPermConst{
    /**
     * 当前角色尚未保存，无法删除
     */
    static String getINFO_CANT_DEL(){
    	// SYSTEM_TYPE is a compile-time constant field, so this method can use it even though it
    	// is declared further down.
    	return ResManager.loadKDString("当前角色尚未保存，无法删除", "RoleEditNewConst_0", SYSTEM_TYPE);
    }

    /**
     * 当前角色已禁用，无法删除
     */
    static String getINFO_DEL_DISABLE(){
    	return ResManager.loadKDString("当前角色已禁用，无法删除", "RoleEditNewConst_1", SYSTEM_TYPE);
    }

    /**
     * 请先保存
     */
    static String getINFO_SAVEFIRST(){
    	return ResManager.loadKDString("请先保存", "RoleEditNewConst_2", SYSTEM_TYPE);
    }

    /**
     * Same text as the literal passed in AssignPermConst's message methods, so both interfaces
     * load their messages with one identical third argument.
     */
    String SYSTEM_TYPE = "bos-permission-formplugin";
    
    /**
     * 表单id
     */
    String FORM_NAME = "perm_role_edit";
    String FORM_ROLE_ORG2USER = "perm_roleorguser";

    /** 角色-维度绑定用户(多用户) */
    String FORM_ROLE_DIM2USER = "perm_roleassignuser_multi";
    /** 角色-维度绑定用户组 */
    String FORM_ROLE_DIM2USRGRP = "perm_roleassignusrgrp_mul";
    /** 角色-用户绑定维度 */
    String FORM_ROLE_USER2ORG = "perm_roleuserorg";

    /**
     * 工具条按钮标识
     */
    /** 新建 */
    String BARITEM_NEW = "baritem_new";
    /** 复制 */
    String BARITEM_COPY = "baritem_copy";
    /** 删除 */
    String BARITEM_DEL = "bar_delete";
    /** 禁用 */
    String BARITEM_DISABLE = "bar_disable";
    /** 启用 */
    String BARITEM_ENABLE = "bar_enable";
    /** 组织授权用户 */
    String BARITEM_ORG2USER = "baritem_org2user";
    /** 角色分配用户（多用户） */
    String BARITEM_DIM2USER = "baritem_dim2user";
    /** 用户授权（角色授权） */
    String BARITEM_USER2ORG = "baritem_user2org";
    /**
     * 选择字段
     */
    String BARITEM_CHOOSE_FIELD = "baritem_choosefield";

    /** 数据规则itemId */
    String BARITEM_NEWDATARULE = "add_datarule";
    /**
     * Hides AssignPermConst.BARITEM_SAVE (baritem_save); code that reads BARITEM_SAVE through this
     * interface gets bar_save instead.
     */
    String BARITEM_SAVE = "bar_save";

    /**
     * 头模型字段
     */
    String FIELD_NUMBER = "number";
    String FIELD_NAME = "name";
    String FIELD_BIZAPP = "bizdomain";
    String FIELD_TYPE = "roletype";
    String FIELD_GROUP = "group";
    String FIELD_REMARK = "remark";
    String FIELD_ROLEID = "roleid";
    /** 维度类型 */
    String FIELD_DIMTYPE = "dimtypeid";
    /** 维度类型ID */
    String FIELD_DIMTYPE_ID = "dimtypeid_id";

    /**
     * 分录模型字段
     */
    String ENTRY_ASSIGNUSER = "entryentity_assignuser";
    /** 数据规则 */
    String ENTRYENT_DATARULE = "entryentity_datarule";
    /** 基础资料数据规则 */
    String ENTRYENT_BDDATARULE = "entryentity_bddatarule";
    /** 授权分录 */
    String ENTRYENT_ADMINGRP = "entry_assign_admingrp";
    String ENTRYPROP_PERMITEM = "permitem";
    /** 数据规则分录属性 */
    String ENTRYPROP_DATARULE = "datarule";
    /** 基础资料类型 */
    String ENTRYPROP_BASEDATATYPE = "basedatatype";
    /** 属性标识 */
    String ENTRYPROP_BDPROPKEY = "bdpropkey";
    /** 属性名称 */
    String ENTRYPROP_BDPROPNAME = "bdpropname";
    String ENTRYPROP_BDENTITY = "bdentity";

    String ENTRYPROP_BDDATARULE = "bddatarule";

    String ENTRYPROP_ADMINGRP = "admingrp";

    /** 是否允许用户修改此角色 */
    String ENTRYPROP_ROLEMODIFIABLE = "rolemodifiable";
 
    
    /**
     * 选择框
     */
    String CHKBX_INCLUDEALL = "chkincludeall";
    /**
     * Same text as AssignPermConst.SHOW_NUM, so on one form both constants name the same control.
     */
    String CHKBX_SHOWNUM = "shownum";

    /**
     * 页面缓存key
     */
    String PAGECACHE_ROLEID = "roleId";
    /**
     * Same text as AssignPermConst.PGCACHE_TEMP_DELFIELD, so the two names read and write one
     * page-cache entry.
     */
    String PGCACHE_DELFIELD="pageCache_temp_delField";

    /**
     * 回调id
     */
    String CALLBACKID_DEL = "CallBackId_del";
    /**
     * Redeclares the inherited constant with the identical value continue_close, so either
     * reference yields the same callback id.
     */
    String CALLBACKID_UPDATE_CHECK = "continue_close";
    String CALLBACKID_ISNEWROLE = "confirm_isNewRole";
    /*
     * 基础资料属性的回调Id
     */
	String CALLBACKID_DATARULE_BDPROPKEY = "CallBackId_bdPropKey";

    /** 新增授权组织回调 */
    String CALLBACKID_NEWENTRY_ADMINGRP = "CallBackId_newEntry_AdminGrp";
    /** 删除授权组织回调 */
    String CALLBACKID_DELENTRY_ADMINGRP = "CallBackId_delEntry_AdminGrp";
    /** 角色使用范围指派到其他主体回调 */
    String CALLBACKID_USESCOPE_ASSIGN2OTHER = "CallBackId_usescope_assign2Other";
    /** 角色使用范围由对所有人到仅自己回调 */
    String CALLBACKID_USESCOPE_PUBLIC2PRIVATE = "CallBackId_usescope_public2private";

    /**
     * 表单打开参数
     */
    /** 用户维度至用户 */
    String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    /** 用户至用户维度 */
    String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    
    /**
     * 控件标识
     */
    String TAB_DATARULE = "tab_datarule";
    /**
     * TABPAGE_DATARULE (singular) and TABPAGE_DATARULES below are different keys; the plural one
     * repeats AssignPermConst's value tabpage_datarules.
     */
    String TABPAGE_DATARULE = "tabpage_datarule";
    /*
     * 当前规则树列表
     */
    String TABPAGE_DATARULES = "tabpage_datarules";
    String TABPAGE_ASSIGNUSER = "tabpage_assignuser";
    String TABPAGE_ASSIGNADMGRP = "tabpage_assignadmingrp";
    /**
     * 操作标识
     */
    String OP_NEWENTRY_DATARULE = "newentry_datarule";
	/**
	 * 新增基础资料数据规则分录项
	 */
    String OP_NEWENTRY_BDDATARULE = "newentry_bddatarule";
    /** 新增授权组织 */
    String OP_NEWENTRY_ADMINGRP = "newentry_admingrp";
    /**
     * Same text, deleteentry, as AssignPermConst.OP_DELORG, so the two operation names cannot be
     * told apart by value.
     */
    String OP_DELENTRY_FIELDPERM = "deleteentry";
    /** 删除授权组织 */
    String OP_DELENTRY_ADMINGRP = "deleteentry_admingrp";

	/**
	 * 删除数据规则分录项
	 */
    String OP_DELENTRY_DATARULE = "deleteentry_datarule";
    String OP_DELENTRY_BDDATARULE = "deleteentry_bddatarule";
    /** 用户授权 */
    String OP_ASSIGNUSER = "assignuser";
    String OP_DISABLE = "disable";
    String OP_ENABLE = "enable";
    /**
     * 控件标识。
     */
    String BTN_ADDADMINGRP = "addadmingrp";
    /**
     * 控件标识
     */
    String BTN_DELADMINGRP = "deleteadmingrp";
    /**
     * Hides AssignPermConst.OP_CHOOSEFIELD (donothing_choosefield); through this interface the
     * name yields choosefield instead.
     */
    String OP_CHOOSEFIELD = "choosefield";
    /**
     * 用于保存后的标记
     * @deprecated 已弃用
     */
    @Deprecated
    String OP_DONOTHING_SAVE = "donothing_forsave";

    /**
     * 当前角色id
     */
    String CURRENT_ROLE_ID = "current_role_id";

    /**
     * 复制角色id
     */
    String COPY_ROLE_ID = "copy_role_id";
    /**
     * Sits beside TABPAGE_DATARULE; the bd prefix keeps the base-data rule tab a separate control
     * id.
     */
    String TABPAGE_BDDATARULE = "tabpage_bddatarule";
    
    /**
     * 数据规则已改变
     */
	String DATARULE_CHANGE = "datarule_change";
	/**
	 * 授权组织已改变
	 */
	String ADMINGRP_CHANGE = "adminGrp_change";
	
	/**
	 * 实体后缀
	 */
	String SUFFIX_ENTITY = "#entity";
	/**
	 * 应用后缀
	 */
	String SUFFIX_APP = "#app";
	/**
	 * 云后缀
	 */
	String SUFFIX_CLOUD = "#cloud";
	
	/**
	 * 树形的根
	 */
	String SUFFIX_ROOT = "#FIRST";
}
