package selveria.cfmu.chmiloader.rcdf;

/**
 * A file of an entity offered by the update server.
 */
public interface IDownloadable {

    String getEntityName();

    String getRelease();

    String getInfo();

    /**
     * The file's path on the update server, relative to its base URL.
     */
    String getPath();
}
