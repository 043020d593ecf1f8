/*
 * Times one named step in wall-clock milliseconds. The start is taken at construction or supplied,
 * and the end is set by closeStep. toString reports the elapsed time.
 */
package com.zaldetra.rsso.commons.processing;

public class ProcessingStep {

    private String name;
    private long startTime;
    /**
     * Boxed so that null means the step is still open.
     */
    private Long endTime;

    public ProcessingStep(String name) {
        this.name = name;
        this.startTime = now();
    }

    public ProcessingStep(String name, long startTime, Long endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }


    public Long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name)
                .append(". Start: ").append(startTime)
                .append(". End: ").append(endTime)
                .append(". Time: ").append(countTime());
        return sb.toString();
    }

    private String countTime() {
        // With start 1000 and end 1250 this gives "250"; while open it gives "-". A second
        // closeStep moves the end forward.
        return endTime == null ? "-" : String.valueOf(endTime - startTime);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    public void closeStep() {
        this.endTime = now();
    }
}
