package com.huawei.cloud.services.drive.model;

import e.i.c.a.i.o;

import java.util.List;

public class ResumeResBody extends com.huawei.cloud.base.json.b_2 {
    @o
    private Integer processTime;
    @o
    private List<String> rangeList;
    @o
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

    /**
     * Takes a primitive, so sliceSize cannot be reset to null here; getSliceSize still returns
     * null until this runs.
     */
    public void setSliceSize(int sliceSize) {
        this.sliceSize = Integer.valueOf(sliceSize);
    }
}
