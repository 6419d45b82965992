// Stand-in for the platform: a field read from its table column; a reference names its entity in the column comment.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityProperty implements IDataEntityProperty {
    private final String name;
    private final String column;
    private final String sqlType;
    private final String refEntity;
    private final EntityType parent;

    public EntityProperty(String name, String column, String sqlType, String refEntity, EntityType parent) {
        this.name = name;
        this.column = column;
        this.sqlType = sqlType;
        this.refEntity = refEntity;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public String getColumn() {
        return column;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** Entity that a reference points at, or null for a plain field. */
    public String getRefEntity() {
        return refEntity;
    }
}
