/*
 * Forwards a replace-by-quantity request for a source entity number to a new
 * ReplaceByQtyServiceImpl and returns its String result unchanged.
 */
package kd.bd.mpdm.mservice.sdk.impl;

import kd.bd.mpdm.mservice.replace.ReplaceByQtyServiceImpl;
import kd.sdk.mmc.mpdm.IReplaceByQtySDKService;

/**
 * MMC-按数量替换二级端SDK实现
 */
public class ReplaceByQtySDKServiceImpl implements IReplaceByQtySDKService {
    @Override
    public String replaceByQty(String srcEntityNumber) {
        ReplaceByQtyServiceImpl replaceByQtyService = new ReplaceByQtyServiceImpl();
        return replaceByQtyService.replaceByQty(srcEntityNumber);
    }
}
