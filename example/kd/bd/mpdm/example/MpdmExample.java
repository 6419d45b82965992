/*
 * Shows how this module is brought up and used end to end. It installs a request context with an
 * account and user, then starts the two starters. It inserts one transaction-type row and reads it
 * back through the SDK data cache. The starters are stopped in the reverse order of their start.
 */
package kd.bd.mpdm.example;

import kd.bd.mpdm.mservice.MpdmNodeAppServiceStarter;
import kd.bd.mpdm.mservice.appstart.MpdmAppStarter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.sdk.mmc.mpdm.MpdmInitializer;

/**
 * 示例：按平台的方式启动本模块（请求上下文、两个启动类），通过 SDK 读取一条事务类型，再停止。
 */
public class MpdmExample {

    public static void main(String[] args) {
        RequestContext ctx = new RequestContext();
        ctx.setAccountId("demo");
        ctx.setCurrUserId(1L);
        RequestContext.set(ctx);

        MpdmAppStarter appStarter = new MpdmAppStarter();
        MpdmNodeAppServiceStarter nodeStarter = new MpdmNodeAppServiceStarter();
        appStarter.start();
        nodeStarter.start();

        long id = ID.genLongId();
        DB.execute(new DBRoute("scm"), "INSERT INTO t_mpdm_transactproduct (fid, fnumber, fname) VALUES (?, ?, ?)",
                new Object[]{id, "TT-001", "Standard production"});
        // The row is looked up by the id it was just inserted with, so the printed number and name
        // are the values written above.
        DynamicObject type = MpdmInitializer.iTransactionTypeSDKService.getDataCacheByID(id);
        System.out.println("transaction type " + id + ": " + type.getString("number") + " " + type.getString("name"));

        nodeStarter.stop();
        appStarter.stop();
    }
}
