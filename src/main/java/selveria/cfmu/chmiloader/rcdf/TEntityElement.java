/*
 * Holds one file entry of an entity: its name, release, info text and server-relative path. All
 * fields are final and set only by the constructor, so an instance never changes.
 */
package selveria.cfmu.chmiloader.rcdf;

/**
 * One file of an entity of the update server's descriptor.
 */
public class TEntityElement implements IDownloadable {
    private final String entityName;
    private final String release;
    private final String info;
    private final String path;

    /**
     * Nothing is checked, so null or empty values are stored and returned as given.
     */
    public TEntityElement(final String entityName, final String release, final String info, final String path) {
        this.entityName = entityName;
        this.release = release;
        this.info = info;
        this.path = path;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getRelease() {
        return release;
    }

    public String getInfo() {
        return info;
    }

    public String getPath() {
        return path;
    }
}
