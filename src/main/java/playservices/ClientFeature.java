package playservices;

/** A feature this client declares, by name and version (see rpcbase.TelemetryConstants). */
public class ClientFeature {
    /**
     * Both fields are set once, by the constructor, and no accessor reads them.
     */
    private final String name;
    private final long version;

    public ClientFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
