/*
 * Publishes this module's SDK service implementations by storing a new instance of each in a
 * static field of MpdmInitializer when the framework calls start. Code that reads those fields
 * sees these implementations only after that call. stop does nothing.
 */
package kd.bd.mpdm.mservice.appstart;

import kd.bd.mpdm.mservice.sdk.impl.MatReplacePlanSDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.PlanScopeHelperSDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.ProgrammeSDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.ReplaceByQtySDKServiceImpl;
import kd.bd.mpdm.mservice.sdk.impl.TransactionTypeSDKServiceImpl;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.sdk.mmc.mpdm.MpdmInitializer;

/**
 * @description 用来初始化SDK的ServiceImpl对象。
 */
public class MpdmAppStarter implements AppStarter, Service {
	public String getName() {
		return "";
	}

	/**
	 * Each call builds fresh instances and overwrites all five fields, replacing whatever an
	 * earlier call stored.
	 */
	@Override
	public void start() {

		// 初始化方案已满日期SDK
		MpdmInitializer.iplanScopeHelperSDKService =new PlanScopeHelperSDKServiceImpl();
		// 初始化工序方案SDK
		MpdmInitializer.iprogrammeSDKService = new ProgrammeSDKServiceImpl();
		// 初始化替代方案SDK
		MpdmInitializer.iMatReplacePlanSDKService = new MatReplacePlanSDKServiceImpl();
		// 初始化替代套数SDK
		MpdmInitializer.iReplaceByQtySDKService = new ReplaceByQtySDKServiceImpl();
		// 初始化事务类型SDK
		MpdmInitializer.iTransactionTypeSDKService = new TransactionTypeSDKServiceImpl();
	}

	@Override
	public void stop() {

	}

	public boolean isStarted() {
		return false;
	}

}
