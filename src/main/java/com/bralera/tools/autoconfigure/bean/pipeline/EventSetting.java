package com.bralera.tools.autoconfigure.bean.pipeline;

/**
 * Consumer settings:
 *     {@code concurrency} — number of consumers, {@code batchSize}/{@code batchWindowSeconds} — batching,
 *     {@code manualAck} — manual ACK.
 * This is a passive DTO, without validation.
 */
@Deprecated
public class EventSetting {

    /**
     * Defaults are two consumers, batches of 500 within a 1 second window, and manual ACK.
     * createSetting leaves the batch defaults as they are.
     */
    private int concurrency = 2;
    private int batchSize = 500;
    private int batchWindowSeconds = 1;
    private boolean manualAck = true;
    private ReactiveMode reactiveMode = ReactiveMode.UNKNOWN;

    /** Creates and configures settings at once (concurrency and ACK mode). */
    public static EventSetting createSetting(int concurrency, boolean manualAck) {
        // Values are stored as given; zero or negative numbers are not rejected.
        EventSetting eventSetting = new EventSetting();
        eventSetting.setConcurrency(concurrency);
        eventSetting.setManualAck(manualAck);
        return eventSetting;
    }

    /** Creates and configures settings at once, including the batching of the consumer. */
    public static EventSetting createBatchSetting(int concurrency, int batchSize, int batchWindowSeconds, boolean manualAck) {
        EventSetting eventSetting = new EventSetting();
        eventSetting.setConcurrency(concurrency);
        eventSetting.setBatchSize(batchSize);
        eventSetting.setBatchWindowSeconds(batchWindowSeconds);
        eventSetting.setManualAck(manualAck);
        return eventSetting;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getBatchWindowSeconds() {
        return batchWindowSeconds;
    }

    public void setBatchWindowSeconds(int batchWindowSeconds) {
        this.batchWindowSeconds = batchWindowSeconds;
    }

    public boolean isManualAck() {
        return manualAck;
    }

    public void setManualAck(boolean manualAck) {
        this.manualAck = manualAck;
    }

    public ReactiveMode getReactiveMode() {
        return reactiveMode;
    }

    public void setReactiveMode(ReactiveMode reactiveMode) {
        this.reactiveMode = reactiveMode;
    }
}
