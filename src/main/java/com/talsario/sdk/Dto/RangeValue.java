/*
 * Holds a start timestamp paired with a value of any type, both fixed at construction and only
 * readable through getters.
 */
package com.talsario.sdk.Dto;

public class RangeValue {
    private Long startDate;
    private Object value;

    public RangeValue(Long startDate, Object value) {
        this.startDate = startDate;
        this.value = value;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Object getValue() {
        return value;
    }
}
