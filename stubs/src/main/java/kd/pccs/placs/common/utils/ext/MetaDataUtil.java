/*
 * Stand-in written from this project's callers: builds an app's entity ids, such as pmpt_task.
 */
package kd.pccs.placs.common.utils.ext;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetaDataUtil {
    public static String getEntityId(String appId, String name) {
        return appId + "_" + name;
    }

    public static MainEntityType getDT(String appId, String name) {
        return EntityMetadataCache.getDataEntityType(getEntityId(appId, name));
    }
}
