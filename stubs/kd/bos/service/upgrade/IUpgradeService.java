// Stand-in for the platform: an upgrade plug-in, called after the app's schema SQL has run.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
