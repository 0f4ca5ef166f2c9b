/*
 * A message holding an int type and an arbitrary data object, each set through its own setter.
 */
package com.torderel.golder_module.common;

/**
 * 发送给uniapp的消息，序列化为 {"type":code,"data":...}
 */
public class M {
    private int type;
    private Object data;

    public void setType(int type) {
        this.type = type;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
