/*
 * Saves a user's directly disabled function permissions as a background task, working from the
 * edit state the open permission form left in its page cache. execute reports progress and turns
 * any failure into an error notice. dealTask does the main work: it parses the cached dimension
 * and function-permission data, and prepareDisFucPermData diffs the original and current
 * permission lists of each changed dimension into delete and insert rows. saveDisFun2DB then
 * applies all delete, update and insert batches to t_perm_disfunperm in one transaction. When
 * permission logging is enabled, snapshots taken before and after the save are compared, and
 * signPermLog and save2PermLog write the differences to the permission log.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermMessage;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.ListUtils;

/** 
* 此任务类用来执行用户直接禁用功能权限的保存操作。
*/
public class UserAssignDisFunMultiTask extends AbstractTask{
	
	/**
	 * Shared by every method here; errors are logged at warn level and malformed permission
	 * entries at debug level.
	 */
	private static final Log logger = LogFactory.getLog(UserAssignDisFunMultiTask.class);
	
	/**
	 * Any exception from dealTask is caught here, including the KDBizException that dealTask
	 * rethrows. It is logged and sent back as an errorNotice carrying its message. On success the
	 * success notice has already been sent by dealTask before progress reaches 98.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务",
				"UserAssignDisFunMultiTask_0", "bos-permission-formplugin", new Object[0]);
		int progress = 0;
		// Progress is reported in the order 0, 2, 40, 80 and 98 across execute and dealTask.
		feedbackProgress(progress, desc, null);
		try {
			dealTask(params);

			desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。",
					"UserAssignDisFunMultiTask_1", "bos-permission-formplugin", new Object[0]);
			progress = 98;
			feedbackProgress(progress, desc, null);
		} catch (Exception e) {
			logger.warn("UserAssignDisFunMultiTask.execute error", e);
			// A null showTime means wrapFeedBack leaves the showTime key out of the custom data.
			wrapFeedBack(false, "errorNotice",
					String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UserAssignDisFunMultiTask_2",
							"bos-permission-formplugin", new Object[0]), e.getMessage()),
					null);
		}
	}
	
	/**
	 * 处理任务
	 */
	private void dealTask(Map<String, Object> params) {
		// Any failure in this block is logged and rethrown as a KDBizException with error code "0"
		// and the original message, which execute then reports.
		try {
			String desc = ResManager.loadKDString("直接禁权界面数据获取完毕，准备进行解析。",
					"UserAssignDisFunMultiTask_3", "bos-permission-formplugin", new Object[0]);
			int progress = 2;
			feedbackProgress(progress, desc, null);
			
			boolean enablePermLog = PermCommonUtil.isEnablePermLog();
			String langStr = RequestContext.get().getLang().name();
			
			String pageId = (String) params.get("pageId");
			// The pageId parameter must name a view in the current session. The view is fetched
			// without plugins, and only its page cache and model are read.
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			IPageCache pageCache = view.getPageCache();
			IDataModel dataModel = view.getModel();
			// If the user field is empty, the following getLong call throws, and the catch block
			// below reports the error.
			DynamicObject user = (DynamicObject) dataModel.getValue("user");
			Long userId = user.getLong("id");

			AssignPermCacheUtil assignPermCacheUtil = new AssignPermCacheUtil(pageCache);
			Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
			
			// key：数据类型；value：<维度id, 受益维度和包含下级>
			Map<String, Map<String, String>> dimAssignInfo = SerializationUtils
					.fromJsonString(pageCache.get("pgcache_user_assign_dimperm_info"), Map.class);

			// Keys in both sets have the form "type|id", for example "T|100", which splits into
			// type "T" and dimension id 100.
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
			Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
			
			Map<String, Map<String,String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
			// Both maps are keyed by the same "type|id" keys as the change set, and each value is
			// a JSON list of permission entries.
			Map<String,String> oriFuncPerm = assignPermOriInfoMap.get("tree_funcperm");

			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			Map<String,String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");

			// Each Object[] is one batch parameter row. Its element order must match the
			// placeholders of the matching SQL statement in saveDisFun2DB.
			List<Object[]> delDimList = new ArrayList<>(100);
			List<Object[]> addDimDisPermDetailList = new ArrayList<>(100);
			List<Object[]> delDimDisPermDetailList = new ArrayList<>(100);
			List<Object[]> updateIncludeSubDim = new ArrayList<>(100);

			// 构造删除受益维度的数据
			for (String sourceKey : removeDimSet) {
				// A key without a pipe, or with a non-numeric id, throws here and aborts the whole
				// task before anything is written.
				String[] arr = sourceKey.split("\\|");
				String dimType = arr[0];
				String dimIdStr = arr[1];
				// The type part is resolved to its entity number below, before the delete runs.
				delDimList.add(new Object[] { userId, Long.valueOf(dimIdStr), dimType });
			}
			
			// Each control type is stored under both its entity number and its number, both
			// pointing to {number, entity, ctrlTypeId, name}, so a lookup by either form finds it.
			Map<String, String[]> dimTypeInfos = new HashMap<>(16);
			List<PermCtrlType> permCtrlTypeList = IsoDimHelper
					.getPermCtrlTypeList(new PermCtrlTypeReq());
			for(PermCtrlType ctrlType : permCtrlTypeList) {
				String ctrlTypeId = ctrlType.getId();
				String entityNum = ctrlType.getBizobjectid();
				String number = ctrlType.getNumber();
				String name = ctrlType.getName();
				
				String[] dataArr = new String[] { number, entityNum, ctrlTypeId, name };
				//都放进去
				dimTypeInfos.put(entityNum, dataArr);
				dimTypeInfos.put(number, dataArr);
			}
			// Replaces the type at index 2 of each row, in place, with the entity number at index
			// 1 of the info array, because fdimtype is matched against that value. Types not found
			// in the map fall back to getSuitableDimType.
			for (Object[] delParam : delDimList) {
				String delDimType = (String) delParam[2];
				String[] suitableDimType = dimTypeInfos.containsKey(delDimType) ? dimTypeInfos.get(delDimType)
						: PermCommonUtil.getSuitableDimType(delDimType);
				delParam[2] = suitableDimType[1];
			}
			
			long currUserId = RequestContext.get().getCurrUserId();
			Date curTime = new Date();
			// 构造修改数据
			for (String sourceKey : dimDataChangeSet) {
				String[] dimInfo = sourceKey.split("\\|");
				String dimType = dimInfo[0];
				String dimIdStr = dimInfo[1];
				Long dimId = Long.valueOf(dimIdStr);
				String dimEntity;
				
				// Known types are read from the map. Any other type is resolved once and then
				// cached under both its number and its entity, so later keys of the same type skip
				// the lookup.
				if(dimTypeInfos.containsKey(dimType)) {
					String[] suitableDimType = dimTypeInfos.get(dimType);
					String dimNum = suitableDimType[0];
					dimEntity = suitableDimType[1];
				}else {
					String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
					String dimNum = suitableDimType[0];
					dimEntity = suitableDimType[1];
					dimTypeInfos.put(dimNum,suitableDimType);
					dimTypeInfos.put(dimEntity,suitableDimType);
				}
				
				// Each value is a comma-separated string: index 1 is the include-sub value, and
				// index 2 is "1" when that value was changed. For example "x,1,1" gives includeSub
				// "1" and adds an update row. A type or id missing from this map throws and aborts
				// the task.
				Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
				String[] dimPermInfoArr = curDimTypeAssignInfo.get(dimIdStr).split(",");
				String includeSub = dimPermInfoArr[1];
				boolean changeIncludeSub = "1".equals(dimPermInfoArr[2]);
				if (changeIncludeSub) { // 包含下级发生了修改
					// The row order follows the UPDATE statement: fisincludesuborg, modifier,
					// modify time, then the WHERE values user, org and dimension type.
					updateIncludeSubDim.add(new Object[]{includeSub, currUserId, curTime, userId, dimId, dimEntity});
				}
				prepareDisFucPermData(userId,sourceKey,dimId, dimEntity, includeSub, oriFuncPerm,
						curFuncPerm, addDimDisPermDetailList, delDimDisPermDetailList);
			}
			
			desc = ResManager.loadKDString("禁用权限界面信息解析完毕，进行数据存储。",
					"UserAssignDisFunMultiTask_4", "bos-permission-formplugin", new Object[0]);
			progress = 40;
			feedbackProgress(progress, desc, null);
			
			// Stopping is checked only here, after parsing and before any write, so a stop at this
			// point leaves the database unchanged.
			if (isStop()) {
				stop();
			}
			List<Map<String, Object>> permLogMapList = new ArrayList<>(10);
			// With logging on, dimension-disable data is read before and after the save and then
			// compared. Each piece that splitDiffMap returns becomes its own log map under
			// "diffDimDisMap".
			if (enablePermLog) {
				// 获取操作前维度禁权数据
				List<LogDimDis> preDimDisList = PermDirectLogHelper.getDimDisListMulti(userId,
						new HashSet<>(), dimTypeInfos, dimInfoMap, langStr);
				
				saveDisFun2DB(delDimList, updateIncludeSubDim, addDimDisPermDetailList, delDimDisPermDetailList);
				
				// 获取操作后维度禁权数据
				List<LogDimDis> afterDimDisList = PermDirectLogHelper.getDimDisListMulti(userId,
						new HashSet<>(), dimTypeInfos, dimInfoMap, langStr);
				// 比较生成日志内容
				Map<String, Object> diffDimDisMap = LogDimDis.logCompareMutiThread(preDimDisList,
						afterDimDisList);
				List<Map<String, Object>> diffDimDisMapList = PermMessage
						.splitDiffMap(diffDimDisMap);
				for (Map<String, Object> mm : diffDimDisMapList) {
					Map<String, Object> permLogMap = new HashMap<String, Object>(8);
					permLogMap.put("diffDimDisMap", mm);
					permLogMapList.add(permLogMap);
				}
			} else {
				
				saveDisFun2DB(delDimList, updateIncludeSubDim, addDimDisPermDetailList, delDimDisPermDetailList);
			}
			
			// Called for this user after every save, whether or not logging is on.
			PermCommonUtil.cancelShowForm(Collections.singletonList(userId), null, false);
			
			desc = ResManager.loadKDString("数据存储进行中，请稍后。",
					"UserAssignDisFunMultiTask_5", "bos-permission-formplugin", new Object[0]);
			progress = 80;
			feedbackProgress(progress, desc, null);
			
			// signPermLog catches its own errors, so a logging failure cannot turn a completed
			// save into an error notice.
			signPermLog(enablePermLog, user, permLogMapList, params);
			
			wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。",
					"UserAssignDisFunMultiTask_6", "bos-permission-formplugin", new Object[0]), 3000);
		} catch (Exception e) {
			logger.warn("UserAssignDisFunMultiTask.saveDisablePerm error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
		}
	}
	
	/**
	 * 根据缓存编号的变更信息，构建用户的禁用的功能权限信息。
	 */
	private void prepareDisFucPermData(Long userId, String sourceKey, Long dimId, String dimEntity,
			String includeSub,Map<String, String> oriFuncPerm, Map<String, String> curFuncPerm,
			List<Object[]> addDimDisPermDetailList, List<Object[]> delDimDisPermDetailList) {
		// When both the original and current entries for this key are null or empty, nothing is
		// added or deleted for it.
		String sourceStr = oriFuncPerm.get(sourceKey);
		if (StringUtils.isEmpty(sourceStr) && StringUtils.isEmpty(curFuncPerm.get(sourceKey))) {
			return;
		}

		List<String> oriDetail = StringUtils.isEmpty(sourceStr) ? new ArrayList<String>()
				: SerializationUtils.fromJsonStringToList(sourceStr, String.class);
		List<String> curDetail = SerializationUtils.fromJsonStringToList(curFuncPerm.get(sourceKey), String.class);		
		// ListUtils.removeAll returns new lists. Entries in the original list but not the current
		// one become deletes, and entries only in the current list become inserts; entries in both
		// lists produce nothing.
		List<String> delPerms = ListUtils.removeAll(oriDetail, curDetail);
		List<String> addPerms = ListUtils.removeAll(curDetail, oriDetail);
		
		for (String delPerm : delPerms) {
			// Entries are split on four spaces and need at least 10 fields. Index 5 is the app id,
			// index 6 the entity number and index 9 the permission item id. Shorter entries are
			// logged at debug level and skipped.
			String[] arr = delPerm.split("    ");
			if (arr.length < 10) {
				logger.debug("arr[]:" + Arrays.toString(arr));
				continue;
			}
			String appId = arr[5];
			String entityNum = arr[6];

			String permItemId = arr[9];
			
			// The element order matches the placeholders of the per-item DELETE statement.
			Object[] delParam = new Object[] { userId, dimId, appId, entityNum, permItemId,
					dimEntity};
			delDimDisPermDetailList.add(delParam);
		}
		if(null != addPerms && !addPerms.isEmpty()) {
			// The business type is looked up only when there are additions. A null result gives an
			// empty description.
			PermLogBusiType permLogBusiType = PermLogService
					.getPermLogBusiType("userdirect_disfun_save", false);
			// fromtypedesc：t_perm_disfunperm 表字段，表示权限来源业务的描述
			String fromtypedesc = null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc();
			long currUserId = RequestContext.get().getCurrUserId();
			Date curTime = new Date();

			for (String addPerm : addPerms) {
				String[] arr = addPerm.split("    ");
				if (arr.length < 10) {
					logger.debug("arr[]:" + Arrays.toString(arr));
					continue;
				}
				String appId = arr[5];
				String entityNum = arr[6];

				String permItemId = arr[9];

				// The leading "" is a slot for the row id, which saveDisFun2DB fills in. The other
				// twelve values follow the INSERT placeholders from fuserid onward, while
				// fentryid, ffrom, fbizroleid and fsource are fixed literals in the SQL.
				Object[] userPermDetailParam = new Object[] { "", userId, dimId, appId, entityNum, permItemId,
						dimEntity,includeSub, fromtypedesc, currUserId, curTime, currUserId, curTime };
				addDimDisPermDetailList.add(userPermDetailParam);
			}
		}
	}

	/**
	 * 处理数据库保存事务操作
	 */
	private void saveDisFun2DB(List<Object[]> delDimList, List<Object[]> updateIncludeSubDim,
			List<Object[]> addDimDisPermDetailList, List<Object[]> delDimDisPermDetailList) {
		// TX.required joins or starts a transaction, so all four batches either commit together or
		// roll back together.
		try (final TXHandle h = TX.required()) {
			try {
				// Deletes run before inserts, so the dimension-wide delete cannot remove rows
				// inserted in the same call for that user, org and type. Empty lists skip their
				// statement.
				if (!CollectionUtils.isEmpty(delDimList)) {
					String sql = "DELETE FROM t_perm_disfunperm WHERE fuserid = ? AND forgid = ? AND fdimtype = ?";
					DB.executeBatch(DBRoute.permission, sql, delDimList);
				}
				if (!CollectionUtils.isEmpty(delDimDisPermDetailList)) {
					String sql = "DELETE FROM t_perm_disfunperm WHERE fuserid = ? AND forgid = ? AND fbizappid = ? AND fentitytypeid = ? AND fpermitemid = ? AND fdimtype = ?";
					DB.executeBatch(DBRoute.permission, sql, delDimDisPermDetailList);
				}
				if (!CollectionUtils.isEmpty(updateIncludeSubDim)) {
					String sql = "UPDATE t_perm_disfunperm SET fisincludesuborg = ?, fmodifierid = ?, fmodifytime = ? WHERE fuserid = ? AND forgid = ? AND fdimtype = ?";
					DB.executeBatch(DBRoute.permission, sql, updateIncludeSubDim);
				}
				if (!CollectionUtils.isEmpty(addDimDisPermDetailList)) {
					// One id is generated per insert row and written into slot 0, in list order.
					String[] userDisFuncPermIds = DB.genStringIds("t_perm_disfunperm",
							addDimDisPermDetailList.size());
					int index = 0;
					for (Object[] param : addDimDisPermDetailList) {
						param[0] = userDisFuncPermIds[index++];
					}
					
					String sql = "INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fbizappid, fentitytypeid, fpermitemid, fentryid, ffrom, fbizroleid, fsource, fdimtype, fisincludesuborg, ffromtypedesc, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (?, ?, ?, ?, ?, ?, ' ', 0, 0, 2, ?, ?, ?, ?, ?, ?, ?) ";
					DB.executeBatch(DBRoute.permission, sql, addDimDisPermDetailList);
				}
			} catch (Exception e) {
				logger.warn("UserAssignDisFunMultiTask.saveDisFun2DB tx error", e);
				// The transaction is marked for rollback and the error is rethrown, and closing
				// the handle ends the transaction. dealTask then reports the error and skips
				// logging.
				h.markRollback();
				throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
			}
		}
	}
	
	/**
	 * 记录用户直接禁用功能权限操作日志
	 */
	@SuppressWarnings("unchecked")
	private void signPermLog(boolean enablePermLog, DynamicObject user, List<Map<String, Object>> permLogMapList,
			Map<String, Object> params) {
		try {
			// Only non-empty difference maps produce a log entry. Before the entry is saved, the
			// language and the affected user id are added to the map.
			if (enablePermLog) {
				for (Map<String, Object> permLogMap : permLogMapList) {
					Map<String, Object> diffDimDisFuncMap = (Map<String, Object>) permLogMap
							.get("diffDimDisMap");
					if (!CollectionUtils.isEmpty(diffDimDisFuncMap)) {
						Long userId = user.getLong("id");
						permLogMap.put("langStr", RequestContext.get().getLang().name());
						// 人员
						permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));
						String userName = user.getString("name");
						String userNumber = user.getString("number");
						String opbtn = ConstantsHelper.getSave();
						save2PermLog("baritem_save", opbtn,String.valueOf(userId), userNumber, userName, permLogMap,params);
					}
				}
			}
		} catch (Exception e) {
			logger.warn("UserDirectAssignPermMultiTask.signPermLog error", e);
		}
	}
	
	/**
	 * 权限日志保存
	 */
	private void save2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
			Map<String, Object> diffLogMap, Map<String, Object> params) {
		try {
			// appId and formNum come from the task parameters, and the cloud id is looked up from
			// appId.
			String appId = (String) params.get("appId");
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
			String formNum = (String) params.get("formNum");
			
			Map<String, Object> map = new HashMap<>(20);
			map.put("number", PermLogUtil.getPermLogFnumber());
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_disfun_save");
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method",
					"kd.bos.permission.formplugin.task.UserAssignDisFunMultiTask.save2PermLog");
			map.put("op_item_id", opItemId);// 操作人员ID
			map.put("op_item_number", opItemNumber);// 操作人员Number
			map.put("op_item_name", opItemName);// 操作人员Name

			// The whole difference map, including langStr and influenceUsers, is serialized to
			// JSON with Jackson and compressed into diff_content.
			String compress = StrUtil.compress(new ObjectMapper().writeValueAsString(diffLogMap));
			map.put("diff_content", compress);

			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			list.add(map);
			// Each call writes one log record of the PERM type.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Failures are only logged, and the other difference maps are still processed.
			logger.warn("UserAssignDisFunMultiTask.save2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}
	
	/**
	 * Builds the custom data the page reads: the success flag, message type, message text and,
	 * when given, how long to show the message.
	 */
	private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
		HashMap<String, Object> result = new HashMap();
		result.put("success", Boolean.valueOf(success));
		result.put("msgType", msgType);
		result.put("msg", msg);
		if (showTime != null)
			result.put("showTime", showTime);
		feedbackCustomdata(result);
	}
}
