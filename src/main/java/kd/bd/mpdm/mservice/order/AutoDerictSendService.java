/*
 * Handles a business event whose source is parsed as JSON and passes its orgAndEntryIds map,
 * orgIdAndRuleId map and entityName to AutoDirectSendUtils.genDirectdelbill. If the source is an
 * array, only its first element is used. If the source parses to null, the event id is returned.
 */
package kd.bd.mpdm.mservice.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.directsend.AutoDirectSendUtils;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

public class AutoDerictSendService implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        //中间表数据就一条，直接取第一条数据。
        Object jParamObject = JSONObject.parse(evt.getSource());
        JSONObject jparam = null;
        if (jParamObject == null) {
            return evt.getEventId();
        }
        // An empty array, or JSON that is neither an array nor an object, leaves jparam null. In
        // that case no bill generation runs, and the default handleEvent result is returned.
        if (jParamObject instanceof JSONArray) {
            JSONArray jarray = (JSONArray) jParamObject;
            if (jarray.size() > 0) {
                jparam = jarray.getJSONObject(0);
            }
        } else if (jParamObject instanceof JSONObject) {
            jparam = (JSONObject) jParamObject;
        }
        if (jparam != null) {
            // Both maps are read as raw Map.class, so their declared generic key and value types
            // are not checked at runtime.
            Map<String, Set<Object>> orgAndEntryIds = jparam.getObject("orgAndEntryIds", Map.class);
            Map<Long, Long> orgIdAndRuleId = jparam.getObject("orgIdAndRuleId", Map.class);
            String entityName = jparam.getString("entityName");
            AutoDirectSendUtils.genDirectdelbill(orgAndEntryIds, orgIdAndRuleId, entityName);
        }
        return IEventServicePlugin.super.handleEvent(evt);
    }
}
