/*
 * Receives an archive fetch result, null on failure, along with its request ID.
 */
package garvino.dailypic.model;

import java.util.UUID;

public interface ArchiveCallback {
    void onLoaded(ImageArchive result, UUID id);
}
