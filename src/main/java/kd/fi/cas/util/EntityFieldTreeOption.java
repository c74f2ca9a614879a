/*
 * Carries the settings that EntityTreeUtil.getEntityFieldNodes reads, filled through setters after
 * create(): the entity whose fields make up the tree and whether entries are walked. That method
 * does not read the expression type or the field type.
 */
package kd.fi.cas.util;

import kd.bos.entity.MainEntityType;

/**
 * 实体字段树的选项
 */
public class EntityFieldTreeOption {

    /**
     * getEntityFieldNodes uses this without a null check, so it must be set first.
     */
    private MainEntityType entityType;
    /**
     * False by default, so entries and their fields are left out unless this is set.
     */
    private boolean readEntryEntity;
    private ExpressionType exprType;
    private Class<?> fieldType;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }
}
