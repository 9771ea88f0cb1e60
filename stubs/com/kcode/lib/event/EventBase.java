// Stand-in for com.kcode.lib.event.EventBase (kcode utility library): an EventBus message with a code and optional data.
package com.kcode.lib.event;

public class EventBase<T> {

    private final int code;
    private final T data;

    public EventBase(int code) {
        this(code, null);
    }

    public EventBase(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
