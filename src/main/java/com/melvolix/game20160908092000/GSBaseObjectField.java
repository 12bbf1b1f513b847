/*
 * Holds a field's name, declared type and value in three public, mutable members.
 */
package com.melvolix.game20160908092000;

// 对象成员变量的名称、类型和值
public class GSBaseObjectField {
    public String name;
    public Class<?> type;
    public Object value;

    public GSBaseObjectField(String name, Class<?> type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }
}
