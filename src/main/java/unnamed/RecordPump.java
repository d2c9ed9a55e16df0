package unnamed;

public final class RecordPump implements Layer {

    private final ResourceStore source;
    private final RecordConsumer sink;

    /**
     * Constructs a new RecordPump that pulls DataLoader instances from the
     * given ResourceStore and pushes Record instances to the given
     * RecordConsumer.
     *
     * @param source The data source
     * @param sink   The record consumer
     */
    public RecordPump(ResourceStore source, RecordConsumer sink) {
        this.source = source;
        this.sink = sink;
    }

    /**
     * Pulls DataLoaders from the source, wraps each in a Record, and feeds it
     * to the sink until the source is exhausted.
     */
    public final void pump() {
        DataLoader loader;
        while ((loader = this.source.next()) != null) {
            Record record = new Record(loader);
            this.sink.accept(record);
        }
    }
}
