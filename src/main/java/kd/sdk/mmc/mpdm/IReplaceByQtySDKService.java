package kd.sdk.mmc.mpdm;

/**
 * MMC-按数量替换SDK
 */
public interface IReplaceByQtySDKService {

    /** 按数量替换 */
    String replaceByQty(String srcEntityNumber);
}
