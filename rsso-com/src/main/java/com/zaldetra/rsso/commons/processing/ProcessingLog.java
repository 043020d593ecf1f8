/*
 * Records an ordered list of named processing steps, each timed by ProcessingStep, and renders
 * them with an overall duration. Steps are appended open and closed later; closing acts on the
 * last step only, so callers must add a step before closing and close steps in order.
 */
package com.zaldetra.rsso.commons.processing;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds list of processing records (with timings)
 */
public class ProcessingLog {
    private List<ProcessingStep> logRecords;
    
    public ProcessingLog() {
        this.logRecords = new ArrayList<>();
    }

    public void addStep(String stepName) {
        this.logRecords.add(new ProcessingStep(stepName));
    }

    /**
     * Throws IndexOutOfBoundsException when no step has been added yet.
     */
    public void closeLastStep() {
        this.logRecords.get(this.logRecords.size() - 1).closeStep();
    }

    public void addClosedStep(String stepName) {
        this.addStep(stepName);
        this.closeLastStep();
    }

    /**
     * Closes the current step before appending, so the new step stays open; swapping the two calls
     * would close the new step instead.
     */
    public void addNewAndCloseLastStep(String stepName) {
        this.closeLastStep();
        this.addStep(stepName);
    }

    @Override
    public String toString() {
        int stepNum = 0;
        // Needs at least one step; the total runs from the first step's start to the last step's
        // end, e.g. start 1000 and end 1250 print "1250 - 1000 = 250".
        long startTime = this.logRecords.get(0).getStartTime();
        Long endTime = startTime;
        StringBuilder sb = new StringBuilder();
        for (ProcessingStep processingStep : this.logRecords) {
            sb.append("\nStep: ")
                .append(++stepNum)
                .append(" - ")
                .append(processingStep.toString());
            endTime = processingStep.getEndTime();
        }

        sb.append("\nFrom start to end: ")
            .append(endTime)
            .append(" - ")
            .append(startTime)
            .append(" = ")
            .append(endTime == null ? "NOT FINISHED" : endTime - startTime);
        return sb.toString();
    }

    public int getRecordsCount() {
        return this.logRecords.size();
    }
    
    public ProcessingStep getRecordByNum(int num) {
        // Indexes are zero-based: 0 is accepted, negative numbers throw, and an index past the end
        // returns null instead of throwing.
        if (num < 0) {
            throw new IllegalArgumentException("Record number should be positive");
        }

        return num >= this.logRecords.size() ? null : this.logRecords.get(num);
    }
}
