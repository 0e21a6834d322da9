/*
 * Carries processTime, rangeList and sliceSize values. Unlike the other models shown, it is not
 * final and has no typed clone or set. Its setters also return void, so calls cannot be chained.
 */
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.Key;

import java.util.List;

public class ResumeResBody extends com.huawei.cloud.base.json.GenericJson {
    @Key
    private Integer processTime;
    @Key
    private List<String> rangeList;
    @Key
    private Integer sliceSize;

    public Integer getProcessTime() {
        return this.processTime;
    }

    public List<String> getRangeList() {
        return this.rangeList;
    }

    public Integer getSliceSize() {
        return this.sliceSize;
    }

    public void setProcessTime(Integer processTime) {
        this.processTime = processTime;
    }

    public void setRangeList(List<String> rangeList) {
        this.rangeList = rangeList;
    }

    public void setSliceSize(int sliceSize) {
        // Takes a primitive int, so sliceSize can't be reset to null through this setter. Until
        // this setter is first called, getSliceSize returns null.
        this.sliceSize = Integer.valueOf(sliceSize);
    }
}
