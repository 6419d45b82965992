/*
 * Scheduled task that runs pending data-initialization configurations: records in status C,
 * enabled, with exec status A or D, optionally limited to one application number. A shared lock is
 * tried once only to stop when another instance already holds it. Each record is then re-read,
 * locked by its own id, and marked B with a start time. Its plugin class is run as an
 * AbstractDataInitImpl. Outside thread mode the task then writes end status C or D, the result
 * text and the incremented execution count.
 */
package kd.bd.mpdm.mservice.init;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.mservice.init.impl.AbstractDataInitImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * 负责调度执行数据初始化任务
 **/

public class MpdmDataInitExecTask extends AbstractTask {
	protected final static Log logger = LogFactory.getLog(MpdmDataInitExecTask.class);
	
	private final static String ENTITY_INIT = "mpdm_datainitconfig";
	/**最大错误次数**/
	private static final int MAX_ERROR_COUNT = 6;
	/**线程lock**/
	private static final String LOCK_KEY = "mmc-datainit-exec";
	/**待执行状态值（未执行、执行失败）**/
	private static final List<String> EXECSTATUSSET = Arrays.asList("A","D");
	/**数据初始化配置更新起始参数的sql语句**/
	private final static String UPDATESQL_START_STATUS = " update t_mpdm_datainitconfig set fexecstatus = ?,fexecbegintime = ?,fexecendtime = ? where fid = ?";
	/**数据初始化配置更新结束参数的sql语句**/
	private final static String UPDATESQL_END_STATUS = " update t_mpdm_datainitconfig set fexecstatus = ?,fexecendtime = ?,fexecresult = ?,fexecresult_tag = ?,fexeccount = ? where fid = ?";

	/**数据库路由**/
	public final static DBRoute scmDBRoute = new DBRoute("scm");
	
	
	//应用编码，用于多语言资源
	private static final String KEY_APPLYNAME="bd-mpdm-mservice";
	
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		Object appNumber = paramMap.get("appnumber");
		// A missing appnumber parameter becomes an empty string, which leaves out the application
		// filter so records of every application are queried.
		DynamicObjectCollection coll = this.getInitConfigDataColl(null==appNumber?"":appNumber.toString());

		if (coll == null || coll.isEmpty()) {//无待执行数据直接退出
			return;
		}
		
		String currentExecInstanceId=Instance.getInstanceId();
		
		//仅校验当前是否有其他实例持有执行锁，校验后即释放
		try(DLock lock=DLock.create(LOCK_KEY);){
			if(!lock.tryLock()) {
				logger.info("--------mmc.MpdmDataInitExecTask.execute---addLockError---初始化数据尝试加锁失败，数据正在执行中，本次操作终止，当前实例名称："+currentExecInstanceId);
				return;
			}
		}
			
		for (DynamicObject data : coll) {
			//刷新数据状态
			String newStatus = getInitStatus(data);
			if(!EXECSTATUSSET.contains(newStatus)) {
				logger.info("--------mmc.MpdmDataInitExecTask.execute---execInit error,initNumber="+data.getString("number")+",initName="+data.getString("name")+",当前实例名称："+currentExecInstanceId+",执行状态（"+newStatus+"）不为未执行或执行失败，本次跳过执行。");
				continue;
			}

			// Defaults describe success: status C, result ok and the instance id as result text;
			// the error paths below replace them.
			String endStatus = "C";
			String execResult = "ok";
			String execResultText = String.format(ResManager.loadKDString("执行实例：%1$s", "MpdmDataInitExecTask_3", KEY_APPLYNAME, new Object[0]),currentExecInstanceId);
			Long id = data.getLong("id");
			int execCount = data.getInt("execcount");
			//判断错误次数
			if("D".equals(newStatus) && execCount > MAX_ERROR_COUNT) {
				// A failed record past MAX_ERROR_COUNT is no longer retried: status D with count 7
				// is skipped, while count 6 still runs and is stored as 7.
				continue;
			}
			boolean isThreadMode = data.getBoolean("isthreadmode");
			//初始化加锁
			String lockKey = LOCK_KEY+"-"+data.getLong("id");
			String lockDesc = LOCK_KEY+"-"+data.getString("name");
			DLock configLock=DLock.create(lockKey,lockDesc);
			// lock() waits for the per-record lock, keyed by record id with the name as
			// description, so a second instance waits rather than running the record alongside.
			configLock.lock();
			try {
				//加锁后重新校验状态，其他实例可能已在等待期间执行完成
				if(!EXECSTATUSSET.contains(getInitStatus(data))) {
					// This continue still unlocks in finally but skips the end-status write,
					// leaving the record as the other run left it.
					continue;
				}
				// Writes status B and the start time, and clears the end time, before the plugin
				// runs.
				setInitStartStatus(id);
				//执行初始化实例
				String errorMsg = this.execInit(data);
				if(!StringUtils.isEmpty(errorMsg)) {//如果有错误信息，说明执行错误
					endStatus = "D";
					execResultText = errorMsg;
					execResult = String.format(ResManager.loadKDString("发生错误：%1$s", "MpdmDataInitExecTask_2", KEY_APPLYNAME, new Object[0]), execResultText);
				}
			} catch (Exception ex) {
				// Exceptions from the status check, plugin creation or startInit land here and
				// mark the record D with the stack trace as result text.
				logger.error(ex);
				endStatus = "D";
				execResultText = ExceptionUtils.getExceptionStackTraceMessage(ex);
				execResult = String.format(ResManager.loadKDString("发生错误：%1$s", "MpdmDataInitExecTask_2", KEY_APPLYNAME, new Object[0]), execResultText);
			}finally {
				configLock.unlock();
			}

			//非多线程模式在此更新执行结果
			if (!isThreadMode){
				// In thread mode this task writes no end status; otherwise the count grows by one
				// per finished run, success or failure.
				setInitEndStatus(id,endStatus,execResult,execResultText,execCount+1);
			}
		}
	}

	/**
	 * 方法描述：通过插件类入口，执行数据初始化
	 */
	private String execInit(DynamicObject data) {
		// An empty plugin class name returns an empty message, so the caller records the run as
		// succeeded.
		String pluginClass = data.getString("plugin");
		if(StringUtils.isEmpty(pluginClass)) {
			return "";
		}
		String errorMsg = "";
		Long id = data.getLong("id");
		try {
			// Reflection failures become a stack-trace message and a class that is not an
			// AbstractDataInitImpl a localized one; any non-empty message makes the caller mark
			// the record D.
			Object object = Class.forName(pluginClass).newInstance();
			if(AbstractDataInitImpl.class.isInstance(object)) {//父类中进行实例执行
				AbstractDataInitImpl impl = (AbstractDataInitImpl) object;
				impl.startInit(id,data.getBoolean("isthreadmode"));
			}else {
				errorMsg =String.format(ResManager.loadKDString("执行插件（%1$s）未继承标准初始化接口类。", "MpdmDataInitExecTask_1", KEY_APPLYNAME, new Object[0]), pluginClass);
			}
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
			errorMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
		}
		return errorMsg;
	}
	
	private void setInitEndStatus(Long id, String endStatus,String execResult,String execResultText,int execCount) {
		// Only execResult is cut to its first 240 characters; execResultText is stored at full
		// length.
		if(execResult!=null && execResult.length()>240) {
			execResult=execResult.substring(0, 240);
		}
		//更新表记录值
		DB.execute(scmDBRoute,UPDATESQL_END_STATUS, new Object[] {endStatus,new Date(),execResult,execResultText,execCount,id});
	}
	
	private void setInitStartStatus(Long id) {
		//更新起始状态值
		DB.execute(scmDBRoute,UPDATESQL_START_STATUS, new Object[] {"B",new Date(),null,id});
	}

	/**
	 * 方法描述：查询数据的当前最新状态值
	 */
	@SuppressWarnings("deprecation")
	private String getInitStatus(DynamicObject data) {
		// Reads only execstatus by record id, so changes made by other instances are seen.
		DynamicObject newData = QueryServiceHelper.queryOne(ENTITY_INIT, "execstatus", new QFilter[] {new QFilter("id","=",data.getLong("id"))});
		return newData.getString("execstatus");
	}

	/**
	 * @Description: 获取数据初始化待执行实例信息
	 * @return DynamicObjectCollection
	 */
	private DynamicObjectCollection getInitConfigDataColl(String appNumber) {
		//状态为C且已启用、执行状态为未执行或执行失败的实例才执行
		QFilter qf = new QFilter("status", "=", "C");
		qf.and(new QFilter("enable", "=", "1"));
		qf.and(new QFilter("execstatus", "in", EXECSTATUSSET));
		if (!StringUtils.isEmpty(appNumber)) {
			qf.and(new QFilter("appnum", "=", appNumber));
		}
		return QueryServiceHelper.query(ENTITY_INIT, getSelectProperties(), new QFilter[] {qf} );
	}
	/**
	 * @Description: 查询字段
	 * @return String
	 */
	private String getSelectProperties() {
		// id, number and name serve logging and lock keys; execstatus, plugin, execcount and
		// isthreadmode drive execution.
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",name");
		sb.append(",execstatus");
		sb.append(",plugin");
		sb.append(",appnum");
		sb.append(",execcount");
	    sb.append(",isthreadmode");
		return sb.toString();
	}
}
